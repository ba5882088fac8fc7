/*
 * Drives MainActivity's connectivity banner from a broadcast that carries an int status extra.
 * When offline it shows a red banner with the not-connected text. When online by mobile or Wi-Fi
 * it shows orange "connecting" first. After 1.5 seconds it turns the banner green, hides it, tells
 * the home fragment to finish background sending and re-registers socket listeners if a common
 * response is stored.
 */
package com.belrolin.mvp.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.view.View
import com.belrolin.mvp.R
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.fragment.HomeFragment

class MainActivityOldMNetworkState1(private val activity: MainActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A missing extra counts as connected. Only a null intent gives a null status, which
        // matches neither branch.
        val status = intent?.getIntExtra("status", activity.CONNECTED_TO_INTERNET)
        if (status != null && status == activity.NOT_CONNECTED) {
            if (activity.llInternet != null) {
                activity.llInternet?.visibility = View.VISIBLE
            }
            if (activity.llInternet != null) {
                activity.llInternet?.setBackgroundColor(Color.parseColor("#FF0000"))
            }
            if (activity.tvStatus != null) {
                activity.tvStatus?.setText(R.string.fugu_not_connected_to_internet)
            }
        } else if (status != null && (status == activity.CONNECTED_TO_INTERNET || status == activity.CONNECTED_TO_INTERNET_VIA_WIFI)) {
            if (activity.llInternet != null) {
                activity.llInternet?.setBackgroundColor(Color.parseColor("#FFA500"))
            }
            if (activity.tvStatus != null) {
                activity.tvStatus?.setText(R.string.fugu_connecting)
            }
            // Handler() posts to the looper of the thread running onReceive. The 1500 ms delay
            // keeps the connecting state visible before the banner hides.
            Handler().postDelayed({
                if (activity.llInternet != null) {
                    activity.llInternet?.setBackgroundColor(Color.parseColor("#00FF00"))
                }
                if (activity.tvStatus != null) {
                    activity.tvStatus?.setText(R.string.fugu_connected)
                }
                if (activity.llInternet != null) {
                    activity.llInternet?.visibility = View.GONE
                }
                (activity.pagerAdapter?.fragments!![0] as HomeFragment).backgroundSendingDone()
                if (CommonData.getCommonResponse() != null) {
                    activity.setUpSocketListeners("Network chat main")
                }
            }, 1500)
        }
    }

}
