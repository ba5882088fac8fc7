package com.belrolin.mvp.activity

import com.belrolin.mvp.model.media.MediaResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver

class MembersFetchResolver(val activity: ChatActivity) : ResponseResolver<MediaResponse>() {

    override fun success(getMembersResponse: MediaResponse?) {
        // A null response, data or either count throws here.
        activity.userCount = getMembersResponse?.data?.userCount!!
        activity.userPageSize = getMembersResponse.data?.userPageSize!!
        // Cleared and refilled here on the UI thread, where the list and map are read.
        activity.membersList.clear()
        MembersFetchRunnable(this, getMembersResponse).run()
    }

    override fun failure(error: APIError?) {

    }

}
