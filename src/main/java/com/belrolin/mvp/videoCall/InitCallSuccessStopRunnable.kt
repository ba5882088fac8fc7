/*
 * Runnable that stops the activity's foreground service, passing false to stopForegroundService.
 */
package com.belrolin.mvp.videoCall

class InitCallSuccessStopRunnable(private val owner: InitCallCallback) : Runnable {
    override fun run() {
        owner.activity.stopForegroundService(false)
    }

}
