package com.belrolin.mvp.activity

import com.belrolin.mvp.model.editInfo.EditInfoResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver

// Handles the result of changing who may send messages in the group.
class UpdateSendMessagesResolver internal constructor(
    internal val activity: GroupInformationActivity,
    internal val onlyAdminsCanMessage: Boolean
) : ResponseResolver<EditInfoResponse>() {
    override fun success(t: EditInfoResponse) {
        activity.hideLoading()
        // The task gets this resolver, so it can read both the activity and the requested setting.
        SendMessagesThread(this).start()
    }

    /**
     * On failure only the loading indicator is cleared; the requested setting is not used.
     */
    override fun failure(error: APIError?) {
        activity.hideLoading()
    }
}
