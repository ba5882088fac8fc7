package com.belrolin.mvp.socket

import com.belrolin.mvp.fugudatabase.CommonData
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import org.json.JSONObject
import java.net.URI
import java.net.URLEncoder

/*
 * Live chat events over socket.io, to the host of CommonData.getOCServerUrl(). The connect query
 * carries access_token, en_user_id, user_id, user_channel, push_token, device_type=1.
 * Client -> server:
 *   message {channel_id, muid, user_id, full_name, message, message_type, ...}  -> ack message_sent
 *   thread_message {channel_id, muid, thread_muid, ...}                        -> ack thread_message_sent
 *   reaction {channel_id, muid, [thread_muid], user_reaction_emoji, user_id, full_name}
 *   poll_vote {channel_id, muid, answer_index}  the same answer again takes the vote back
 *   delete_message {channel_id, muid} and edit_message {channel_id, muid, [thread_muid], message}: the
 *   sender's own message; the server tells every member's notification socket (PushReceiver)
 *   typing_start / typing_stop {channel_id, user_id, full_name}
 *   read_all {channel_id, user_id, notification_type}
 *   subscribe_user {user_id}        presence of that user follows as presence events
 *   subscribe_channel {channel_id}  -> channel_subscribed {channel_id}
 * Server -> client, each handed to the registered SocketClientCallback (JSON as a String):
 *   message, message_sent {channel_id, muid}, thread_message, thread_message_sent {channel_id,
 *   thread_muid}, read_all, typing_start, typing_stop, reaction, poll_vote {channel_id, muid, user_id,
 *   answer_count_total, poll_answer_count:[{count, is_selected}]}, presence {user_id, type:
 *   available|unavailable, timestamp}, channel_subscribed, notification_count, calling, video_call,
 *   audio_call, meet_scheduled, task_assigned, pin_chat, unpin_chat, server_error {message};
 *   and socket.io's connect, disconnect, connect_error.
 */
object SocketConnection {
    private var socket: Socket? = null
    private var listener: SocketClientCallback? = null
    private var channelId: Long? = null
    /** The running call's service: takes the video_call events whichever screen is in front. */
    var callListener: SocketClientCallback? = null

    @JvmStatic
    @Synchronized
    fun initSocketConnection(accessToken: String, enUserId: String?, userId: Long?, userChannel: String?,
                             source: String, forceNew: Boolean, pushToken: String?) {
        val url = CommonData.getOCServerUrl()
        if (socket != null && !forceNew || url.isEmpty()) return
        disconnectSocket()
        val query = linkedMapOf("access_token" to accessToken, "en_user_id" to enUserId, "user_id" to userId,
            "user_channel" to userChannel, "push_token" to pushToken, "device_type" to 1, "source" to source)
            .filterValues { it != null }.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value.toString(), "UTF-8") }
        val s = IO.socket(host(url), options(query))
        s.on(Socket.EVENT_CONNECT) {
            channelId?.let { emit("subscribe_channel", JSONObject().put("channel_id", it)) }
            listener?.onConnect()
        }
        s.on(Socket.EVENT_DISCONNECT) { listener?.onDisconnect() }
        s.on(Socket.EVENT_CONNECT_ERROR) { listener?.onConnectError(s, it.firstOrNull()?.toString() ?: "") }
        val events: Map<String, (SocketClientCallback, String) -> Unit> = mapOf(
            "message" to { l, j -> l.onMessageReceived(j) },
            "message_sent" to { l, j -> l.onMessageSent(j) },
            "thread_message" to { l, j -> l.onThreadMessageReceived(j) },
            "thread_message_sent" to { l, j -> l.onThreadMessageSent(j) },
            "read_all" to { l, j -> l.onReadAll(j) },
            "typing_start" to { l, j -> l.onTypingStarted(j) },
            "typing_stop" to { l, j -> l.onTypingStopped(j) },
            "reaction" to { l, j -> l.onReactionReceived(j) },
            "poll_vote" to { l, j -> l.onPollVoteReceived(j) },
            "presence" to { l, j -> l.onPresent(j) },
            "channel_subscribed" to { l, _ -> l.onChannelSubscribed() },
            "notification_count" to { l, j -> l.onUpdateNotificationCount(j) },
            "calling" to { l, j -> l.onCalling(j) },
            "video_call" to { l, j -> l.onVideoCallReceived(j) },
            "audio_call" to { l, j -> l.onAudioCallReceived(j) },
            "meet_scheduled" to { l, j -> l.onMeetScheduled(j) },
            "task_assigned" to { l, j -> l.onTaskAssigned(j) },
            "pin_chat" to { l, j -> l.onPinChat(j) },
            "unpin_chat" to { l, j -> l.onUnpinChat(j) },
            "server_error" to { l, j -> l.onErrorReceived(j) })
        for ((event, handler) in events) {
            s.on(event) { args -> (if (event == "video_call") callListener ?: listener else listener)?.let { handler(it, args.firstOrNull()?.toString() ?: "{}") } }
        }
        socket = s
        s.connect()
    }

    // A new socket's options. WebSocket from the start: a stalled polling-to-WebSocket upgrade would hold back every later emit.
    @JvmStatic
    fun options(query: String) = IO.Options().apply {
        forceNew = true
        transports = arrayOf(WebSocket.NAME)
        this.query = query
    }

    // Scheme, host and port only: a path in the URL would be taken as a socket.io namespace.
    @JvmStatic
    fun host(url: String): String = URI(url).let { it.scheme + "://" + it.authority }

    // The screen in front receives the events; source names it in logs.
    @JvmStatic
    fun setSocketListeners(callback: SocketClientCallback, source: String) {
        listener = callback
        com.belrolin.mvp.util.Log.d("SocketConnection", "listener set by $source")
        if (socket?.connected() == true) callback.onConnect()
    }

    @JvmStatic
    @Synchronized
    fun disconnectSocket() {
        socket?.off()
        socket?.disconnect()
        socket = null
    }

    private fun emit(event: String, json: JSONObject) {
        socket?.emit(event, json)
    }

    @JvmStatic
    fun subscribe(userId: Long) = emit("subscribe_user", JSONObject().put("user_id", userId))

    @JvmStatic
    fun subscribeChannel(channelId: Long) {
        this.channelId = channelId
        // When not connected yet, the connect handler subscribes.
        if (socket?.connected() == true) emit("subscribe_channel", JSONObject().put("channel_id", channelId))
    }

    @JvmStatic
    fun sendMessage(json: JSONObject) = emit("message", json)

    @JvmStatic
    fun sendThreadMessage(json: JSONObject) = emit("thread_message", json)

    @JvmStatic
    fun sendReaction(json: JSONObject) = emit("reaction", json)

    @JvmStatic
    fun pollVote(json: JSONObject) = emit("poll_vote", json)

    @JvmStatic
    fun deleteMessage(json: JSONObject) = emit("delete_message", json)

    @JvmStatic
    fun editMessage(json: JSONObject) = emit("edit_message", json)

    @JvmStatic
    fun startTyping(json: JSONObject) = emit("typing_start", json)

    @JvmStatic
    fun stopTyping(json: JSONObject) = emit("typing_stop", json)

    @JvmStatic
    fun readAll(json: JSONObject) = emit("read_all", json)

    interface SocketClientCallback {
        fun onConnect()
        fun onDisconnect()
        fun onConnectError(socket: Socket, error: String)
        fun onUpdateNotificationCount(count: String)
        fun onMessageSent(message: String)
        fun onMessageReceived(message: String)
        fun onReadAll(message: String)
        fun onTypingStarted(message: String)
        fun onTypingStopped(message: String)
        fun onReactionReceived(message: String)
        fun onErrorReceived(message: String)
        fun onPollVoteReceived(message: String)
        fun onChannelSubscribed()
        fun onCalling(message: String)
        fun onVideoCallReceived(message: String)
        fun onAudioCallReceived(message: String)
        fun onMeetScheduled(message: String)
        fun onTaskAssigned(message: String)
        fun onPresent(message: String)
        fun onPinChat(message: String)
        fun onUnpinChat(message: String)
        fun onThreadMessageReceived(message: String)
        fun onThreadMessageSent(message: String)
    }
}
