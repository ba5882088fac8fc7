/*
 * Closes the call by calling the activity's stopServiceCloseActivity with false once
 * CallRejectedRunnable's delay has elapsed.
 */
package com.belrolin.mvp.videoCall

class CallRejectedCloseRunnable(private val task: CallRejectedRunnable) : Runnable{
    override fun run() {
        task.activity.stopServiceCloseActivity(false)

    }

}
