/*
 * Second delayed replay, 1500 ms after VideoOfferRunnable, that passes the stored headset context
 * and intent to a new WiredHeadsetReceiver; it is skipped if either is null.
 */
package com.belrolin.mvp.videoCall

class VideoOfferSecondRunnable(private val task: VideoOfferRunnable): Runnable {
    override fun run() {
        if (task.activity.headsetContext != null && task.activity.headsetIntent != null) {
            task.activity.WiredHeadsetReceiver().onReceive(task.activity.headsetContext!!, task.activity.headsetIntent!!)

        }

    }

}
