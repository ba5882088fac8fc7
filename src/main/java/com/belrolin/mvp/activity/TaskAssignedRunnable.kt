/*
 * Reloads tasks in the TaskCalendarFragment after an assignment; its pager page moves from 1 to 2
 * when conferencing is enabled, because page 1 then holds the MeetFragment.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.groupTasks.TaskCalendarFragment

class TaskAssignedRunnable(private val activity: MainActivity) : Runnable {

    override fun run() {
        try {
            if (activity.isConferencingEnabled) {
                (activity.pagerAdapter!!.getFragments().get(2) as TaskCalendarFragment).fetchAndUpdateTasks(null,false)
            } else {
                (activity.pagerAdapter!!.getFragments().get(1) as TaskCalendarFragment).fetchAndUpdateTasks(null,false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
