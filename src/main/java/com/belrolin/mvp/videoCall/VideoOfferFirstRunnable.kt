/*
 * First delayed step, 500 ms after VideoOfferRunnable, that replays the stored headset broadcast
 * through a new WiredHeadsetReceiver when both context and intent exist.
 */
package com.belrolin.mvp.videoCall

class VideoOfferFirstRunnable(private val task: VideoOfferRunnable) : Runnable{
    override fun run() {
        if (task.activity.headsetContext != null && task.activity.headsetIntent != null) {
            task.activity.WiredHeadsetReceiver().onReceive(task.activity.headsetContext!!, task.activity.headsetIntent!!)

        }

    }

}
