package com.belrolin.mvp.service

import android.content.Context
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.pushNotification.PushReceiver
import com.belrolin.mvp.socket.SocketConnection
import com.belrolin.mvp.ui.UniqueIMEIID
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import java.net.URLEncoder

/*
 * The user's notification socket, across workspaces: a second socket.io connection to the host of
 * fugudatabase.CommonData.getOCServerUrl(), query access_token, device_id, type=notification.
 * Server -> client events, each handed to PushReceiver:
 *   clear_chat {app_secret_key, channel_id}, deactivate_user {app_secret_key},
 *   video_call {app_secret_key, channel_id, muid, video_call_type, [hungup_type]},
 *   message {the chat "message" payload with app_secret_key}.
 */
object NotificationSockets {
    private var socket: Socket? = null

    // Connects for the signed-in user; an open connection is kept unless forceNew.
    @JvmStatic
    @Synchronized
    fun init(context: Context, forceNew: Boolean) {
        val url = com.belrolin.mvp.fugudatabase.CommonData.getOCServerUrl()
        if (socket != null && !forceNew || url.isEmpty()) return
        val token = CommonData.getCommonResponse()?.data?.userInfo?.accessToken ?: return
        disconnect()
        val query = "access_token=" + URLEncoder.encode(token, "UTF-8") + "&device_id=" +
            URLEncoder.encode(UniqueIMEIID.getUniqueIMEIId(context), "UTF-8") + "&type=notification"
        val s = IO.socket(SocketConnection.host(url), SocketConnection.options(query))
        val receiver = PushReceiver(context.applicationContext)
        for (event in PushReceiver.EVENTS) {
            s.on(event) { args ->
                try {
                    receiver.onPush(event, JSONObject(args[0].toString()))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        socket = s
        s.connect()
    }

    @JvmStatic
    @Synchronized
    fun disconnect() {
        socket?.off()
        socket?.disconnect()
        socket = null
    }
}
