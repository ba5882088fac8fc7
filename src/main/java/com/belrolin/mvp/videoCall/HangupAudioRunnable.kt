/*
 * Plays the disconnect tone after a call is torn down, routing audio by call type. The
 * AudioManager it fetches is written into the Ref shared with HangupVideoCallRunnable, and the new
 * player goes into the activity's mediaPlayer field.
 */
package com.belrolin.mvp.videoCall

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import com.belrolin.mvp.R
import kotlin.jvm.internal.Ref

class HangupAudioRunnable(private val owner: HangupVideoCallRunnable, private val audio: Ref.ObjectRef<AudioManager?>) : Runnable {

    override fun run() {
        audio.element = owner.getActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.element?.mode = AudioManager.MODE_IN_COMMUNICATION
        audio.element?.stopBluetoothSco()
        // Speakerphone is on only when callType is exactly "VIDEO"; a null model or callType
        // leaves it off.
        audio.element?.isSpeakerphoneOn = owner.getActivity().videoCallModel?.callType.equals("VIDEO", ignoreCase = false)
        val myUsageAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
        if (owner.getActivity().videoCallModel?.callType.equals("VIDEO", ignoreCase = false)) {
            owner.getActivity().mediaPlayer = MediaPlayer.create(owner.getActivity(), R.raw.disconnet_call)
        } else {
            // Other call types switch to MODE_IN_CALL and build the player with
            // voice-communication speech attributes and a fresh audio session id.
            audio.element?.mode = AudioManager.MODE_IN_CALL
            owner.getActivity().mediaPlayer = MediaPlayer.create(owner.getActivity(), R.raw.disconnet_call, myUsageAttributes, audio.element!!.generateAudioSessionId())
        }
        owner.getActivity().mediaPlayer?.isLooping = false
        owner.getActivity().mediaPlayer?.start()
    }
}
