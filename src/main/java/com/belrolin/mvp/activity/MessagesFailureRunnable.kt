/*
 * Runs the same steps after a failed fetch: apiGetMessagesCompleted is still set to true, and a
 * visible image or video progress view is hidden before its send button is clicked.
 */
package com.belrolin.mvp.activity

import android.view.View

internal class MessagesFailureRunnable(val callback: MessagesCallback) : Runnable {

    override fun run() {

        callback.activity.apiGetMessagesCompleted = true
        try {
            // Only one branch runs, image before video, and exceptions are printed rather than
            // rethrown.
            if (callback.activity.imageProgress?.getVisibility() == View.VISIBLE) {
                callback.activity.imageProgress?.setVisibility(View.GONE)
                callback.activity.ivSendImage?.performClick()
            } else if (callback.activity.videoProgress?.getVisibility() == View.VISIBLE) {
                callback.activity.videoProgress?.setVisibility(View.GONE)
                callback.activity.ivSendVideo?.performClick()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
