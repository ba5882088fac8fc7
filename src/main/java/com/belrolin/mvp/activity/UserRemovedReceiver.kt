/*
 * Handles a member-removed broadcast for one channel, on either the open chat or the
 * group-information screen; onReceive chooses by whether chatActivity was set. On the chat,
 * removal of someone else appends a public note, refreshes the adapter and drops that member.
 * Removal of the current user shows a dialog whose Ok closes the chat. The group screen only shows
 * a dialog, and only when the current user was removed.
 */
package com.belrolin.mvp.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.model.Message

// Serves the chat screen and the group-information screen, one constructor each.
class UserRemovedReceiver : BroadcastReceiver {
  private var chatActivity: ChatActivity? = null
  lateinit var activity: GroupInformationActivity

  constructor(activity: ChatActivity) : super() { chatActivity = activity }

  constructor(activity: GroupInformationActivity) : super() { this.activity = activity }

  override fun onReceive(context: Context?, intent: Intent?) {
    val chat = chatActivity
    if (chat != null) onChatReceive(chat, intent) else onGroupReceive(intent)
  }

  private fun onChatReceive(activity: ChatActivity, intent: Intent?) {
    if (intent?.hasExtra("channel_id")!! && intent.getLongExtra(
            "channel_id",
            -1
        ) == activity.channelId
    ) {
      // A missing removed_user_id gives -1, which takes the other-user branch unless userId is
      // also -1.
      val removedUserId = intent.getLongExtra("removed_user_id", -1)
      if (removedUserId != activity.userId) {
        val message = Message()
        message.message = intent.getStringExtra("noti_msg")
        message.muid = intent.getStringExtra("muid")
        message.messageType = FuguAppConstant.PUBLIC_NOTE_MESSAGE
        message.rowType = activity.PUBLIC_NOTE
        // The index is the size before appending, so with 10 messages the note gets index 10, its
        // position in the list.
        message.messageIndex = activity.diffUtilMessageList.size
        activity.diffUtilMessageList.add(message)
        activity.messagesMap[intent.getStringExtra("muid")!!] = message
        activity.messageList = ArrayList()
        for (msg in activity.diffUtilMessageList) {
          activity.messageList.add(msg.clone() as Message)
        }
        activity.messageAdapter?.updateMessageList(activity.messageList)
        activity.rvMessages.scrollToPosition(activity.diffUtilMessageList.size - 1)
        // Only the first member with that id is removed; if none is found, the list stays as it
        // is.
        val member = activity.membersList.firstOrNull { it.userId == removedUserId }
        if (member != null) {
          activity.membersList.remove(member)
        }
      } else {
        // Exceptions from building or showing the dialog are dropped.
        try {
          val builder =
            AlertDialog.Builder(activity).setTitle("You are removed from " + activity.tvTitle.text + "!!")
                .setCancelable(false).setPositiveButton("Ok",
                    DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                      activity.finish()
                    })
          builder.show()
        } catch (ex: Exception) {
        }
      }
    }
  }

    private fun onGroupReceive(intent: Intent?) {
        try {
            // intent!! and currentUser!! sit inside the try, so a null in either drops the event
            // silently.
            if (intent!!.hasExtra("channel_id") && intent.getLongExtra("channel_id", -1) == activity.channelId) {
                val removedUserId = intent.getLongExtra("removed_user_id", -1)
                if (removedUserId == activity.currentUser!!.userId.toLong()) {
                    AlertDialog.Builder(activity)
                        .setTitle("You are removed from " + activity.groupNameGlobal + "!!")
                        .setCancelable(false)
                        .setPositiveButton("Ok", UserRemovedReceiverOkListener(this))
                        .show()
                }
            }
        } catch (ignored: Exception) {}
    }
}
