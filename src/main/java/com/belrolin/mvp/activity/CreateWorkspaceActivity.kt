package com.belrolin.mvp.activity

import android.os.Bundle
import android.widget.TextView
import com.belrolin.mvp.R
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.ui.base.BaseActivity

/** Shown when the signed-in user belongs to no workspace. */
class CreateWorkspaceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_workspace)
        val user = CommonData.getCommonResponse()?.data?.userInfo
        findViewById<TextView>(R.id.tvCreateWorkspaceUser).text =
            listOfNotNull(user?.fullName, user?.email).joinToString("\n")
    }
}
