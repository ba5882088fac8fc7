package com.belrolin.mvp.activity

import android.view.View

/**
 * Hides the chat activity's progress bar after a successful starred-messages pass.
 */
class StarredDoneRunnable(private val resolver: StarredMessagesResolver): Runnable{
    override fun run() {
        resolver.activity.progressBar.visibility = View.GONE
    }
}
