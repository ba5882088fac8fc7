package com.belrolin.mvp.fragment

import android.app.Activity
import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.CommonResponse
import com.belrolin.mvp.retrofit.ResponseResolver

/**
 * Clears one channel's cached messages after the server accepts the clear-chat call, then drops it
 * from the conversation list.
 */
class ClearChatResolver(
    private val fragment: HomeFragment,
    private val channelId: Long?,
    context: Activity,
    showToastError: Boolean?,
    showHideProgress: Boolean?
) :
    ResponseResolver<CommonResponse>(context, showToastError, showHideProgress) {

    override fun success(commonResponse: CommonResponse) {
        // channelId must be non-null by this point; the !! throws otherwise.
        fragment.getFromSdcardAndDelete(channelId!!) // before the cached messages that name the files are dropped
        ChatDatabase.setMessageList(ArrayList(), channelId)
        ChatDatabase.setMessageMap(LinkedHashMap(), channelId)
        ChatDatabase.setUnsentMessageMapByChannel(channelId, LinkedHashMap())
        fragment.conversationMap.remove(channelId)
        // A copy of the conversation map is saved on a background thread. The adapter refresh is
        // posted back to the UI thread only after that save returns.
        val conversationMap = LinkedHashMap(fragment.conversationMap)
        Thread {
            ChatDatabase.setConversationMap(
                conversationMap,
                fragment.workspacesInfoList[fragment.currentSignedInPosition].fuguSecretKey
            )
            (fragment.mContext as MainActivity).runOnUiThread {
                fragment.conversationAdapter?.updateList(
                    fragment.conversationMap,
                    fragment.workspacesInfoList[fragment.currentSignedInPosition].userId.toLong()
                )
                fragment.inviteButtonManipulation()
            }
        }.start()
    }

    override fun failure(error: APIError) {}
}
