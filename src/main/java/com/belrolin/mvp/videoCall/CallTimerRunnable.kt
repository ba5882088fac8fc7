/*
 * Shows the elapsed-call label on the activity and, when the label equals "0:00", gives a short
 * vibration that VibratorCancelRunnable stops after 100 ms.
 */
package com.belrolin.mvp.videoCall

import android.content.Context
import android.os.Handler
import android.os.Vibrator
import android.view.View

class CallTimerRunnable(val activity: FuguCallActivity, val callTimer: String?) : Runnable {
    override fun run() {
        if (callTimer == "0:00") {
            activity.vibrate =
                activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
            val pattern = longArrayOf(0, 100, 100)
            activity.vibrate?.vibrate(pattern, 0)
            Handler().postDelayed(VibratorCancelRunnable(this), 100)
        }
        // Only audio calls show the timer, and only while stopAudioVideo is false; a null callType
        // compares as not equal.
        if (activity.videoCallModel?.callType.equals("AUDIO")) {
            if (!activity.stopAudioVideo) {
                activity.tvCallTimer!!.visibility = View.VISIBLE
                activity.tvCallTimer!!.text = callTimer

            }
        }


    }

}
