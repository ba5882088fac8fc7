/*
 * Applies an emoji change to the chat screen. It posts a UI-thread rebuild of the adapter from the
 * given list and updates the messagesMap entry for the message at selectedPos by its muid. When
 * asked to publish, it sends the emoji, or an empty string if sentEmpty is set.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.model.Message
import com.belrolin.mvp.util.EmojiReceived

class ChatEmojiCallback(val activity: ChatActivity) : EmojiReceived.UpdateAndPublishEmoji {
    override fun updateAndPublishEmoji(
        emoji: String,
        selectedPos: Int,
        diffUtilMessageList: ArrayList<Message?>,
        isToBePublished: Boolean,
        sentEmpty: Boolean
    ) {
        activity.runOnUiThread(UpdateMessagesRunnable(this, diffUtilMessageList as ArrayList<Message>))
        activity.messagesMap[diffUtilMessageList[selectedPos]!!.getMuid()] =
            diffUtilMessageList[selectedPos]!!
        if (isToBePublished) {
            if (sentEmpty) {
                activity.publishEmoji("")
            } else {
                activity.publishEmoji(emoji)
            }
        }
    }

}
