/*
 * Opens the message action bottom sheet after a long press, unless a link long press has already
 * claimed it. In a ChatActivity whose state is not 2, chatActivity.openBottomSheet gets the
 * message id, isSelf and the time view's window position. Outside a ChatActivity,
 * fuguInnerChatActivity.openBottomSheet gets those plus the message's type, status, state, time
 * and starred flag. In both places chat type 7 opens the sheet only for user type 10. Exceptions
 * from opening the sheet are ignored.
 */
package com.belrolin.mvp.adapter

import com.belrolin.mvp.activity.ChatActivity

internal class ItemLongClickRunnable(private val listener: ItemLongClickListener) : Runnable {


    override fun run() {
        if (!listener.adapter.onLinkLongClick) {
            listener.adapter.onLongClick = true
            if (listener.adapter.isChatActivity()) {
                if ((listener.adapter.mContext as ChatActivity).state != 2) {
                    // chat type 7 only shows the menu for user type 10
                    if (listener.adapter.chatType != 7 || listener.adapter.chatType == 7 && listener.adapter.userType == 10) {
                        // Stays [0, 0] when tvTime is null.
                        val location = IntArray(2)
                        if (listener.tvTime != null)
                            listener.tvTime!!.getLocationInWindow(location)
                        try {
                            listener.adapter.chatActivity?.openBottomSheet(listener.message.muid, listener.isSelf, location)
                        } catch (ex: Exception) {

                        }
                        // Returning here skips the else branch below, so onLinkLongClick is left
                        // as it is.
                        return
                    }
                }
            }

            if (!listener.adapter.isChatActivity() && (listener.adapter.chatType != 7 || listener.adapter.chatType == 7 && listener.adapter.userType == 10)) {
                val location = IntArray(2)
                if (listener.tvTime != null)
                    listener.tvTime!!.getLocationInWindow(location)
                try {
                    listener.adapter.fuguInnerChatActivity.openBottomSheet(listener.message.muid, listener.message.messageType, listener.isSelf, listener.adapter.isMessageDeleted, listener.message.messageStatus, listener.message.sentAtUtc, listener.message.messageState, listener.message.isStarred, location)
                } catch (ex: Exception) {

                }

            } else {
                // Reached in a ChatActivity that did not open the sheet, or when chat type 7
                // blocks a non-chat context.
                listener.adapter.onLinkLongClick = false
            }

        }
    }
}
