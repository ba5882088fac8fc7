package com.belrolin.mvp.activity

import com.belrolin.mvp.model.editInfo.EditInfoResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver

class NotificationSettingsResolver (
    val activity: GroupInformationActivity,
    val notificationLevelUpdated: String,
) : ResponseResolver<EditInfoResponse>() {

    override fun success(t: EditInfoResponse) {
        activity.hideLoading()
        // Settings and local storage are updated on a worker thread. On failure nothing changes
        // beyond hiding the loader.
        NotificationSettingsThread(this).start()
    }

    override fun failure(error: APIError) {
        activity.hideLoading()
    }
}
