package com.belrolin.mvp.activity

import android.view.View
import com.belrolin.mvp.fugudatabase.CommonData
import com.belrolin.mvp.service.ConferenceCallService
import com.belrolin.mvp.socket.SocketConnection
import com.belrolin.mvp.ui.UniqueIMEIID
import com.belrolin.mvp.videoCall.WebRTCCallConstants
import org.json.JSONObject
import java.util.UUID

/**
 * Starts a conference in the group: the invite, a call signal carrying the room's link, goes to
 * the other members over the chat socket, and this user joins the room.
 */
internal class ConferenceClickListener(private val activity: ChatActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val muid = UUID.randomUUID().toString()
        val link = CommonData.getOCServerUrl() + "conference/" + muid
        SocketConnection.sendMessage(JSONObject().put("message_type", WebRTCCallConstants.VIDEO_CALL)
            .put(WebRTCCallConstants.VIDEO_CALL_TYPE, WebRTCCallConstants.JitsiCallType.START_CONFERENCE.name)
            .put("channel_id", activity.channelId).put("muid", muid).put("call_type", "VIDEO").put("invite_link", link)
            .put(WebRTCCallConstants.DEVICE_PAYLOAD, JSONObject().put(WebRTCCallConstants.DEVICE_ID, UniqueIMEIID.getUniqueIMEIId(activity)).toString()))
        ConferenceCallService.join(activity, link)
    }
}
