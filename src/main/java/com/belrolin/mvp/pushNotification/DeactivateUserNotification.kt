/*
 * Reacts to a push that deactivates a user in one workspace. While the app is foreground or
 * visible, it only broadcasts "deactivate_user_intent" with the secret key. Otherwise it edits the
 * stored common response: it removes the current workspace if that one matches, or else every
 * workspace with that key. When the workspace list is already empty, it clears all stored data
 * instead.
 */
package com.belrolin.mvp.pushNotification

import android.app.ActivityManager
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.belrolin.mvp.FuguConfig
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.data.model.fcCommon.FcCommonResponse

import org.json.JSONObject

class DeactivateUserNotification {
    fun deactivateUserNotification(context: Context, messageJson: JSONObject) {
        if (foregrounded()) {
            val intent = Intent("deactivate_user_intent")
            intent.putExtra("app_secret_key", messageJson.getString("app_secret_key"))
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        } else {
            var commonRes: FcCommonResponse
            // In the background case, a push without app_secret_key changes nothing.
            if (messageJson.has("app_secret_key")) {
                commonRes = CommonData.getCommonResponse()
                // The workspace that is removed is the one the push names: the current one, or
                // another one below.
                if (CommonData.getCommonResponse().data.workspacesInfo.getOrNull(CommonData.getCurrentSignedInPosition())?.fuguSecretKey == messageJson.getString("app_secret_key")) {
                    if (commonRes.data.workspacesInfo.size > 0) {
                        // Removes by object the workspace at the current position; the stored
                        // current position itself is left as it was.
                        commonRes.data.workspacesInfo.remove(CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()])
                        CommonData.setCommonResponse(commonRes)
                    } else {
                        FuguConfig.clearFuguData(null)
                        CommonData.clearData()
                    }
                } else {
                    commonRes = CommonData.getCommonResponse()
                    if (commonRes.data.workspacesInfo.size > 0) {
                        // Every entry with the key is dropped; if none match, the response is
                        // saved back unchanged.
                        commonRes.data.workspacesInfo.removeAll { it.fuguSecretKey == messageJson.getString("app_secret_key") }
                        CommonData.setCommonResponse(commonRes)
                    } else {
                        FuguConfig.clearFuguData(null)
                        CommonData.clearData()
                    }
                }

            }
        }
    }
    /**
     * getMyMemoryState fills in the importance of this process; only the FOREGROUND and VISIBLE
     * levels count as foregrounded, and any lower importance returns false.
     */
    private fun foregrounded(): Boolean {
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(appProcessInfo)
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }
}
