package com.belrolin.mvp.activity

import android.view.View

// Says why replies are closed; a thread opened on a deleted message takes none.
class UpdateThreadUiTask(private val resolver: ThreadedMessagesResolver) : Runnable {
    override fun run() {
        val activity = resolver.chatActivity
        val deleted = activity.message?.messageState == 0 || activity.intent.hasExtra("deleted_message")
        activity.tvCannotReply?.text = if (deleted) "This message was deleted" else "Only admins can send messages"
        if (deleted) {
            activity.llMessageLayout?.visibility = View.GONE
            activity.tvCannotReply?.visibility = View.VISIBLE
        }
    }
}
