/*
 * Holds at most one socket and one listener, shared across the whole process. initSocketConnection
 * first closes any earlier socket, then registers handlers and connects. Each handler calls
 * whatever listener is set when the event fires, so the listener may be set before or after
 * connecting, and events that arrive with no listener are dropped. disconnectSocket removes every
 * handler before disconnecting, so onDisconnect is not called for a deliberate close.
 */
package com.belrolin.mvp.live

import com.belrolin.mvp.fugudatabase.CommonData
import com.belrolin.mvp.socket.SocketConnection
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import java.net.URLEncoder

/**
 * The live stream's socket (socket.io, to the server URL's host): comments and the viewer count.
 * The stream token travels as the "live_token" query; callbacks come on the socket's thread.
 */
object LiveSocketConnection {
    /**
     * The same names serve both incoming handlers and outgoing emits.
     */
    const val LIVE_MESSAGE = "live_message"
    const val VIEWER_COUNT = "viewer_count"
    const val LIVE_ERROR = "live_error"

    interface LiveSocketClientCallback {
        fun onConnect()
        fun onDisconnect()
        fun onMessageReceived(messageJson: String)
        fun onErrorReceived(errorJson: String)
        fun onViewerCount(viewerCountJson: String)
        fun onMessageSent(messageJson: String)
    }

    private var socket: Socket? = null
    private var listener: LiveSocketClientCallback? = null

    fun initSocketConnection(token: String) {
        disconnectSocket()
        // The token is URL-encoded so that characters such as & or = cannot break the query; a
        // space, for example, becomes "+".
        val s = IO.socket(SocketConnection.host(CommonData.getOCServerUrl()), SocketConnection.options("live_token=" + URLEncoder.encode(token, "UTF-8")))
        s.on(Socket.EVENT_CONNECT) { listener?.onConnect() }
        s.on(Socket.EVENT_DISCONNECT) { listener?.onDisconnect() }
        // Connection errors and live_error both reach onErrorReceived, with "" when the event
        // carries no argument.
        s.on(Socket.EVENT_CONNECT_ERROR) { args -> listener?.onErrorReceived(args.firstOrNull()?.toString() ?: "") }
        s.on(LIVE_ERROR) { args -> listener?.onErrorReceived(args.firstOrNull()?.toString() ?: "") }
        // A message or count event without a payload is ignored.
        s.on(LIVE_MESSAGE) { args -> args.firstOrNull()?.let { listener?.onMessageReceived(it.toString()) } }
        s.on(VIEWER_COUNT) { args -> args.firstOrNull()?.let { listener?.onViewerCount(it.toString()) } }
        socket = s
        s.connect()
    }

    fun setLiveSocketListeners(callback: LiveSocketClientCallback) {
        listener = callback
    }

    /** Sends a comment; the server's acknowledgement (or the comment itself) goes to onMessageSent. */
    fun sendLiveMessage(json: JSONObject) {
        // With no socket nothing is sent and onMessageSent never runs; an acknowledgement without
        // arguments echoes the sent JSON.
        socket?.emit(LIVE_MESSAGE, arrayOf<Any>(json)) { args ->
            listener?.onMessageSent(args.firstOrNull()?.toString() ?: json.toString())
        }
    }

    fun disconnectSocket() {
        socket?.off()
        socket?.disconnect()
        socket = null
    }
}
