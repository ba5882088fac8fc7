/*
 * Looks up the call notifications stored for the currently signed-in workspace, by its businessId,
 * and hands them to a CancelCallNotificationTask posted on the activity's UI thread.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData

class CallNotificationRunnable(val activity: MainActivity) : Runnable {
    override fun run() {
        try {
            val workspacesInfo = CommonData.getCommonResponse().data.workspacesInfo[CommonData.currentSignedInPosition]
            activity.runOnUiThread(CancelCallNotificationTask(this, ChatDatabase.callNotificationsMap.get(workspacesInfo.businessId), workspacesInfo))
        } catch (e: Exception) {
            // A failure anywhere in the lookup is printed, and no cancel task is posted.
            e.printStackTrace()
        }

    }
}
