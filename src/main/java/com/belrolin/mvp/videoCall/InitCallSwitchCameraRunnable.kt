/*
 * Flips isFrontFacingCamera before calling switchCameraRecorder, so the flag already holds its new
 * value during that call.
 */
package com.belrolin.mvp.videoCall

class InitCallSwitchCameraRunnable(private val owner: InitCallCallback) : Runnable {
    override fun run() {
                owner.activity.isFrontFacingCamera = !owner.activity.isFrontFacingCamera
                owner.activity.switchCameraRecorder()
    }

}
