/*
 * Handles a broadcast reporting that a message was deleted. It acts only when the broadcast's
 * app_secret_key matches the signed-in workspace, its channel is the open one, and its muid is
 * this thread's parent message. A background thread marks the stored copy of that message as
 * deleted and then refreshes the thread header row on the UI thread. Meanwhile, on the receiving
 * thread, the activity's reply input and edit mode are turned off.
 */
package com.belrolin.mvp.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.belrolin.mvp.R
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData

class FuguInnerChatActivityDeleteChatReceiver constructor(private val activity: FuguInnerChatActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing channel_id yields -1L, which is then compared against activity.channelId like
        // any other id.
        val fuguChannelId = intent.getLongExtra("channel_id", -1L)
        // The key must be present and equal to fuguSecretKey of the workspace at
        // getCurrentSignedInPosition(); otherwise the broadcast is ignored entirely.
        if (intent.hasExtra("app_secret_key") && intent.getStringExtra("app_secret_key") ==
                (CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()]).fuguSecretKey &&
                fuguChannelId == activity.channelId) {
            // Only deletion of the thread's own parent message is handled here. activity.message
            // must be non-null or the !! throws.
            if (intent.getStringExtra("muid") == activity.message!!.uuid) {
                // The database read and write run off the main thread, and views are touched only
                // through runOnUiThread.
                Thread {
                    val messageArrayList = ChatDatabase.getMessageList(activity.channelId)
                    var i = messageArrayList.size
                    // Scans from the last (newest) entry backwards and stops at the first muid
                    // match through the break.
                    while (--i >= 0) {
                        val message = messageArrayList[i]
                        if (message.muid == intent.getStringExtra("muid")) {
                            val rowType: Int
                            val messageContent: String
                            // Every self row type, including an already deleted self row, maps to
                            // MESSAGE_DELETED_SELF. Any other row type maps to
                            // MESSAGE_DELETED_OTHER.
                            if (message.rowType == activity.TEXT_MESSAGE_SELF || message.rowType == activity.IMAGE_MESSAGE_SELF ||
                                    message.rowType == activity.VIDEO_MESSAGE_SELF || message.rowType == activity.FILE_MESSAGE_SELF ||
                                    message.rowType == activity.MESSAGE_DELETED_SELF) {
                                rowType = activity.MESSAGE_DELETED_SELF
                                messageContent = "You deleted this message. "
                            } else {
                                rowType = activity.MESSAGE_DELETED_OTHER
                                messageContent = "This message was deleted. "
                            }
                            message.rowType = rowType
                            message.message = messageContent
                            message.messageState = 0
                            messageArrayList[i] = message
                            // The list is saved before rowType is changed again below, so the
                            // stored copy keeps the deleted row type. Only the in-memory header
                            // object gets a thread row type.
                            ChatDatabase.setMessageList(messageArrayList, activity.channelId)
                            // Map the message type (text, image, video, file) to its thread row type
                            when (message.messageType) {
                                // Message types outside these four keep the deleted row type set
                                // above.
                                FuguAppConstant.TEXT_MESSAGE -> message.rowType = activity.TEXT_MESSAGE_THREAD
                                FuguAppConstant.IMAGE_MESSAGE -> message.rowType = activity.IMAGE_MESSAGE_THREAD
                                FuguAppConstant.VIDEO_MESSAGE -> message.rowType = activity.VIDEO_MESSAGE_THREAD
                                FuguAppConstant.FILE_MESSAGE -> message.rowType = activity.FILE_MESSAGE_THREAD
                            }
                            activity.runOnUiThread {
                                // Index 0 of fuguThreadMessageList holds the parent message shown
                                // as the thread header.
                                activity.fuguThreadMessageList[0] = message
                                activity.fuguMessageAdapter!!.updateThreadMessageList(activity.fuguThreadMessageList)
                                activity.fuguMessageAdapter!!.notifyItemChanged(0)
                            }
                            break
                        }
                    }
                }.start()
                // This and the following UI changes run at once, without waiting for the
                // background thread to finish.
                val view = activity.currentFocus
                if (view != null) {
                    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                            .hideSoftInputFromWindow(view.windowToken, 0)
                }
                // Replying is blocked by hiding the input layout and showing the cannot-reply
                // notice.
                activity.llMessageLayout!!.visibility = View.GONE
                activity.tvCannotReply!!.visibility = View.VISIBLE
                activity.fuguMessageAdapter!!.messageDeleted()

                // Leaves edit mode completely: the menu is cleared, the send icon restored,
                // cancel-edit hidden, attachments re-enabled and the edit muid reset.
                activity.toolbar!!.menu.clear()
                activity.isMessageInEditMode = false

                activity.ivSend!!.setImageResource(R.drawable.ivsend)
                activity.ivCancelEdit!!.visibility = View.GONE
                activity.ivAttachment!!.visibility = View.VISIBLE

                activity.firstEditMuid = ""
            }
        }
    }
}
