package com.belrolin.mvp.activity

/**
 * After a workspace picked by the user is in place: clears its missed-call notification and
 * brings the pages in line with its conferencing setting (the listener only rebuilds on a role change).
 */
class MainActivityOldChangeBusinessSuccess1(private val listener: MainActivityOldChangeBusinessListener) : Runnable {
    override fun run() {
        MissedCallNotifier(listener.activity).run()
        listener.activity.runOnUiThread { listener.activity.setupViewPager() }
    }
}
