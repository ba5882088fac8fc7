/*
 * Stops the vibration that CallTimerRunnable started, provided a vibrator was obtained.
 */
package com.belrolin.mvp.videoCall

class VibratorCancelRunnable(private val task: CallTimerRunnable) : Runnable{
    override fun run() {
        task.activity.vibrate?.cancel()

    }

}
