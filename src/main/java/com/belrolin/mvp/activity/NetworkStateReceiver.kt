/*
 * Drives the activity's connectivity banner from the int "status" extra. When not connected, it
 * shows the banner in red with a not-connected message. Either connected status shows orange
 * "connecting" text and posts NetworkConnectedRunnable to run 1.5 seconds later.
 */
package com.belrolin.mvp.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.view.View
import com.belrolin.mvp.R

class NetworkStateReceiver(val activity: MainActivity) : android.content.BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    if (intent != null) {
      // A missing extra defaults to CONNECTED_TO_INTERNET, so it takes the connecting path.
      val status = intent.getIntExtra("status", activity.CONNECTED_TO_INTERNET)

      if (status == activity.NOT_CONNECTED) {
        activity.llInternet?.visibility = View.VISIBLE
        activity.llInternet?.setBackgroundColor(Color.parseColor("#FF0000"))
        activity.tvStatus?.setText(R.string.fugu_not_connected_to_internet)

      } else if (status == activity.CONNECTED_TO_INTERNET || status == activity.CONNECTED_TO_INTERNET_VIA_WIFI) {
        activity.llInternet?.setBackgroundColor(Color.parseColor("#FFA500"))
        activity.tvStatus?.setText(R.string.fugu_connecting)

        Handler().postDelayed(NetworkConnectedRunnable(this), 1500)

      }
    }
  }

}
