/*
 * Shows the return-to-call view while VideoCallService is running and wires its click to reopen
 * FuguCallActivity; otherwise it hides the view. Every step skips a null view.
 */
package com.belrolin.mvp.activity

import android.content.Intent
import android.view.View
import com.belrolin.mvp.service.VideoCallService
import com.belrolin.mvp.videoCall.FuguCallActivity

internal class MainActivityOldOnResume2(val activity: MainActivity) : Runnable {
    override fun run() {
        if (activity.isMyServiceRunning(VideoCallService::class.simpleName)) {
            if (activity.tvReturnCall != null) {
                activity.tvReturnCall!!.visibility = View.VISIBLE
            }
            if (activity.tvReturnCall != null) {
                // The listener is set again on each run and replaces any earlier one.
                activity.tvReturnCall!!.setOnClickListener { activity.startActivity(Intent(activity, FuguCallActivity::class.java)) }
            }
        } else {
            if (activity.tvReturnCall != null) {
                activity.tvReturnCall!!.visibility = View.GONE
            }
        }
    }
}
