/*
 * Shows the signed-in user's name and email from the cached common response and adds one join
 * button per open workspace listed there. A tap opens the join screen with that workspace's id,
 * name and member count and the user's email.
 */
package com.belrolin.mvp.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.belrolin.mvp.R
import com.belrolin.mvp.community.JoinCommunityActivity
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.ui.base.BaseActivity

/** Shown when the signed-in user belongs to no workspace; offers to join each open workspace. */
class CreateWorkspaceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_workspace)
        val user = CommonData.getCommonResponse()?.data?.userInfo
        // listOfNotNull drops a missing name or email, so a lone value shows by itself and neither
        // leaves the text empty.
        findViewById<TextView>(R.id.tvCreateWorkspaceUser).text =
            listOfNotNull(user?.fullName, user?.email).joinToString("\n")
        // A missing response or workspace list adds no buttons instead of failing.
        for (ws in CommonData.getCommonResponse()?.data?.openWorkspaces.orEmpty()) {
            val join = Button(this)
            join.text = "Join ${ws.workspaceName}"
            join.setOnClickListener {
                // Each listener captures its own ws, so a tap sends the values of the workspace
                // named on that button.
                startActivity(Intent(this, JoinCommunityActivity::class.java).putExtra("workspace_id", ws.workspaceId)
                    .putExtra("workspace_name", ws.workspaceName).putExtra("members_count", ws.membersCount).putExtra("email", user?.email))
            }
            findViewById<LinearLayout>(R.id.llOpenWorkspaces).addView(join)
        }
    }
}
