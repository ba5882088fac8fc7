/*
 * Handles the starred-message response that follows a page of chat messages. It flags each loaded
 * message whose muid the server lists, rebuilds the adapter list from clone() results, and then
 * picks a scroll target. messagesMap and diffUtilMessageList must agree, because each message's
 * messageIndex is its slot in the list. Success adds newPageSize to pageSize. Both outcomes
 * refresh the sticky label and hide the progress bar through a runnable posted to the UI thread.
 */
package com.belrolin.mvp.activity

import android.os.Handler
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.model.starredmessage.StarredMessagelResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver

class StarredMessagesResolver(
        val activity: ChatActivity,
        private val isToBeScrolled: Boolean,
        private val newPageSize: Int
) :
        ResponseResolver<StarredMessagelResponse?>() {
    /**
     * A missing starredMuids list stars nothing. Any exception is swallowed silently. Every step
     * after the failing line is skipped, including the pageSize update.
     */
    override fun success(starredMessagelResponse: StarredMessagelResponse?) {
        try {
            val starredMessagelResponse = starredMessagelResponse as StarredMessagelResponse
            // Mark every loaded message that the server reports as starred
            for (starredMuid in starredMessagelResponse.data?.starredMuids.orEmpty()) {
                if (activity.messagesMap[starredMuid] != null) {
                    val tempMessage = activity.messagesMap[starredMuid] as Message
                    tempMessage.setIsStarred(1)
                    activity.messagesMap[starredMuid] = tempMessage
                    activity.diffUtilMessageList[tempMessage.messageIndex!!] = tempMessage
                }
            }
            // The adapter gets a new list of clone() results, never diffUtilMessageList itself, so
            // later slot writes to diffUtilMessageList do not change the adapter's list.
            activity.messageList = ArrayList()
            for (message in activity.diffUtilMessageList) {
                activity.messageList.add(message.clone() as Message)
            }
            activity.messageAdapter?.updateMessageList(activity.messageList)
            if (!activity.isSearchedMessage) {
                if (isToBeScrolled) {
                    activity.rvMessages.scrollToPosition(activity.diffUtilMessageList.size - 1)
                } else {
                    // The scroll rules below apply only while pageSize is 1, the first page; later
                    // pages keep the current position.
                    if (activity.pageSize == 1) {
                        if (!activity.isAlreadyScrolled && activity.conversation.getUnreadCount() != 0) {
                            // Example: with 50 messages and 3 unread, this scrolls to index 46,
                            // the last read message, and then the unread count is reset so the
                            // scroll happens once.
                            activity.rvMessages.smoothScrollToPosition(activity.diffUtilMessageList.size - activity.conversation.getUnreadCount() - 1)
                            activity.conversation.setUnreadCount(0)
                        } else if (activity.isNotificationMessage) {
                            activity.isNotificationMessage = false
                            if (activity.messagesMap[activity.notificationMuid] != null) {
                                activity.rvMessages.scrollToPosition(
                                        (activity.messagesMap[activity.notificationMuid] as Message).messageIndex!!
                                )
                            }
                        } else if (!activity.isAlreadyScrolled) {
                            activity.rvMessages.scrollToPosition(activity.messageList.size - 1)
                        }
                    }
                }
            } else {
                if (!activity.isAlreadyHighlighted) {
                    // On the first search pass the highlight waits 500 ms, and
                    // StarredSuccessRunnable may request older pages until the searched muid is
                    // loaded.
                    Handler().postDelayed(StarredSuccessRunnable(this), 500)
                } else {
                    // Later passes turn off the animate flag that StarredSuccessRunnable set on
                    // the searched message. If that muid is absent, the cast throws and pageSize
                    // is not updated.
                    val tempMessage = activity.messagesMap[activity.messageSearchMuid] as Message
                    tempMessage.setAnimate(false)
                    activity.messagesMap[activity.messageSearchMuid] = tempMessage
                    activity.diffUtilMessageList[tempMessage.messageIndex!!] = tempMessage
                    activity.messageList = ArrayList()
                    for (message in activity.diffUtilMessageList) {
                        activity.messageList.add(message.clone() as Message)
                    }
                    activity.messageAdapter?.updateMessageList(activity.messageList)
                }
            }
            // Any positive newPageSize moves pageSize off 1, so later passes skip the first-page
            // scroll block.
            activity.pageSize = activity.pageSize + newPageSize
            activity.stickyLabel.updateMessageList(activity.diffUtilMessageList)
            activity.runOnUiThread(StarredDoneRunnable(this))
        } catch (e: Exception) {
        }
    }

    override fun failure(error: APIError?) {
        // Failure stars nothing and leaves pageSize unchanged, but still rebuilds the adapter list
        // and sticky label from diffUtilMessageList.
        activity.messageList = ArrayList()
        for (message in activity.diffUtilMessageList) {
            activity.messageList.add(message.clone() as Message)
        }
        activity.messageAdapter?.updateMessageList(activity.messageList)
        activity.stickyLabel.updateMessageList(activity.diffUtilMessageList)
        activity.runOnUiThread(StarredFailureRunnable(this))
    }
}
