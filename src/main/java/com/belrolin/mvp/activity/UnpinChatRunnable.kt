/*
 * Unpins the given channel through the HomeFragment at page 0, the counterpart of PinChatRunnable.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.fragment.HomeFragment

class UnpinChatRunnable(private val activity: MainActivity, private val channelId: Long) : Runnable {
    override fun run() {
        (activity.pagerAdapter!!.getFragments().get(0) as HomeFragment).togglePinChannel(channelId, false)
    }
}
