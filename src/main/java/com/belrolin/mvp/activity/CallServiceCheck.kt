/*
 * Shows the activity's return-call banner while VideoCallService is reported running, with a click
 * that reopens the call screen, and hides it otherwise.
 */
package com.belrolin.mvp.activity

import android.view.View

import com.belrolin.mvp.service.VideoCallService

internal class CallServiceCheck(val activity: MainActivity) : Runnable {
  override fun run() {
    if (activity.isMyServiceRunning(VideoCallService::class.simpleName)) {
      activity.tvReturnCall?.visibility = View.VISIBLE
      activity.tvReturnCall?.setOnClickListener(ReturnCallClickListener(this))
    } else
      activity.tvReturnCall?.visibility = View.GONE
  }
}
