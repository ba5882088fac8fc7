package com.belrolin.mvp.activity

import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

// First layout of a thread opened with "scroll": scrolls to the newest reply once, then detaches.
object ScrollLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
    var activity: WeakReference<FuguInnerChatActivity>? = null

    override fun onGlobalLayout() {
        val chatActivity = activity?.get() ?: return
        val rv = chatActivity.rvMessages
        rv.viewTreeObserver.removeOnGlobalLayoutListener(this)
        if (chatActivity.isFirstScrollDone) return
        chatActivity.isFirstScrollDone = true
        val count = rv.adapter?.itemCount ?: 0
        if (count > 0) rv.scrollToPosition(count - 1)
    }
}
