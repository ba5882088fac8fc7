/*
 * On run, posts CallRejectedCloseRunnable to a new Handler so that the activity closes 3000 ms
 * later.
 */
package com.belrolin.mvp.videoCall

import android.os.Handler

class CallRejectedRunnable(val activity: FuguCallActivity) : Runnable {
    override fun run() {
        Handler().postDelayed(CallRejectedCloseRunnable(this), 3000)
    }

}
