/*
 * Handles a new-message broadcast for the open chat. After a 500 ms delay it adds the message
 * unless its muid is already listed. When another user sent the message, it also marks rows of the
 * listed types whose status is SENT as READ. diffUtilMessageList is the working list, messagesMap
 * indexes its entries by muid, and messageList holds the clone() results passed to the adapter.
 * Each change to diffUtilMessageList is followed by rebuilding messageList and calling
 * updateMessageList.
 */
package com.belrolin.mvp.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.model.Message

class MessageNotificationReceiver(private val activity: ChatActivity) : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    Handler().postDelayed({
      try {
        // A null intent makes the !! throw, and the outer catch prints it; only a channel_id equal
        // to activity.channelId gets past this check.
        if (intent?.hasExtra("channel_id")!! && intent.getLongExtra(
                "channel_id",
                -1
            ) == activity.channelId
        ) {
          val messageReceived = intent.getSerializableExtra("message") as Message
          var messageTobeAdded = true
          // Scans newest first and stops at the first equal muid, so a redelivered message is not
          // added twice.
          for (message in activity.diffUtilMessageList.reversed()) {
            if (message.muid.equals(messageReceived.muid)) {
              messageTobeAdded = false
              break
            }
          }
          activity.runOnUiThread {
            if (messageTobeAdded) {
              activity.diffUtilMessageList.add(messageReceived)
              activity.messagesMap[messageReceived.muid] = messageReceived
              activity.messageList = ArrayList()
              for (message in activity.diffUtilMessageList) {
                activity.messageList.add(message.clone() as Message)
              }
              activity.messageAdapter?.updateMessageList(activity.messageList)
              // Scrolls to the last index, where the new message was appended.
              activity.rvMessages.scrollToPosition(activity.diffUtilMessageList.size - 1)
            }
          }
          if (messageReceived.userId != activity.userId) {
            var i = activity.diffUtilMessageList.size
            // The pre-decrement visits size-1 down to 0; an empty list skips the loop.
            while (--i >= 0) {
              try {
                when (activity.diffUtilMessageList[i].rowType) {
                  0, 2, 11, 13, 15, 9, 4 -> {

                    // Status 1 becomes 3; any other status is written back unchanged
                    val status = activity.diffUtilMessageList[i].messageStatus
                    if (status == null || status != FuguAppConstant.SendingStatus.SENT) {
                      activity.diffUtilMessageList[i].messageStatus = status
                    } else {
                      activity.diffUtilMessageList[i].messageStatus = FuguAppConstant.SendingStatus.READ
                    }
                  }
                }
                // Every row, of any type, is put back into messagesMap; the inner catch skips only
                // the row that fails.
                val muid = activity.diffUtilMessageList[i].muid
                activity.messagesMap[muid] = activity.diffUtilMessageList[i]
              } catch (e: Exception) {
              }
            }
            activity.runOnUiThread {
              activity.messageList = ArrayList()
              try {
                // With an empty diffUtilMessageList, messageList stays empty and the adapter is
                // not updated.
                if (activity.diffUtilMessageList.size > 0) {
                  for (message in activity.diffUtilMessageList) {
                    if (activity.diffUtilMessageList.size > 0) {
                      activity.messageList.add(message.clone() as Message)
                    } else {
                      break
                    }
                  }
                  if (activity.diffUtilMessageList.size > 0) {
                    activity.messageAdapter?.updateMessageList(activity.messageList)
                  }
                }
              } catch (e: Exception) {
              }
            }
          }
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }, 500)
  }
}
