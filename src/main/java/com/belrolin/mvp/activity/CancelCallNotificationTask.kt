/*
 * Runs on the UI thread to clear a workspace's call notification: it cancels the system
 * notification tagged "CALL" with the business id, then drops that business's call notifications
 * from ChatDatabase.
 */
package com.belrolin.mvp.activity

import android.app.NotificationManager
import android.content.Context

import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.model.fcCommon.WorkspacesInfo

class CancelCallNotificationTask(private val parent: CallNotificationRunnable, private val missedCallNotificationsList: ArrayList<Int>?, private val workspacesInfo: WorkspacesInfo) : Runnable {

    override fun run() {
        // Only the list's presence is checked; when it is null, nothing is cancelled or removed.
        if (missedCallNotificationsList != null) {
            try {
                val notificationManager = parent.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel("CALL", workspacesInfo.businessId!!)
                ChatDatabase.removeCallNotifications(workspacesInfo.businessId!!.toLong())
            } catch (e: Exception) {
            }
        }
    }
}
