/*
 * Persists messageList instead of diffUtilMessageList: skipped for searched messages, otherwise
 * the list and messagesMap are stored for channelId.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.data.db.ChatDatabase

internal class SaveMessageListRunnable(val callback: MessagesCallback) : Runnable {

    override fun run() {
        if (!callback.activity.isSearchedMessage) {
            ChatDatabase.setMessageList(callback.activity.messageList, callback.activity.channelId)
            ChatDatabase.setMessageMap(callback.activity.messagesMap, callback.activity.channelId)
        }
    }

}
