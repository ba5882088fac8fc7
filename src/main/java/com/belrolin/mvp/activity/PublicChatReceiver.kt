/*
 * Reacts to group-change broadcasts for one channel, on either the open chat or the
 * group-information screen. onReceive picks the path by whether chatActivity was set. The chat
 * path shows a dialog for a deleted group, appends a public note, updates the current user's role
 * and shows or hides the cannot-reply bar. The group path shows the deleted-group dialog, applies
 * chat type and member role changes, then reloads group info.
 */
package com.belrolin.mvp.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.fugudatabase.CommonData
import com.belrolin.mvp.model.Message
import java.util.ArrayList

// Serves the chat screen and the group-information screen, one constructor each.
class PublicChatReceiver : BroadcastReceiver {
  /**
   * Set only by the ChatActivity constructor; when it is null, onReceive takes the group path,
   * which reads activity.
   */
  private var chatActivity: ChatActivity? = null
  /**
   * Assigned only by the GroupInformationActivity constructor, so it is read only on the group
   * path.
   */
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
      val isDeletedGroup = intent.getBooleanExtra("is_deleted_group", false)
      if (isDeletedGroup) {
        AlertDialog.Builder(activity)
            .setTitle("This group has been deleted!")
            .setCancelable(false)
            .setPositiveButton(
                "Ok",
                DialogInterface.OnClickListener { dialog, which ->
                  activity.setResult(Activity.RESULT_OK)
                  activity.finish()
                })
            .show()
      }
    }
    try {
      if (intent.hasExtra("channel_id") && intent.getLongExtra(
              "channel_id",
              -1
          ) == activity.channelId
      ) {
        var message: Message? = null
        // A note is built only when message_type is absent, so getIntExtra below always returns
        // PUBLIC_NOTE_MESSAGE.
        if (!intent.hasExtra("message_type")) {
          message = Message()
          message.message = intent.getStringExtra("message")
          message.messageType = intent.getIntExtra("message_type", FuguAppConstant.PUBLIC_NOTE_MESSAGE)
          message.sentAtUtc = intent.getStringExtra("date_time")
          message.muid = intent.getStringExtra("muid")
          message.rowType = activity.PUBLIC_NOTE
          activity.diffUtilMessageList.add(message)
          // No muid check is made, so an existing map entry is replaced. A missing muid throws
          // here, after the append, and the catch leaves the adapter unrefreshed.
          activity.messagesMap[intent.getStringExtra("muid")!!] = message
          activity.messageList = ArrayList()
          for (msg in activity.diffUtilMessageList) {
            message = msg.clone() as Message
            activity.messageList.add(message)
          }
          activity.messageAdapter?.updateMessageList(activity.messageList)
          activity.rvMessages.scrollToPosition(activity.diffUtilMessageList.size - 1)
        }
        if (intent.hasExtra("user_ids_to_remove_admin")) {
          val userIdsToRemoveAdmin = intent.getIntegerArrayListExtra("user_ids_to_remove_admin")
          // Ids are Integers widened to Long, and the first match sets the role; for example,
          // userId 42 in [7, 42] gives USER.
          for (i in userIdsToRemoveAdmin!!.indices) {
            if (activity.userId == userIdsToRemoveAdmin[i].toLong()) {
              activity.setUserRole("USER")
              break
            }
          }
        }
        // Runs after the remove list, so a user in both lists ends as ADMIN.
        if (intent.hasExtra("user_ids_to_make_admin")) {
          val userIdsToMakeAdmin = intent.getIntegerArrayListExtra("user_ids_to_make_admin")
          for (i in userIdsToMakeAdmin!!.indices) {
            if (activity.userId == userIdsToMakeAdmin[i].toLong()) {
              activity.setUserRole("ADMIN")
              break
            }
          }
        }
        // Uses the role just set: a false flag hides the bar, and a true flag hides it only for
        // ADMIN; for example, a non-admin with the flag true sees the bar.
        if (intent.hasExtra("only_admin_can_message")) {
          if (!intent.getBooleanExtra("only_admin_can_message", false)) {
            activity.llCannotReply.visibility = View.GONE
          } else if (intent.getBooleanExtra("only_admin_can_message", false) && activity.userRole == "ADMIN") {
            activity.llCannotReply.visibility = View.GONE
          } else {
            activity.llCannotReply.visibility = View.VISIBLE
          }
        }
      }
    } catch (ex: Exception) {
    }
  }

    private fun onGroupReceive(intent: Intent?) {
        try {
            // Shows the deleted-group dialog; the method continues to the checks below either way.
            if (intent!!.hasExtra("channel_id") && intent.getLongExtra("channel_id", -1) == activity.channelId && intent.getBooleanExtra("is_deleted_group", false)) {
                AlertDialog.Builder(activity)
                    .setTitle("This group has been deleted!")
                    .setCancelable(false)
                    .setPositiveButton("Ok", PublicChatReceiverOkListener(
                        this
                    ))
                    .show()
            }

            // Skips events whose user_id equals the workspace user's id, and a missing user_id
            // gives -1. A null workspaceInfo throws, and the catch drops the event.
            if (intent.hasExtra("channel_id") && intent.getLongExtra("channel_id", -1) == activity.channelId && activity.workspaceInfo?.userId!!.toLong() != intent.getLongExtra("user_id", -1)) {
                if (intent.hasExtra("chat_type")) {
                    // Stores the new type in the activity, CommonData and mediaResponseMain before
                    // passing mediaResponseMain to setUpData.
                    activity.chatType = intent.getIntExtra("chat_type", activity.chatType)
                    CommonData.setChatType(activity.chatType)
                    activity.mediaResponseMain!!.data.channelInfo.chatType = activity.chatType
                    activity.setUpData(activity.mediaResponseMain, false)
                }

                if (intent.hasExtra("user_ids_to_remove_admin")) {
                    val userIdsToRemoveAdmin = intent.getIntegerArrayListExtra("user_ids_to_remove_admin")
                    userIdsToRemoveAdmin!!.forEach { userId ->
                        for (member in activity.membersList) {
                            // Ids are compared after toInt(), and only the first matching member
                            // changes.
                            if (member.userId.toInt() == userId) {
                                member.role = "USER"
                                break
                            }
                        }
                    }
                    // With this extra present, apiGetGroupInfo runs here and again below.
                    activity.apiGetGroupInfo(false)
                }
                if (intent.hasExtra("user_ids_to_make_admin")) {
                    val userIdsToMakeAdmin = intent.getIntegerArrayListExtra("user_ids_to_make_admin")
                    userIdsToMakeAdmin!!.forEach { userId ->
                        for (member in activity.membersList) {
                            if (member.userId.toInt() == userId) {
                                member.role = "ADMIN"
                                break
                            }
                        }
                    }
                }
                // Runs for every event that passed the checks above, even one with no recognised
                // extra.
                activity.apiGetGroupInfo(false)
            }
        } catch (ignored: Exception) {}
    }
}
