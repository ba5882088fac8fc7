/*
 * Runs a full-screen live video screen that publishes, plays or joins a WebRTC stream through
 * WebRTCClient, while a separate LiveSocketConnection carries chat comments and viewer counts.
 * onCreate sets up the window and checks permissions. It then initializes the client from intent
 * extras, starts the stream at once, and wires the comment list, media toggles and keyboard
 * handling. Incoming socket messages and local sends both append to messagesList, which backs the
 * RecyclerView adapter, so each change is followed by notifyItemInserted and a scroll to the last
 * row. The client reports stream events back through the IWebRTCListener callbacks, and leaving
 * goes through showExitPopup, onStop and onDestroy, which stop the stream, close the socket and
 * restore the audio mode saved at start.
 */
package com.belrolin.mvp.live

import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belrolin.mvp.R
import com.belrolin.mvp.fugudatabase.CommonData
import com.belrolin.mvp.ui.base.BaseActivity

import de.tavendo.autobahn.WebSocket

import io.antmedia.webrtcandroidframework.IWebRTCListener
import io.antmedia.webrtcandroidframework.WebRTCClient
import io.antmedia.webrtcandroidframework.apprtc.CallActivity

import java.util.ArrayList
import java.util.UUID

import org.json.JSONObject
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

class FuguLiveActivity : BaseActivity(), IWebRTCListener {

    /**
     * Created in onCreate and dereferenced with !! everywhere afterward, so every caller relies on
     * onCreate having reached that point.
     */
    private var webRTCClient: WebRTCClient? = null
    /**
     * Label used in the button text ("Streaming", "P2P", "Playing"); it stays empty if MODE holds
     * any other value.
     */
    private var operationName = ""

    /**
     * Shared by the socket callback and the send handler, and the adapter holds this same list, so
     * it is changed only on the UI thread and each change is followed by a notify call.
     */
    var messagesList = ArrayList<LiveComment>()
    var liveCommentsAdapter: LiveCommentsAdapter? = null
    var etLiveMessage: AppCompatEditText? = null
    private var ivSend: AppCompatImageView? = null
    private var ivSwitchCamera: AppCompatImageView? = null
    private var ivMuteAudio: AppCompatImageView? = null
    private var ivMuteVideo: AppCompatImageView? = null
    var tvViewerCount: AppCompatTextView? = null
    var rvLiveComments: RecyclerView? = null
    var mRootView: RelativeLayout? = null
    var llDetails: LinearLayoutCompat? = null
    /**
     * Last keyboard state seen by the layout listener, so the listener reacts only when the
     * keyboard opens or closes, not on every layout pass.
     */
    var isKeyboardOpened = false
    /**
     * Chooses between two websocket signaling endpoints on the same host by comparing the
     * configured API base URL with one fixed value; the choice is made once per activity instance.
     */
    private val serverUrl: String = if (CommonData.getOCServerUrl() == "https://beta-api.backend.example:3011/api/")
        "wss://stream.example:5443/testRTC/websocket"
    else
        "wss://stream.example:5443/WebRTCAppEE/websocket"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must precede setContentView, since window features cannot be requested after content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val mActivity = this
        // Keeps the screen on, and lets the activity show over a locked device and wake it, for as
        // long as the stream runs.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        setContentView(R.layout.activity_fugu_live)

        val cameraViewRenderer = findViewById<SurfaceViewRenderer>(R.id.camera_view_renderer)
        val pipViewRenderer = findViewById<SurfaceViewRenderer>(R.id.pip_view_renderer)
        // Cast to Button so startStreaming and the exit dialog can relabel it.
        val startStreamingButton = findViewById<View>(R.id.stop_streaming_button) as Button

        webRTCClient = WebRTCClient(this, mActivity)
        webRTCClient!!.setOpenFrontCamera(false)
        webRTCClient!!.setVideoRenderers(pipViewRenderer, cameraViewRenderer)
        // If any mandatory permission is missing, a toast names it and onCreate returns here, so
        // the client is never initialized and none of the socket, list or button setup below runs.
        for (permission in CallActivity.MANDATORY_PERMISSIONS) {
            if (mActivity.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(
                    mActivity,
                    "Permission " + permission + " is not granted",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }

        // Written into the launch intent so that init, which receives this intent, sees texture
        // capture enabled.
        intent.putExtra("org.appspot.apprtc.CAPTURETOTEXTURE", true)
        // A missing MODE falls back to "publish"; STREAM_ID and TOKEN likewise fall back to fixed
        // defaults.
        val mode = if (intent.hasExtra("MODE")) intent.getStringExtra("MODE") else "publish"

        val streamId = if (intent.hasExtra("STREAM_ID")) intent.getStringExtra("STREAM_ID")!! else "test"
        val tokenId = if (intent.hasExtra("TOKEN")) intent.getStringExtra("TOKEN")!! else "tokenId"

        when (mode) {
            "publish" -> {
                startStreamingButton.text = "Start Streaming"
                operationName = "Streaming"
            }
            "join" -> {
                startStreamingButton.text = "Start P2P"
                operationName = "P2P"
            }
            "play" -> {
                startStreamingButton.text = "Start Playing"
                operationName = "Playing"
            }
        }

        // Comes after the mode switch so operationName is set before startStreaming uses it in the
        // button label.
        webRTCClient!!.init(serverUrl, streamId, mode, tokenId, intent)
        // Called directly rather than from a tap: when the client is not yet streaming, this
        // starts the stream and relabels the button "Stop <operation>".
        startStreaming(startStreamingButton)

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Saved so onDestroy can put the device's audio mode back; the call mode and speakerphone
        // apply only while this screen lives.
        savedAudioMode = audioManager.mode
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = true

        //socket connection for live comments and viewer count
        val socketConnectionToken = intent.getStringExtra("socket_token")!!
        // The token above is read with !!, so the activity needs a "socket_token" extra; listeners
        // are attached right after the connection is started.
        LiveSocketConnection.initSocketConnection(socketConnectionToken)
        LiveSocketConnection.setLiveSocketListeners(object : LiveSocketConnection.LiveSocketClientCallback {
            override fun onConnect() {

            }

            override fun onDisconnect() {

            }

            override fun onMessageReceived(messageJson: String) {
                // Socket callbacks switch to the UI thread because they touch messagesList, the
                // adapter and the RecyclerView.
                runOnUiThread {
                    val jsonObject = JSONObject(messageJson)
                    // Absent keys become empty strings, so a partial payload still yields a row;
                    // for example {"message":"hi"} shows "hi" with no name or image.
                    val fullName = if (jsonObject.has("full_name")) jsonObject.getString("full_name") else ""
                    val userImage = if (jsonObject.has("user_image")) jsonObject.getString("user_image") else ""
                    val message = if (jsonObject.has("message")) jsonObject.getString("message") else ""
                    val comment = LiveComment(fullName, userImage, message, "")
                    messagesList.add(comment)
                    liveCommentsAdapter?.notifyItemInserted(messagesList.size - 1)
                    rvLiveComments?.scrollToPosition(messagesList.size - 1)
                }
            }

            override fun onErrorReceived(errorJson: String) {

            }

            override fun onViewerCount(viewerCountJson: String) {
                runOnUiThread {
                    Log.d("LiveSocketConnection-->", viewerCountJson)
                    val jsonObject = JSONObject(viewerCountJson)
                    // A payload without "count" shows 0.
                    val count = if (jsonObject.has("count")) jsonObject.getInt("count") else 0
                    tvViewerCount!!.text = count.toString()
                }
            }

            override fun onMessageSent(messageJson: String) {

            }
        })

        // One-element arrays hold the on/off state that the click listeners read and flip; both
        // start true, so the first tap turns the track off and swaps in the "off" icon.
        val isAudioEnabled = booleanArrayOf(true)
        val isVideoEnabled = booleanArrayOf(true)
        ivSend = findViewById<AppCompatImageView>(R.id.ivSend)
        etLiveMessage = findViewById<AppCompatEditText>(R.id.etLiveMessage)
        tvViewerCount = findViewById<AppCompatTextView>(R.id.tvViewerCount)
        rvLiveComments = findViewById<RecyclerView>(R.id.rvLiveComments)
        ivMuteAudio = findViewById<AppCompatImageView>(R.id.ivMuteAudio)
        ivMuteVideo = findViewById<AppCompatImageView>(R.id.ivMuteVideo)
        ivSwitchCamera = findViewById<AppCompatImageView>(R.id.ivSwitchCamera)

        liveCommentsAdapter = LiveCommentsAdapter(messagesList, mActivity)
        val llm = LinearLayoutManager(mActivity)
        // Anchors rows to the bottom so a short comment list sits just above the input, like a
        // chat.
        llm.stackFromEnd = true
        rvLiveComments?.layoutManager = llm
        rvLiveComments?.adapter = liveCommentsAdapter
        // With no item animator, each inserted comment appears at once instead of animating in.
        rvLiveComments?.itemAnimator = null

        mRootView = findViewById<RelativeLayout>(R.id.mRootView)
        llDetails = findViewById<LinearLayoutCompat>(R.id.llDetails)

        // Viewers in play mode have no local camera or microphone to control, so those buttons are
        // hidden and get no listeners.
        if (mode.equals("play")) {
            ivMuteAudio!!.visibility = View.GONE
            ivMuteVideo!!.visibility = View.GONE
            ivSwitchCamera!!.visibility = View.GONE
        } else {
            ivSwitchCamera!!.setOnClickListener {
                webRTCClient!!.switchCamera()
            }

            ivMuteAudio!!.setOnClickListener {
                if (isAudioEnabled[0]) {
                    ivMuteAudio!!.setImageResource(R.drawable.meet_audio_off)
                    webRTCClient!!.disableAudio()
                    isAudioEnabled[0] = false
                } else {
                    ivMuteAudio!!.setImageResource(R.drawable.meet_audio_on)
                    webRTCClient!!.enableAudio()
                    isAudioEnabled[0] = true
                }
            }
            ivMuteVideo!!.setOnClickListener {
                if (isVideoEnabled[0]) {
                    ivMuteVideo!!.setImageResource(R.drawable.meet_video_off)
                    webRTCClient!!.disableVideo()
                    isVideoEnabled[0] = false
                } else {
                    ivMuteVideo!!.setImageResource(R.drawable.meet_video_on)
                    webRTCClient!!.enableVideo()
                    isVideoEnabled[0] = true
                }
            }
        }

        // Watches every layout pass to infer the soft keyboard from the visible window frame.
        val vto: ViewTreeObserver = mRootView!!.getViewTreeObserver()
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r: Rect? = Rect()
                mRootView?.getWindowVisibleDisplayFrame(r)
                // the keyboard counts as open when it covers more than 15% of the root view
                val keyboardHeight: Int = mRootView!!.getRootView().getHeight() - r!!.bottom
                // For example, a root height of 2000 with a frame bottom of 1200 gives 800, above
                // the 300 threshold, so the keyboard counts as open; a bottom of 1950 gives 50, so
                // it counts as closed.
                if (keyboardHeight > mRootView!!.getRootView().getHeight() * 0.15) {
                    // Only the transition is acted on; repeated layouts while the keyboard stays
                    // open do nothing.
                    if (!isKeyboardOpened) {
                        isKeyboardOpened = true
                        // Keeps the newest comment visible while the keyboard resizes the list.
                        rvLiveComments?.scrollToPosition(messagesList.size - 1)
                        // After one second, llDetails is hidden, shown again and invalidated,
                        // which forces it to be laid out afresh for the new window size.
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                llDetails?.visibility = View.GONE
                                llDetails?.visibility = View.VISIBLE
                                llDetails?.invalidate()
                            }
                        }, 1000)
                    }
                } else {
                    // Mirrors the open branch for the keyboard closing.
                    if (isKeyboardOpened) {
                        isKeyboardOpened = false
                        rvLiveComments?.scrollToPosition(messagesList.size - 1)
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                llDetails?.visibility = View.GONE
                                llDetails?.visibility = View.VISIBLE
                                llDetails?.invalidate()
                            }
                        }, 1000)
                    }
                }
            }
        })

        etLiveMessage?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // The send icon is dimmed to half alpha while the box is empty; this check uses
                // untrimmed text, so spaces alone brighten the icon even though the send handler
                // ignores them.
                if (!TextUtils.isEmpty(s)) {
                    ivSend?.alpha = 1.0f
                } else
                    ivSend?.alpha = 0.5f
            }

        })

        ivSend?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Whitespace-only input is dropped, and the trimmed text is used for both the
                // local row and the socket payload.
                if (!TextUtils.isEmpty(etLiveMessage?.text.toString().trim())) {
                    // The local row shows as "You" with the image passed in the launch intent, not
                    // data from the server.
                    val image = intent.getStringExtra("image")
                    val comment = LiveComment(
                        "You",
                        image,
                        etLiveMessage?.text.toString().trim(),
                        ""
                    )
                    //Sending message over the live socket
                    var json = JSONObject()
                    json.put(
                        "message",
                        etLiveMessage?.text.toString().trim()
                    )
                    // A fresh random id is attached to each sent message, alongside message_type
                    // 1.
                    json.put("muid", UUID.randomUUID().toString())
                    json.put("message_type", 1)

                    LiveSocketConnection.sendLiveMessage(json)

                    // The local copy is appended right after sending, without waiting for the
                    // socket to echo it.
                    messagesList.add(comment)
                    // Clearing the box also fires afterTextChanged, which dims the send icon
                    // again.
                    etLiveMessage?.setText("")
                    liveCommentsAdapter?.notifyItemInserted(messagesList.size - 1)
                    rvLiveComments?.scrollToPosition(messagesList.size - 1)
                }
            }
        })
    }

    fun startStreaming(v: View) {
        // Acts as a toggle: it starts the stream when idle, and otherwise asks for confirmation
        // through showExitPopup instead of stopping directly.
        if (!webRTCClient!!.isStreaming) {
            (v as Button).text = "Stop $operationName"
            webRTCClient!!.startStream()
        } else {
            showExitPopup()
        }
    }

    override fun onPlayStarted() {
        Log.w(this.javaClass.simpleName, "onPlayStarted")
        // Playback frames are fitted inside the renderer while keeping their aspect ratio.
        webRTCClient!!.switchVideoScaling(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
    }

    override fun onPublishStarted() {
        Log.w(this.javaClass.simpleName, "onPublishStarted")
    }

    override fun onPublishFinished() {
        Log.w(this.javaClass.simpleName, "onPublishFinished")
        Toast.makeText(this, "Live Stream Ended", Toast.LENGTH_LONG).show()
    }

    override fun onPlayFinished() {
        Log.w(this.javaClass.simpleName, "onPlayFinished")
        Toast.makeText(this, "Live Stream Ended", Toast.LENGTH_LONG).show()
    }

    override fun noStreamExistsToPlay() {
        Log.w(this.javaClass.simpleName, "noStreamExistsToPlay")
        Toast.makeText(this, "No stream exist to play", Toast.LENGTH_LONG).show()
        // With nothing to watch, the screen closes right after the toast.
        finish()
    }

    override fun onTrackList(tracks: Array<String>) {}
    override fun onError(description: String) {
        Toast.makeText(this, "Error: $description", Toast.LENGTH_LONG).show()
    }

    override fun onStop() {
        super.onStop()
        // Stops the stream whenever the activity leaves the foreground, not only when the user
        // exits.
        webRTCClient!!.stopStream()
    }

    override fun onSignalChannelClosed(code: WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification) {
        Toast.makeText(this, "Signal channel closed with code $code", Toast.LENGTH_LONG).show()
    }

    override fun onConnected() {}
    /**
     * Losing the media connection also closes the comment socket and ends the screen.
     */
    override fun onDisconnected() {
        Log.w(this.javaClass.simpleName, "disconnected")
        LiveSocketConnection.disconnectSocket()
        finish()
    }

    /**
     * Toggles from the client's own isVideoOn state, independent of the isVideoEnabled array and
     * the icon used by the on-screen mute button.
     */
    fun onOffVideo(view: View?) {
        if (webRTCClient!!.isVideoOn) {
            webRTCClient!!.disableVideo()
        } else {
            webRTCClient!!.enableVideo()
        }
    }

    /**
     * Toggles from the client's own isAudioOn state, independent of the isAudioEnabled array and
     * the icon used by the on-screen mute button.
     */
    fun onOffAudio(view: View?) {
        if (webRTCClient!!.isAudioOn) {
            webRTCClient!!.disableAudio()
        } else {
            webRTCClient!!.enableAudio()
        }
    }

    private fun showExitPopup() {
        // The dialog is not cancelable, so tapping outside or pressing back leaves it up; only its
        // two buttons close it.
        val dialog: AlertDialog? = AlertDialog.Builder(this)
            .setMessage("Are you sure you want to end stream?")
            .setPositiveButton(
                "End Stream"
            ) { di, _ ->
                di.dismiss()
                // Ending closes the comment socket and the stream before the button is reset and
                // the activity finishes.
                LiveSocketConnection.disconnectSocket()
                webRTCClient!!.stopStream()
                val startStreamingButton = findViewById<AppCompatButton>(R.id.stop_streaming_button)
                startStreamingButton.text = "Start $operationName"
                finish()
            }.setNegativeButton(
                "Cancel"
            ) { di, _ -> di.dismiss() }
            .setCancelable(false)
            .create()
        // Button colors are applied on show because getButton returns the buttons only once the
        // dialog has been shown.
        dialog!!.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(Color.parseColor("#000000"))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(Color.parseColor("#FF0000"))
        }
        dialog.show()
    }

    /**
     * Filled in onCreate before the audio mode changes, and 0 until then.
     */
    private var savedAudioMode = 0
    /**
     * Back does not call super, so leaving always goes through the confirmation dialog.
     */
    override fun onBackPressed() {
        showExitPopup()
    }

    override fun onDestroy() {
        // Restores the mode saved in onCreate and gives up audio focus before teardown.
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.mode = savedAudioMode
        audioManager.abandonAudioFocus(null)
        // However the screen ends, its comment socket closes with it.
        LiveSocketConnection.disconnectSocket()
        super.onDestroy()
    }
}
