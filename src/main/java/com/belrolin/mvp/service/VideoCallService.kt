/*
 * Runs the WebRTC side of a one-to-one call. initCall builds a peer connection from the screen's
 * tracks, routes the chat socket's call events to this service and subscribes to the call's
 * channel. The caller then calls makeOffer and the callee calls answerCall. Each created
 * description is set locally and only then sent as a signal, and each local ICE candidate is sent
 * as soon as it appears. Incoming signals go through onSignal, which drops repeats, the user's own
 * signals and other calls. It turns answers and candidates into peer-connection updates, and
 * hang-up, reject and busy into listener calls.
 */
package com.belrolin.mvp.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.socket.SocketConnection
import com.belrolin.mvp.ui.UniqueIMEIID
import com.belrolin.mvp.videoCall.VideoCallModel
import com.belrolin.mvp.videoCall.WebRTCCallConstants
import com.belrolin.mvp.videoCall.WebRTCCallConstants.VideoCallType
import io.socket.client.Socket
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Holds a 1:1 call's peer connection and its signals over the chat socket (message_type
 * VIDEO_CALL, video_call_type one of VideoCallType). Bound by the call screen, which hands it the
 * local tracks and a CallListener; listener calls come on the socket's thread.
 */
class VideoCallService : Service(), SocketConnection.SocketClientCallback {

    /**
     * onFailure means the call couldn't be placed: no connection, or offer or answer creation
     * failed. onError means setting a description failed or the ICE connection failed.
     */
    interface CallListener {
        fun onCallConnected()
        fun onCallEnded()
        fun onCallRejected()
        fun onUserBusy()
        fun onError(message: String)
        fun onFailure(message: String)
    }

    /**
     * Returned from onBind, so the screen reaches this instance through binder.service.
     */
    inner class CallBinder : Binder() {
        val service: VideoCallService get() = this@VideoCallService
    }

    /**
     * One factory per service. onDestroy disposes it only after the peer connection is closed.
     */
    val factory = PeerConnectionFactory()
    var peerConnection: PeerConnection? = null
    var videoCallModel: VideoCallModel? = null
    var remoteVideoTrack: VideoTrack? = null
    var listener: CallListener? = null
    /**
     * Makes onCallConnected fire only once, even if ICE reports CONNECTED again.
     */
    var connected = false
        private set
    /**
     * The last raw signal text. The same JSON arriving twice in a row, through any of the four
     * call-related socket events, is handled once.
     */
    private var lastSignal: String? = null

    override fun onCreate() {
        super.onCreate()
        // Lets code outside the binding find the running service. onDestroy clears it only if it
        // still points to this instance.
        current = this
    }

    override fun onBind(intent: Intent?): IBinder = CallBinder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_NOT_STICKY

    override fun onDestroy() {
        listener = null
        // The peer connection is closed and disposed before the factory that made it.
        closePeerConnection()
        factory.dispose()
        if (current === this) current = null
        // Unhooks only itself, so a newer service registered as callListener keeps receiving its
        // events.
        if (SocketConnection.callListener === this) SocketConnection.callListener = null
        super.onDestroy()
    }

    /** Opens the call's connection with the screen's local tracks and starts taking its signals. */
    fun initCall(model: VideoCallModel, callListener: CallListener, tracks: List<MediaStreamTrack>) {
        videoCallModel = model
        listener = callListener
        // An empty ICE server list is passed, so no STUN or TURN server is asked for candidates.
        val connection = factory.createPeerConnection(ArrayList(), PeerObserver())
        if (connection == null) {
            callListener.onFailure("Couldn't place the call")
            return
        }
        // Every local track is added under the same stream id, "stream".
        for (track in tracks) connection.addTrack(track, listOf("stream"))
        peerConnection = connection
        // Connects the chat socket if the app has none yet (a call opened from a push)
        val data = CommonData.getCommonResponse().data
        val me = data.workspacesInfo[CommonData.getCurrentSignedInPosition()]
        // If a socket already exists, forceNew false makes this return at once and keep that
        // socket. Otherwise a socket tagged with source "VideoCall" is connected.
        SocketConnection.initSocketConnection(data.userInfo.accessToken, me.enUserId, me.userId,
            data.userInfo.userChannel, "VideoCall", false, data.userInfo.pushToken)
        // From here on, video_call events reach this service rather than the screen that holds
        // SocketConnection's listener.
        SocketConnection.callListener = this
        // subscribeChannel subscribes at once if the socket is connected; otherwise the socket's
        // connect handler does it.
        model.channelId?.let { SocketConnection.subscribeChannel(it) }
    }

    /** Caller: creates the offer and sends it as VIDEO_OFFER. */
    fun makeOffer() {
        // The empty lambda is unused here. SdpCallback.onCreateSuccess sets the offer locally and
        // then sends it as VIDEO_OFFER.
        peerConnection?.createOffer(SdpCallback {}, MediaConstraints())
    }

    /** Callee: applies the caller's offer and sends the answer as VIDEO_ANSWER. */
    fun answerCall() {
        // The answer is created only after the remote offer is set, since WebRTC needs the remote
        // description first. The offer's SDP comes from videoCallModel.sdp, not from a socket
        // signal.
        peerConnection?.setRemoteDescription(SdpCallback {
            peerConnection?.createAnswer(SdpCallback {}, MediaConstraints())
        }, SessionDescription(SessionDescription.Type.OFFER, videoCallModel?.sdp))
    }

    /**
     * Does nothing when there is no connection. Afterwards peerConnection is null, so makeOffer,
     * answerCall and incoming answers and candidates become no-ops.
     */
    fun closePeerConnection() {
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null
    }

    /** Sends one call signal with the call's channel and muid and the signed-in user. */
    fun sendSignal(type: VideoCallType, channelId: Long? = videoCallModel?.channelId,
                   muid: String? = videoCallModel?.muid, extra: (JSONObject) -> Unit = {}) {
        val me = CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()]
        val json = JSONObject()
        json.put("message_type", WebRTCCallConstants.VIDEO_CALL)
        json.put(WebRTCCallConstants.VIDEO_CALL_TYPE, type.name)
        json.put("call_type", videoCallModel?.callType)
        json.put("channel_id", channelId)
        json.put("muid", muid)
        json.put("user_id", me.userId)
        json.put("full_name", me.fullName)
        json.put("user_thumbnail_image", me.userImage)
        json.put("app_secret_key", me.fuguSecretKey)
        json.put(WebRTCCallConstants.DEVICE_ID, UniqueIMEIID.getUniqueIMEIId(this))
        json.put("is_silent", true)
        extra(json)
        SocketConnection.sendMessage(json)
    }

    private fun onSignal(text: String) {
        // Repeats are compared as raw text, so the same content with keys in another order counts
        // as new.
        if (text == lastSignal) return
        lastSignal = text
        // Text that does not parse is dropped, after lastSignal has already been updated to it.
        val json = try { JSONObject(text) } catch (e: Exception) { return }
        val model = videoCallModel ?: return
        // Only VIDEO_CALL messages from another user are handled; the signed-in user's own signals
        // stop here.
        if (json.optInt("message_type") != WebRTCCallConstants.VIDEO_CALL ||
            json.optLong("user_id") == CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()].userId) return
        val type = json.optString(WebRTCCallConstants.VIDEO_CALL_TYPE)
        // muid identifies the call, so a signal with a different muid belongs to some other call.
        if (json.optString("muid") != model.muid) {
            // Another caller while this call runs: tell them this user is busy
            if (type == VideoCallType.VIDEO_OFFER.name) sendSignal(VideoCallType.USER_BUSY, json.optLong("channel_id"), json.optString("muid"))
            return
        }
        when (type) {
            // Only an answer is applied as a remote description here. An incoming VIDEO_OFFER with
            // this call's muid matches no branch and is ignored.
            VideoCallType.VIDEO_ANSWER.name -> peerConnection?.setRemoteDescription(SdpCallback {},
                SessionDescription(SessionDescription.Type.ANSWER, json.optString(WebRTCCallConstants.SDP)))
            VideoCallType.NEW_ICE_CANDIDATE.name -> json.optJSONObject(WebRTCCallConstants.RTC_CANDIDATE)?.let {
                // The candidate's fields are read under the same names onIceCandidate sends them:
                // sdpMid, sdpMLineIndex and candidate.
                peerConnection?.addIceCandidate(IceCandidate(it.optString("sdpMid"), it.optInt("sdpMLineIndex"), it.optString("candidate")))
            }
            VideoCallType.CALL_HUNG_UP.name -> listener?.onCallEnded()
            VideoCallType.CALL_REJECTED.name -> listener?.onCallRejected()
            VideoCallType.USER_BUSY.name -> listener?.onUserBusy()
        }
    }

    private inner class SdpCallback(val onSet: () -> Unit) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {
            // Only offers and answers are ever created with this callback, so any type other than
            // OFFER is sent as VIDEO_ANSWER.
            val type = if (sdp.type == SessionDescription.Type.OFFER) VideoCallType.VIDEO_OFFER else VideoCallType.VIDEO_ANSWER
            // The description is sent only after setLocalDescription succeeds, through a nested
            // callback whose onSet does the sending. The nested callback creates nothing, so its
            // onCreateSuccess is never reached.
            peerConnection?.setLocalDescription(SdpCallback {
                sendSignal(type) { it.put(WebRTCCallConstants.SDP, sdp.description) }
            }, sdp)
        }

        override fun onSetSuccess() = onSet()
        /**
         * A failed creation is reported through onFailure, and a failed set through onError.
         */
        override fun onCreateFailure(error: String?) { listener?.onFailure("Couldn't place the call: $error") }
        override fun onSetFailure(error: String?) { listener?.onError("The call couldn't be set up: $error") }
    }

    private inner class PeerObserver : PeerConnection.Observer {
        /**
         * Each local candidate is sent on its own as soon as it is gathered, as a
         * NEW_ICE_CANDIDATE signal.
         */
        override fun onIceCandidate(candidate: IceCandidate) = sendSignal(VideoCallType.NEW_ICE_CANDIDATE) {
            it.put(WebRTCCallConstants.RTC_CANDIDATE, JSONObject().put("sdpMid", candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp))
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            // FAILED reports an error but does not close the connection. Other states, such as
            // DISCONNECTED, are ignored.
            if (newState == PeerConnection.IceConnectionState.CONNECTED && !connected) {
                connected = true
                listener?.onCallConnected()
            } else if (newState == PeerConnection.IceConnectionState.FAILED) listener?.onError("The call's connection failed")
        }

        override fun onAddStream(stream: MediaStream) {
            // Only the first video track of a remote stream is kept. A later stream replaces it,
            // and a stream without video sets it to null.
            remoteVideoTrack = stream.videoTracks.firstOrNull()
        }
    }

    /**
     * Four socket events all feed onSignal; its muid and type checks sort out which messages are
     * call signals. Every other event below is ignored.
     */
    override fun onVideoCallReceived(messageJson: String) = onSignal(messageJson)
    override fun onAudioCallReceived(messageJson: String) = onSignal(messageJson)
    override fun onCalling(messageJson: String) = onSignal(messageJson)
    override fun onMessageReceived(messageJson: String) = onSignal(messageJson)
    override fun onConnect() {}
    override fun onDisconnect() {}
    override fun onConnectError(socket: Socket, error: String) {}
    override fun onUpdateNotificationCount(messageJson: String) {}
    override fun onMessageSent(messageJson: String) {}
    override fun onReadAll(messageJson: String) {}
    override fun onTypingStarted(messageJson: String) {}
    override fun onTypingStopped(messageJson: String) {}
    override fun onReactionReceived(messageJson: String) {}
    override fun onErrorReceived(messageJson: String) {}
    override fun onPollVoteReceived(messageJson: String) {}
    override fun onChannelSubscribed() {}
    override fun onMeetScheduled(messageJson: String) {}
    override fun onTaskAssigned(messageJson: String) {}
    override fun onPresent(messageJson: String) {}
    override fun onPinChat(messageJson: String) {}
    override fun onUnpinChat(messageJson: String) {}
    override fun onThreadMessageReceived(messageJson: String) {}
    override fun onThreadMessageSent(messageJson: String) {}

    companion object {
        /** The running call's service, for stopCallForegroundService. */
        var current: VideoCallService? = null
    }
}
