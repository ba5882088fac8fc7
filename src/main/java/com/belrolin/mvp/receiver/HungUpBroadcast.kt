/*
 * Handles a broadcast that rejects an incoming call. For the "rejectCall" action it stops both
 * call services, builds a silent reject-conference JSON message and sends it over the socket, then
 * clears the shared conference flags. The intent extras supply the channel, muid, device payload,
 * invite link and secret key, while the user id comes from CommonData's workspace list.
 */
package com.belrolin.mvp.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.data.model.fcCommon.WorkspacesInfo
import com.belrolin.mvp.service.ConferenceCallService
import com.belrolin.mvp.service.OngoingCallService
import com.belrolin.mvp.socket.SocketConnection
import com.belrolin.mvp.ui.UniqueIMEIID
import com.belrolin.mvp.videoCall.WebRTCCallConstants
import org.json.JSONObject

class HungUpBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action is ignored, so nothing is stopped or sent.
        if(intent?.getStringExtra("action") == "rejectCall"){
            context?.stopService(Intent(context, OngoingCallService::class.java))
            context?.stopService(Intent(context, ConferenceCallService::class.java))
            val jsonObject = JSONObject()
            jsonObject.put("is_silent", true)
            jsonObject.put(WebRTCCallConstants.VIDEO_CALL_TYPE, WebRTCCallConstants.JitsiCallType.REJECT_CONFERENCE.toString())
            val workspaceInfoList = CommonData.commonResponse.data.workspacesInfo as ArrayList<WorkspacesInfo>
            // This user id is used when no workspace key matches the call's key.
            var userId = workspaceInfoList[CommonData.currentSignedInPosition].userId
            // Use the workspace whose secret key matches the one sent with the call
            for (workspaceInfo in workspaceInfoList) {
                if (workspaceInfo.fuguSecretKey == intent?.getStringExtra("app_secret_key")) {
                    userId = workspaceInfo.userId
                    break
                }
            }
            jsonObject.put("user_id", userId)
            // A missing channel_id extra is sent as -1.
            jsonObject.put("channel_id", intent?.getLongExtra("channel_id", -1))
            jsonObject.put("message_type", WebRTCCallConstants.VIDEO_CALL)
            jsonObject.put("call_type", "VIDEO")
            jsonObject.put("muid", intent?.getStringExtra("muid"))
            jsonObject.put(WebRTCCallConstants.DEVICE_PAYLOAD, intent?.getStringExtra("device_payload"))
            jsonObject.put(WebRTCCallConstants.DEVICE_ID, UniqueIMEIID.getUniqueIMEIId(context))
            jsonObject.put("invite_link", intent?.getStringExtra("invite_link"))

            // The message is sent only when the intent carries a device payload, but the services
            // are stopped and the flags are cleared either way.
            if (intent?.hasExtra("device_payload")!!) {
                SocketConnection.sendMessage(jsonObject)
            }

            // These flags are reset after the services stop, so the shared state no longer reports
            // a running or connected conference.
            OngoingCallService.NotificationServiceState.run{
                conferenceServiceRunning = false
                conferenceConnected = false
            }
        }
    }
}
