/*
 * Runs on the UI thread after a thread message is confirmed sent. It redraws that row, may swap
 * the toolbar menu, and recomputes the reply count shown on the list's first item.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.R
import org.json.JSONException
import org.json.JSONObject

internal class ThreadMessageSentRunnable(private val listener: FuguInnerChatActivitySocketListener,
                                         private val pos: Int, private val messageJson: JSONObject) : Runnable {
    override fun run() {
        listener.activity.fuguMessageAdapter!!.notifyItemChanged(pos)
        if (listener.activity.conversation.chat_type != 2) {
            if (listener.activity.showToolbar) {
                try {
                    // The menu switches to unfollow_menu only when the sender is the current user,
                    // the toolbar is shown, and chat_type is not 2.
                    if (messageJson.getLong("user_id") == java.lang.Long.valueOf(listener.activity.myUserId)) {
                        listener.activity.toolbar!!.menu.clear()
                        listener.activity.toolbar!!.inflateMenu(R.menu.unfollow_menu)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        // The reply count is the list size minus date rows minus the first item. For example, 6
        // rows with 2 date rows gives 3. At -1 the count is left unchanged.
        when (listener.activity.fuguThreadMessageList.size - 1 - listener.activity.dateItemCount) {
            -1 -> {}
            0 -> listener.activity.fuguThreadMessageList[0].threadMessageCount = 0
            else -> listener.activity.fuguThreadMessageList[0].threadMessageCount = listener.activity.fuguThreadMessageList.size - listener.activity.dateItemCount - 1
        }
        listener.activity.fuguMessageAdapter!!.notifyItemChanged(0)
    }
}
