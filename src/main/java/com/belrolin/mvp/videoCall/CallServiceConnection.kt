/*
 * Keeps the call activity in step with its service binding. A disconnect sets mBounded to false
 * and drops the service reference. A connect does not touch the activity on the calling thread; it
 * hands the binder to ServiceConnectedRunnable, which runs on the UI thread.
 */
package com.belrolin.mvp.videoCall

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

class CallServiceConnection(val activity: FuguCallActivity) : ServiceConnection {

    override fun onServiceDisconnected(name: ComponentName) {
        activity.mBounded = false
        activity.videoCallService = null
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        activity.runOnUiThread(ServiceConnectedRunnable(this, service))
    }

}
