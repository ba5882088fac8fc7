package com.belrolin.mvp.videoCall

import android.media.MediaPlayer
import android.os.Handler
import com.belrolin.mvp.R

class UserBusyRunnable(val activity: FuguCallActivity) : Runnable {
    override fun run() {
        activity.tvCallTimer?.setText(WebRTCCallConstants.USER_BUSY)
        // The busy tone plays only if a player already exists; that player is stopped, released and
        // replaced by one that does not loop.
        if (activity.mediaPlayer != null) {
            activity.mediaPlayer?.stop()
            activity.mediaPlayer?.release()
            activity.mediaPlayer = MediaPlayer.create(activity, R.raw.busy_tone)
            activity.mediaPlayer?.isLooping = false
            activity.mediaPlayer?.start()
        }
        // Closing is scheduled after 3000 ms even when no tone played.
        Handler().postDelayed(UserBusyCloseRunnable(this), 3000)

    }

}
