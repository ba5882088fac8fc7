package com.belrolin.mvp.activity

import android.view.View

/**
 * Hides the chat activity's progress bar after the starred-messages request fails.
 */
class StarredFailureRunnable(private val resolver: StarredMessagesResolver): Runnable{
    override fun run() {
        resolver.activity.progressBar.visibility = View.GONE
    }
}
