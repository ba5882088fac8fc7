package com.belrolin.mvp.videoCall

import android.os.IBinder
import com.belrolin.mvp.service.VideoCallService

/** On the UI thread: keeps the bound call service on the screen and starts the call with it. */
class ServiceConnectedRunnable(private val connection: CallServiceConnection, private val service: IBinder) : Runnable {
    override fun run() {
        connection.activity.videoCallService = (service as VideoCallService.CallBinder).service
        connection.activity.mBounded = true
        connection.activity.onCallServiceBound()
    }
}
