/*
 * Opens the reply thread for a message in FuguInnerChatActivity. mContext must be a ChatActivity,
 * because it is cast before any other check. With a network connection, the tap is debounced and a
 * running video download is paused. Transition names are set on the views, and an intent is built
 * with the channel, message and permission extras. A copy of the adapter's message list is then
 * saved to ChatDatabase on a background thread, and the activity starts for a
 * ChatActivity.REQUEST_THREAD result. With no connection, an alert is shown instead.
 */
package com.belrolin.mvp.adapter

import android.app.AlertDialog
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.downloader.PRDownloader
import com.downloader.Status
import com.belrolin.mvp.activity.ChatActivity
import com.belrolin.mvp.activity.FuguInnerChatActivity
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.model.Message
import java.io.Serializable

internal class ReplyClickListener(val adapter: MessageAdapter, private val message: Message, val tvMessage: TextView?,
                                  private val itemView: TextView, private val isDeleted: Boolean) : View.OnClickListener {
    override fun onClick(view: View?) {
        if ((adapter.mContext as ChatActivity).isNetworkConnected) {

            if (adapter.isChatActivity()) {
                // ignore repeated taps within two seconds
                if (SystemClock.elapsedRealtime() - adapter.mLastClickTime < 2000) {
                    return
                }

                // Stored only after the check passes. So if the last accepted tap was at 10000 ms,
                // a tap at 11500 ms is dropped and one at 12100 ms goes through.
                adapter.mLastClickTime = SystemClock.elapsedRealtime()
                if (!TextUtils.isEmpty(message.muid)) {
                    // Only the adapter's video download is paused, and only while it is running.
                    if (PRDownloader.getStatus(adapter.downloadIdVideo) == Status.RUNNING) {
                        PRDownloader.pause(adapter.downloadIdVideo)

                    }
                    if (tvMessage != null)
                        // The text view gets muid and the reply view gets muid + "reply", so the
                        // two names stay distinct.
                        tvMessage.transitionName = message.muid
                    itemView.transitionName = message.muid + "reply"

                    val intent = Intent(adapter.mContext, FuguInnerChatActivity::class.java)
                    // channel_id is cast to Serializable so the Serializable putExtra overload is
                    // chosen. BUSINESS_NAME and label both carry adapter.label.
                    intent.putExtra("channel_id", adapter.channelId as Serializable?)
                    intent.putExtra("muid", message.muid)
                    intent.putExtra("BUSINESS_NAME", adapter.label)
                    intent.putExtra("chatType", adapter.chatType)
                    intent.putExtra("label", adapter.label)
                    intent.putExtra("message", message)
                    intent.putExtra("isFromChatActivity", 1)
                    intent.putExtra("downloadId", message.downloadId)
                    intent.putExtra("userType", adapter.userType)
                    intent.putExtra("only_admin_can_message", adapter.onlyAdminCanReply)
                    intent.putExtra("user_role", adapter.chatActivity?.userRole)
                    adapter.performClickCount = 0
                    // The deleted_message extra is present only for deleted messages, and its
                    // value equals its key.
                    if (isDeleted) {
                        intent.putExtra("deleted_message", "deleted_message")
                    }
                    if (adapter.isChatActivity()) {
                        adapter.chatActivity?.openedThread()

                    }

                    // Copying first means later adds or removes on adapter.messageList do not
                    // change what the background thread writes.
                    val listItems = ArrayList<Any>()
                    listItems.addAll(adapter.messageList)
                    // The database write runs alongside the activity start below, and nothing
                    // waits for it to finish.
                    ReplyThread(this, listItems).start()


                    // Both branches start the same intent. Only a non-text message, or a missing
                    // tvMessage, first stops the adapter's animation.
                    if (tvMessage != null && message.messageType == FuguAppConstant.TEXT_MESSAGE) {
                            adapter.chatActivity?.startActivityForResult(intent, ChatActivity.REQUEST_THREAD)

                    } else {
                        adapter.setAnimationPlaying(false)
                        adapter.chatActivity?.startActivityForResult(intent, ChatActivity.REQUEST_THREAD)
                    }
                }
            }
        } else {
            // ReplyDialogOkListener does nothing, so pressing "ok" only closes the dialog.
            AlertDialog.Builder(adapter.mContext as ChatActivity).setMessage("Please check your Internet connection and try again.").setPositiveButton("ok", ReplyDialogOkListener).show()
        }
    }


}
