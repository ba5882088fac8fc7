/*
 * Callback for EmojiReceived that pushes the updated list to the adapter and redraws the reacted
 * item on the UI thread, stores that message in messagesMap by muid, and publishes the reaction
 * when asked.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.model.Message
import com.belrolin.mvp.util.EmojiReceived

class ReactionUpdate(private val listener: ChatSocketCallback) : EmojiReceived.UpdateAndPublishEmoji {
    override fun updateAndPublishEmoji(
        emoji: String,
        selectedPos: Int,
        messageList: ArrayList<Message>,
        isToBePublished: Boolean,
        sentEmpty: Boolean
    ) {
        with(listener) {
            activity.runOnUiThread {
                activity.messageAdapter?.updateMessageList(messageList)
                activity.messageAdapter?.notifyItemChanged(selectedPos)
            }

            // This runs on the calling thread, so when called off the UI thread it may happen
            // before the posted adapter update.
            activity.messagesMap[messageList[selectedPos].muid] =
                messageList[selectedPos]

            if (isToBePublished) {
                if (sentEmpty)
                    activity.publishEmoji("")
                else
                    activity.publishEmoji(emoji)
            }
        }
    }
}
