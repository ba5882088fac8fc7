/*
 * Audio focus listener whose callback ignores every focus change it receives.
 */
package com.belrolin.mvp.videoCall

import android.media.AudioManager

object AudioFocusListener : AudioManager.OnAudioFocusChangeListener{
    override fun onAudioFocusChange(focusChange: Int) {
    }

}
