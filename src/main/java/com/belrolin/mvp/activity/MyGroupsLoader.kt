/*
 * Asks the activity to fetch groups only if none are stored yet.
 */
package com.belrolin.mvp.activity

class MyGroupsLoader(private val activity: HomeSearchActivity): Runnable {
    override fun run() {
        if (activity.allGroupResponse == null)
            activity.apiGetMyGroups()
    }

}
