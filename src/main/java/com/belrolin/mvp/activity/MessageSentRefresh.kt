/*
 * After a send, records the message's muid in uuidsList and refreshes the adapter with clones of
 * diffUtilMessageList, the same copy-then-update step used for received messages.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.model.Message

internal class MessageSentRefresh(
    private val listener: ChatSocketCallback,
    private val muid: String
) : Runnable {
    override fun run() {
        with(listener) {
            activity.uuidsList.add(muid)
            activity.messageList = ArrayList()

            for (msg in activity.diffUtilMessageList) {
                activity.messageList.add(msg.clone() as Message)
            }

            activity.messageAdapter?.updateMessageList(activity.messageList)

        }
    }
}
