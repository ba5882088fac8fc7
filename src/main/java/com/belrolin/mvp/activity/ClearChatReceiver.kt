/*
 * Empties the open conversation when a matching broadcast arrives. The activity's message list,
 * map and adapter are cleared, and stored files for the channel are removed through
 * GeneralFunctions. A dialog then tells the user the chat was deleted.
 */
package com.belrolin.mvp.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.ui.base.BaseView
import com.belrolin.mvp.util.GeneralFunctions

class ClearChatReceiver(private val activity: ChatActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val channelId = intent.getLongExtra("channel_id", -1L)
        // Acts only if the app_secret_key extra equals activity.appSecretKey and channel_id equals
        // the open channel. channel_id defaults to -1 when absent.
        if (intent.hasExtra("app_secret_key") && intent.getStringExtra("app_secret_key") == activity.appSecretKey) {
            if (channelId == activity.channelId) {
                activity.diffUtilMessageList = ArrayList()
                activity.messagesMap = LinkedHashMap()
                activity.messageList = ArrayList()
                // diffUtilMessageList was just replaced by an empty list, so this loop adds
                // nothing and the adapter receives an empty list.
                for (message in activity.diffUtilMessageList) activity.messageList.add(message.clone() as Message)
                if (activity.messageAdapter != null) {
                    activity.messageAdapter!!.updateMessageList(activity.messageList)
                }
                GeneralFunctions().getFromSdcardAndDelete(channelId, activity.workspaceInfoList, activity.currentPosition)
                activity.showErrorMessage(
                        "This chat has been deleted!", object : BaseView.OnErrorHandleCallback {
                    // The error callback leaves the screen through onBackPressed. The positive
                    // button callback does nothing.
                    override fun onErrorCallback() {
                        activity.onBackPressed()
                    }
                }, object : BaseView.OnPositiveButtonCallback {
                    override fun onPositiveButtonClick() {

                    }
                }, "Ok", ""
                )
            }
        }
    }
}
