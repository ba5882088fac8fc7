package com.belrolin.mvp.activity

import java.lang.ref.WeakReference

// Opened with "scroll": jumps to the newest reply, and lets ScrollLayoutListener repeat it once laid out.
class ScrollToPositionTask(private val resolver: ThreadedMessagesResolver) : Runnable {
    override fun run() {
        val activity = resolver.chatActivity
        ScrollLayoutListener.activity = WeakReference(activity)
        if (activity.fuguThreadMessageList.isNotEmpty()) activity.rvMessages.scrollToPosition(activity.fuguThreadMessageList.size - 1)
    }
}
