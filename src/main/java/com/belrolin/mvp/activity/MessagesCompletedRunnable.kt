/*
 * Marks the activity's message fetch as finished and, if the image or video progress view is
 * showing, hides it and replays the matching send button's click.
 */
package com.belrolin.mvp.activity

import android.view.View

internal class MessagesCompletedRunnable(val callback: MessagesCallback) : Runnable {

    override fun run() {
        callback.activity.apiGetMessagesCompleted = true
        try {
            // Image is checked first, so at most one click fires even if both views show; any
            // exception is printed and swallowed.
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
