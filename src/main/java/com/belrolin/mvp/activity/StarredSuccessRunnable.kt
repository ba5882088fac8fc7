package com.belrolin.mvp.activity

import com.belrolin.mvp.model.Message

class StarredSuccessRunnable(private val resolver: StarredMessagesResolver): Runnable{
    override fun run() {
        // Any exception, such as the searched muid missing from every page, is printed and the
        // highlight is skipped.
        try {
            val activity = resolver.activity
            // The searched message is on an older page: that page loads, and its starred pass comes back here.
            if (activity.messagesMap[activity.messageSearchMuid] == null && activity.hasMoreMessages) return activity.apiGetMessages(false)
            // Scroll to the searched message and mark it for the highlight animation
            activity.rvMessages.smoothScrollToPosition(
                (activity.messagesMap[activity.messageSearchMuid] as Message).messageIndex!!
            )
            // Set first so the next resolver pass clears the animate flag instead of posting this
            // again.
            activity.isAlreadyHighlighted = true
            val tempMessage: Message =
                activity.messagesMap[activity.messageSearchMuid] as Message
            tempMessage.setAnimate(true)
            activity.messagesMap[activity.messageSearchMuid] = tempMessage
            activity.diffUtilMessageList[tempMessage.messageIndex!!] = tempMessage
            // The adapter gets a new list of clones, not diffUtilMessageList itself.
            activity.messageList = ArrayList()
            for (message in activity.diffUtilMessageList) {
                activity.messageList.add(message.clone() as Message)
            }
            activity.messageAdapter?.updateMessageList(
                activity.messageList
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
