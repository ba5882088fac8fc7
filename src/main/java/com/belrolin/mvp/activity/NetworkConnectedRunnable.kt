/*
 * Runs after the connecting delay. It colours the banner green with the connected text and then
 * hides it, tells the home fragment that background sending is done, and re-registers socket
 * listeners when a common response is stored.
 */
package com.belrolin.mvp.activity

import android.graphics.Color
import android.view.View

import com.belrolin.mvp.R
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.fragment.HomeFragment

internal class NetworkConnectedRunnable(private val receiver: NetworkStateReceiver) : Runnable {
  override fun run() {
    receiver.activity.llInternet?.setBackgroundColor(Color.parseColor("#00FF00"))
    receiver.activity.tvStatus?.setText(R.string.fugu_connected)
    receiver.activity.llInternet?.visibility = View.GONE
    (receiver.activity.pagerAdapter!!.fragments[0] as HomeFragment).backgroundSendingDone()
    if (CommonData.getCommonResponse() != null) {
      receiver.activity.setUpSocketListeners("Network chat main")
    }
  }
}
