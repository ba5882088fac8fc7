/*
 * Rebuilds the activity's messageList from clone() results of the given list and passes it to the
 * adapter if one exists; ChatEmojiCallback posts this to the UI thread.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.model.Message

class UpdateMessagesRunnable(private val callback: ChatEmojiCallback, private val diffUtilMessageList: ArrayList<Message>): Runnable{
    override fun run() {
        callback.activity.messageList = ArrayList()
        for (message in diffUtilMessageList) {
            callback.activity.messageList.add(message.clone() as Message)
        }
        callback.activity.messageAdapter?.updateMessageList(
            callback.activity.messageList
        )
    }

}
