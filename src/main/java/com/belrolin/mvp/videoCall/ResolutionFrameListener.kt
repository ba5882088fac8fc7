/*
 * Frame listener for a WebRTC EglRenderer that logs the width of each frame's bitmap; a null
 * bitmap throws.
 */
package com.belrolin.mvp.videoCall

import android.graphics.Bitmap
import com.belrolin.mvp.util.Log
import org.webrtc.EglRenderer

object ResolutionFrameListener: EglRenderer.FrameListener {
    override fun onFrame(bitmap: Bitmap?) {
        Log.e("Resolution", bitmap!!.width.toString())
    }

}
