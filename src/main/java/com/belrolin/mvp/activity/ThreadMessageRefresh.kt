/*
 * After a thread message change, replaces messageList with clones of each entry in
 * diffUtilMessageList and passes that new list to the adapter.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.model.Message

internal class ThreadMessageRefresh(private val listener: ChatSocketCallback
) : Runnable {
    override fun run() {
        with(listener) {
            activity.messageList = ArrayList()

            for (msg in activity.diffUtilMessageList) {
                activity.messageList.add(msg.clone() as Message)
            }

            activity.messageAdapter?.updateMessageList(activity.messageList)
        }
    }
}
