/*
 * Replaces ChatActivity's messageList with clones of each message in diffUtilMessageList, then
 * asks the activity to fetch starred messages.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.model.FuguGetMessageResponse
import com.belrolin.mvp.model.Message

internal class MessageCopyRunnable(val callback: MessagesCallback, val fuguGetMessageResponse: FuguGetMessageResponse) : Runnable {

    override fun run() {
        callback.activity.messageList = ArrayList()
        for (message in callback.activity.diffUtilMessageList) {
            callback.activity.messageList.add(message.clone() as Message)
        }

        // The !! throws if the response has no data or page size.
        callback.activity.apiGetStarredMessages(callback.isToBeScrolled, fuguGetMessageResponse.data?.pageSize!!)
    }
}
