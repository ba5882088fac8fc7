/*
 * Pins the given channel through the HomeFragment kept at page 0 of the activity's pager.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.fragment.HomeFragment

class PinChatRunnable(private val activity: MainActivity, private val channelId: Long) : Runnable {
    override fun run() {
        (activity.pagerAdapter!!.getFragments().get(0) as HomeFragment).togglePinChannel(channelId, true)
    }
}
