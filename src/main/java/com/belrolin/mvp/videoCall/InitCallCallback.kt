/*
 * Passes each call-service report to the call screen on its UI thread, mostly by running a small
 * runnable or by handing a callback object to the activity. A remote hang-up marks the screen,
 * reports a missed call and hangs up. It then posts a stop step and, 1500 ms later, either
 * finishes the screen or runs a task step with the running task list.
 */
package com.belrolin.mvp.videoCall

import android.app.ActivityManager
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.belrolin.mvp.R
import com.belrolin.mvp.service.VideoCallService

/** The call service's reports on the call it set up, carried onto the call screen's UI thread. */
class InitCallCallback(val activity: FuguCallActivity) : VideoCallService.CallListener {
    /**
     * Set by the first onCallEnded and only touched on the UI thread, so later hang-up reports do
     * nothing.
     */
    private var ended = false

    override fun onCallConnected() = activity.runOnUiThread { activity.onCallConnected() }

    override fun onUserBusy() = activity.runOnUiThread(UserBusyRunnable(activity))

    override fun onCallRejected() = activity.runOnUiThread {
        activity.stopAudioVideo = true
        activity.tvCallTimer?.text = WebRTCCallConstants.CALL_DECLINED
        activity.mediaPlayer?.stop()
        activity.mediaPlayer?.release()
        // The old player is released before the busy tone replaces it; create can return null,
        // which the ?. calls allow.
        activity.mediaPlayer = MediaPlayer.create(activity, R.raw.busy_tone)
        activity.mediaPlayer?.start()
        CallRejectedRunnable(activity).run()
    }

    /** The other side hung up: tell of a missed call, tear the call down, stop the services, then close. */
    override fun onCallEnded() = activity.runOnUiThread {
        if (ended) return@runOnUiThread
        ended = true
        activity.stopAudioVideo = true
        activity.notifyMissedCall()
        HangupVideoCallRunnable(activity).run()
        val handler = Handler(Looper.getMainLooper())
        handler.post(InitCallSuccessStopRunnable(this))
        val tasks = (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningTasks(1)
        // getRunningTasks(1) returns at most one task.
        handler.postDelayed(if (tasks.isNullOrEmpty()) Runnable { activity.finish() } else InitCallSuccessTaskRunnable(this, tasks), 1500)
    }

    override fun onError(message: String) = activity.runOnUiThread {
        activity.mediaPlayer?.stop()
        activity.showErrorMessage(message, InitCallErrorHandleCallback(this), InitCallErrorPositiveCallback, "", "OK")
    }

    override fun onFailure(message: String) = activity.runOnUiThread {
        activity.mediaPlayer?.stop()
        activity.showErrorMessage(message, InitCallFailureHandleCallback(this), InitCallFailurePositiveCallback, "", "OK")
    }

    fun onSwitchCamera() = activity.runOnUiThread(InitCallSwitchCameraRunnable(this))
}
