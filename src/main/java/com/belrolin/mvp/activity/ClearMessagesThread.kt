/*
 * Clears the channel's stored messages on a background thread unless a searched message is shown,
 * then refreshes the adapter on the UI thread.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.model.Message
import java.util.ArrayList

class ClearMessagesThread(private val activity: ChatActivity) : Thread() {
  override fun run() {
    super.run()
    if (!activity.isSearchedMessage) {
      ChatDatabase.setMessageList(ArrayList(), activity.channelId)
    }
    activity.runOnUiThread {
      activity.messageList = ArrayList()
      // Rebuilt from diffUtilMessageList, which this code leaves untouched.
      for (message in activity.diffUtilMessageList) {
        activity.messageList.add(message.clone() as Message)
      }
      activity.messageAdapter?.updateMessageList(activity.messageList)
    }
  }
}
