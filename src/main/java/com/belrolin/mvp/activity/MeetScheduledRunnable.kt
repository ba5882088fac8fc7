/*
 * When conferencing is enabled, page 1 of the activity's pager holds a MeetFragment, whose
 * meetings are reloaded.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.meet.MeetFragment

class MeetScheduledRunnable(private val activity: MainActivity) : Runnable {

    override fun run() {
        if (activity.isConferencingEnabled) {
            (activity.pagerAdapter!!.getFragments().get(1) as MeetFragment).getMeetings()
        }
    }
}
