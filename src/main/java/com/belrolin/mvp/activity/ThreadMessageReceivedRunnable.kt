/*
 * Scrolls the activity's message list to its last item; the list's layout manager must already be
 * set.
 */
package com.belrolin.mvp.activity

internal class ThreadMessageReceivedRunnable(private val listener: FuguInnerChatActivitySocketListener) : Runnable {
    override fun run() {
        listener.activity.rvMessages.scrollToPosition(listener.activity.rvMessages.layoutManager!!.itemCount - 1)
    }
}
