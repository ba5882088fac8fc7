/*
 * Starts playback of the given VideoView once its MediaPlayer reports it is prepared.
 */
package com.belrolin.mvp.activity

import android.media.MediaPlayer
import android.widget.VideoView

class VideoPreparedListener(private val videoView: VideoView) : MediaPlayer.OnPreparedListener {

    override fun onPrepared(mediaPlayer: MediaPlayer) {
        videoView.start()
    }

}
