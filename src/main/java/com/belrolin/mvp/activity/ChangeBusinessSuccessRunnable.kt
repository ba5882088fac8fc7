package com.belrolin.mvp.activity

/** After a workspace switch: clears the new workspace's call notifications. */
class ChangeBusinessSuccessRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        CallNotificationRunnable(activity).run()
    }
}
