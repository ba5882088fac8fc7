package com.belrolin.mvp.activity

import com.belrolin.mvp.data.db.ChatDatabase

// Stores the loaded reply count on the chat's cached copy of the parent message.
class LoadThreadTask(private val resolver: ThreadedMessagesResolver) : Thread() {
    override fun run() {
        val activity = resolver.chatActivity
        val count = activity.message?.threadMessageCount ?: return
        val messages = ChatDatabase.getMessageList(activity.channelId)
        for (message in messages) {
            if (message.muid == resolver.muid) {
                message.threadMessageCount = count
                message.threadMessage = count > 0
                ChatDatabase.setMessageList(messages, activity.channelId)
                break
            }
        }
    }
}
