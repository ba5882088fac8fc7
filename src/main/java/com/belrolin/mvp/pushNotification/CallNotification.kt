/*
 * Handles an incoming call push inside a single method. It rebroadcasts the payload locally as
 * "video_call_intent", tagged with the user id of the matching workspace. For a video offer it
 * opens the call screen unless VideoCallService is already running. A conference invite starts
 * ConferenceCallService to ring, and a "DEFAULT" hang-up during a running call stops the call's
 * foreground service.
 */
package com.belrolin.mvp.pushNotification

import android.app.ActivityManager
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.service.ConferenceCallService
import com.belrolin.mvp.service.VideoCallService
import com.belrolin.mvp.util.GeneralFunctions
import com.belrolin.mvp.utils.stopCallForegroundService
import com.belrolin.mvp.videoCall.FuguCallActivity
import com.belrolin.mvp.videoCall.WebRTCCallConstants

import org.json.JSONObject

class CallNotification {
    fun newVideoCall(context: Context, messageJson: JSONObject) {
        val local = Intent("video_call_intent")
        local.putExtra("channel_id", messageJson.getLong("channel_id"))
        local.putExtra("muid", messageJson.getString("muid"))
        local.putExtra("video_call_type", messageJson.getString("video_call_type"))
        if (messageJson.has("hungup_type"))
            local.putExtra("hungup_type", messageJson.getString("hungup_type"))
        val commonResponse = CommonData.getCommonResponse()
        // Stays -1 when no stored workspace has the payload's app_secret_key; otherwise the first
        // workspace that matches gives the id.
        var userId: Long = -1
        // A common response with workspace info must already be stored, because the non-null
        // assertions throw when it is missing.
        for (i in commonResponse?.data?.workspacesInfo!!.indices) {
            val key = commonResponse.data?.workspacesInfo!![i].fuguSecretKey
            if (key == messageJson.getString("app_secret_key")) {
                userId = commonResponse.data?.workspacesInfo!![i].userId!!
                break
            }
        }
        local.putExtra("user_id", userId)
        // The local broadcast goes out for every call type, before any activity or service is
        // started.
        LocalBroadcastManager.getInstance(context).sendBroadcast(local)
        // A second offer that arrives while VideoCallService runs only reaches the broadcast
        // receivers; the new-task flag is needed because the context passed in need not be an
        // activity.
        if (messageJson.getString("video_call_type") == "VIDEO_OFFER" && !GeneralFunctions().isMyServiceRunning(VideoCallService::class.java.simpleName, context))
            context.startActivity(Intent(context, FuguCallActivity::class.java).putExtra("video_call_model", messageJson.toString())
                .putExtra("incoming_call", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // A conference invite rings through ConferenceCallService.
        if (messageJson.getString("video_call_type") == WebRTCCallConstants.JitsiCallType.START_CONFERENCE.name) {
            val ring = Intent(context, ConferenceCallService::class.java).putExtra("channel_id", messageJson.getLong("channel_id"))
            // optString puts an empty string for a missing key instead of throwing, so the service
            // always receives all five extras.
            for (key in arrayOf("full_name", "muid", "app_secret_key", "device_payload", "invite_link")) ring.putExtra(key, messageJson.optString(key))
            context.startService(ring)
        }
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val taskList = activityManager.getRunningTasks(10)
        // Both conditions must hold: a "DEFAULT" hang-up with no running VideoCallService changes
        // nothing here.
        if (GeneralFunctions().isMyServiceRunning(VideoCallService::class.java.simpleName, context)&&
                messageJson.optString("hungup_type")=="DEFAULT"){
            stopCallForegroundService(context,false)
        }
    }

}
