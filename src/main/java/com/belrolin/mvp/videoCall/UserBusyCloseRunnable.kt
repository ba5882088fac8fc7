/*
 * Closes the call by calling stopServiceCloseActivity with false once UserBusyRunnable's 3000 ms
 * delay has elapsed.
 */
package com.belrolin.mvp.videoCall

class UserBusyCloseRunnable(private val task: UserBusyRunnable) : Runnable{
    override fun run() {
        task.activity.stopServiceCloseActivity(false)
    }

}
