/*
 * Confirms removing a group member: builds the request from the user to remove, the workspace user
 * and the channel, shows the loader, and sends the call asynchronously.
 */
package com.belrolin.mvp.activity

import android.content.DialogInterface

import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.retrofit.CommonParams
import com.belrolin.mvp.retrofit.RestClient

class RemoveMemberClickListener (
    val activity: GroupInformationActivity,
    private val userId: Long?,
    val pos: Int?
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        val params = CommonParams.Builder()
            .add("user_id_to_remove", userId)
            .add("en_user_id", activity.workspaceInfo?.enUserId)
            .add("channel_id", activity.channelId)
            .build()
        activity.showLoading()
        // Credentials come from the current signed-in workspace; showLoading is false because the
        // loader is already shown, and the resolver hides it on either outcome.
        RestClient.getApiInterface().removeMember(CommonData.getCommonResponse().data.userInfo.accessToken, CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()].fuguSecretKey, ChatActivity.DEVICE_TYPE, ChatActivity.APP_VERSION, params.map).enqueue(RemoveMemberResolver(this, activity, true, false))
    }
}
