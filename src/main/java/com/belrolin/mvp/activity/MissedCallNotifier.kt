/*
 * Clears the missed-call notification for the workspace the user is currently signed into. It
 * reads the current workspace's business id from CommonData and looks it up in the stored
 * call-notification map. If there is an entry, it moves to the UI thread to cancel the system
 * notification and delete the stored entry.
 */
package com.belrolin.mvp.activity

import android.app.NotificationManager
import android.content.Context
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData

class MissedCallNotifier(private val activity: MainActivity) : Runnable {

    override fun run() {
        try {
            val businessesSingleBusinessInfo =
                CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()]
            val missedCallNotifications = ChatDatabase.getCallNotificationsMap()
            val businessId = businessesSingleBusinessInfo.businessId

            val notificationObj = missedCallNotifications[businessId]
            activity.runOnUiThread(Runnable {
                if (notificationObj != null) {
                    try {
                        val mNotificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // The notification is identified by the tag "CALL" plus the business id,
                        // so only one posted with that same tag and id is cancelled.
                        mNotificationManager.cancel("CALL", businessId)
                        // The stored entry is removed by the same id widened to Long; any failure
                        // in either step is ignored.
                        ChatDatabase.removeCallNotifications(businessId.toLong())
                    } catch (e: Exception) {
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
