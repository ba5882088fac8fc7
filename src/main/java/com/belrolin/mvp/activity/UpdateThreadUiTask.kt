package com.belrolin.mvp.activity

import android.view.View

// Says why replies are closed. The admins-only reason is written only while the label is already shown
// for it; otherwise the label holds the deleted reason, which FuguInnerChatActivityDeleteChatReceiver
// shows when the parent is deleted later.
class UpdateThreadUiTask(private val resolver: ThreadedMessagesResolver) : Runnable {
    override fun run() {
        val activity = resolver.chatActivity
        val deleted = activity.message?.messageState == 0 || activity.intent.hasExtra("deleted_message")
        activity.tvCannotReply?.text = if (!deleted && activity.tvCannotReply?.visibility == View.VISIBLE) "Only admins can send messages" else "This message was deleted"
        if (deleted) {
            activity.llMessageLayout?.visibility = View.GONE
            activity.tvCannotReply?.visibility = View.VISIBLE
        }
    }
}
