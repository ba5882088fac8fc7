package com.belrolin.mvp.videoCall

import android.os.Handler

class VideoOfferRunnable(val activity: FuguCallActivity) : Runnable{
    override fun run() {
        // Both replays are delayed (500 ms, 1500 ms), so onSignallingReady runs before either.
        Handler().postDelayed(VideoOfferFirstRunnable(this), 500)
        Handler().postDelayed(VideoOfferSecondRunnable(this), 1500)
        activity.onSignallingReady()
    }

}
