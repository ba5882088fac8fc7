/*
 * Applies an emoji update handed over from EmojiReceived. The adapter is refreshed on the UI
 * thread from clones of the given list, the selected message is written back into messagesMap, and
 * the emoji is published when isToBePublished is set.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.model.Message
import com.belrolin.mvp.util.EmojiReceived

class ClickedEmojiCallback(private val activity: ChatActivity) : EmojiReceived.UpdateAndPublishEmoji {

    override fun updateAndPublishEmoji(
            emoji: String, selectedPos: Int, diffUtilMessageList: ArrayList<Message>, isToBePublished: Boolean, sentEmpty: Boolean
    ) {
        activity.runOnUiThread {
            activity.messageList = ArrayList()
            for (message in diffUtilMessageList) activity.messageList.add(message.clone() as Message)
            if (activity.messageAdapter != null) {
                activity.messageAdapter!!.updateMessageList(activity.messageList)
            }
        }
        // This runs on the calling thread, so it may finish before the posted adapter refresh.
        // selectedPos must be a valid index into diffUtilMessageList.
        activity.messagesMap[diffUtilMessageList[selectedPos].muid] = diffUtilMessageList[selectedPos]
        if (isToBePublished) {
            if (sentEmpty) {
                activity.publishEmoji("")
            } else {
                activity.publishEmoji(emoji)
            }
        }
    }
}
