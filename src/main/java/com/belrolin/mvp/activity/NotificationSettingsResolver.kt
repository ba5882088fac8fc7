package com.belrolin.mvp.activity

import android.app.Activity
import android.content.Intent
import com.belrolin.mvp.model.editInfo.EditInfoResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver

class NotificationSettingsResolver (
    val activity: GroupInformationActivity,
    val notificationLevelUpdated: String,
) : ResponseResolver<EditInfoResponse>() {

    override fun success(t: EditInfoResponse) {
        activity.hideLoading()
        // The chat that opened this screen takes the level when the screen closes.
        activity.setResult(Activity.RESULT_OK, Intent().putExtra("notification", notificationLevelUpdated))
        // Settings and local storage are updated here, on the UI thread. On failure nothing changes
        // beyond hiding the loader.
        NotificationSettingsThread(this).run()
    }

    override fun failure(error: APIError) {
        activity.hideLoading()
    }
}
