package com.belrolin.mvp.videoCall

import android.app.ActivityManager

/**
 * run() throws unless taskList is non-empty and its first entry has a baseActivity.
 */
class InitCallSuccessTaskRunnable(private val owner: InitCallCallback,
                                  private val taskList: MutableList<ActivityManager.RunningTaskInfo>) : Runnable {
    override fun run() {
        // When the call screen is the root of the task, close the whole app
        if (taskList[0].baseActivity!!.getClassName() == "com.belrolin.mvp.videoCall.FuguCallActivity") {
            owner.activity.finishAffinity()
            System.exit(0)
        } else {
            owner.activity.finish()
        }

    }

}
