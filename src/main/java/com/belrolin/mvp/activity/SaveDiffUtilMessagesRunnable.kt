/*
 * Unless the activity shows a searched message, writes diffUtilMessageList and messagesMap to
 * ChatDatabase under the activity's channelId.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.data.db.ChatDatabase

internal class SaveDiffUtilMessagesRunnable(val callback: MessagesCallback) : Runnable {

    override fun run() {
        if (!callback.activity.isSearchedMessage) {
            ChatDatabase.setMessageList(callback.activity.diffUtilMessageList, callback.activity.channelId)
            ChatDatabase.setMessageMap(callback.activity.messagesMap, callback.activity.channelId)
        }
    }
}
