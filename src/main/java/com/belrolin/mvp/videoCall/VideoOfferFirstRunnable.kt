package com.belrolin.mvp.videoCall

class VideoOfferFirstRunnable(private val task: VideoOfferRunnable) : Runnable{
    override fun run() {
        // Replays the stored headset broadcast; skipped unless both context and intent are set.
        if (task.activity.wirelessContext != null && task.activity.wirelessIntent != null) {
            task.activity.WiredHeadsetReceiver().onReceive(task.activity.wirelessContext!!, task.activity.wirelessIntent!!)

        }

    }

}
