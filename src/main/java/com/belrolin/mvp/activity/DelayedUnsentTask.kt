package com.belrolin.mvp.activity

// After a thread loads, starts resending its queued replies.
class DelayedUnsentTask(private val resolver: ThreadedMessagesResolver) : Runnable {
    override fun run() {
        if (resolver.chatActivity.unsentMessageMap.isNotEmpty()) resolver.chatActivity.sendFirstUnsentMessageOfList()
    }
}
