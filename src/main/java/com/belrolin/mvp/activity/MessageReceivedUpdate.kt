/*
 * After a received message, gives the adapter a fresh cloned copy of diffUtilMessageList, then
 * either jumps to the newest item or, while the scroll-to-bottom control is visible, counts the
 * message as unread.
 */
package com.belrolin.mvp.activity

import android.view.View
import com.belrolin.mvp.model.Message

internal class MessageReceivedUpdate(private val listener: ChatSocketCallback
) : Runnable {
    override fun run() {
        with(listener) {
            activity.messageList = ArrayList()
            for (msg in activity.diffUtilMessageList) {
                activity.messageList.add(msg.clone() as Message)
            }

            activity.messageAdapter?.updateMessageList(activity.messageList)

            //Setting Recycler to last element on the basis of distance from bottom
            if (activity.rlScrollBottom.visibility == View.GONE) {
                // For n messages the newest sits at index n - 1, so with 10 messages this scrolls
                // to position 9.
                activity.rvMessages.scrollToPosition(activity.diffUtilMessageList.size - 1)
            } else {
                // Each arrival while scrolled up adds one to the count shown on the sticky label
                // and in tvUnread; two arrivals show 2.
                activity.scrollBottomCount++

                activity.stickyLabel.setScrollCount(activity.scrollBottomCount)
                activity.tvUnread.text = activity.scrollBottomCount.toString()
                activity.tvUnread.visibility = View.VISIBLE
            }
        }
    }
}
