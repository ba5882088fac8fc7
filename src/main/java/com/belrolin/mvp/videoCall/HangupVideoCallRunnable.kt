/*
 * Tears down a call by stopping and releasing any media player, detaching the local video sink for
 * video calls, closing the peer connection and stopping the camera capturer. Only on the first
 * run, guarded by the activity's isAlreadyHungUp flag, it posts HangupAudioRunnable 300 ms later.
 * It passes itself so that runnable can reach the activity through getActivity().
 */
package com.belrolin.mvp.videoCall

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import kotlin.jvm.internal.Ref

class HangupVideoCallRunnable(private val activity: FuguCallActivity) : Runnable {

    override fun run() {
        if (activity.mediaPlayer != null) {
            activity.mediaPlayer?.stop()
        } else {
            activity.mediaPlayer = MediaPlayer()
            activity.mediaPlayer?.stop()
        }
        // The stopped player is released; the disconnect tone below gets a new one.
        activity.mediaPlayer?.release()
        activity.mediaPlayer = null

        if (activity.videoCallModel?.callType.equals("VIDEO", ignoreCase = false)) {
            activity.localVideoTrack?.removeSink(activity.localSurfaceView)
        }
        activity.videoCallService?.closePeerConnection()

        try {
            activity.videoCapturer?.stopCapture()
            activity.videoCapturer?.dispose()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        if (!activity.isAlreadyHungUp) {
            // The flag is set before posting, so a repeated hangup still tears down but the tone
            // is scheduled only once.
            activity.isAlreadyHungUp = true
            val audio = Ref.ObjectRef<AudioManager?>()
            audio.element = null
            // Play the disconnect tone shortly after the call has been torn down
            Handler().postDelayed(HangupAudioRunnable(this, audio), 300)
        }
    }

    fun getActivity(): FuguCallActivity{
        return activity
    }
}
