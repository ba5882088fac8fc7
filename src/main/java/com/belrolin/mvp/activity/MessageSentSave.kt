/*
 * Persists the activity's message list, message map and unsent message map to ChatDatabase, each
 * stored under the current channelId.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.data.db.ChatDatabase

internal class MessageSentSave(private val listener: ChatSocketCallback
) : Runnable {
    override fun run() {
        with(listener) {
            activity.also {
                ChatDatabase.setMessageList(it.diffUtilMessageList, it.channelId)
                ChatDatabase.setMessageMap(it.messagesMap, it.channelId)
                ChatDatabase.setUnsentMessageMapByChannel(it.channelId, it.unsentMessageMap)
            }
        }
    }
}
