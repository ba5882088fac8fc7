package com.belrolin.mvp.videoCall

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belrolin.mvp.Harness
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity
import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.service.ConferenceCallService
import com.belrolin.mvp.service.FuguOnClearFromRecentService
import com.belrolin.mvp.service.NotificationSockets
import com.belrolin.mvp.service.OngoingCallService
import com.belrolin.mvp.socket.SocketConnection
import com.belrolin.mvp.service.VideoCallService
import com.google.gson.Gson
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.Collections

/** Issue 9: one-to-one calls over the chat socket, call pushes and the call services. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallTest : Harness() {
    private val bobSignals = Collections.synchronizedList(ArrayList<JSONObject>())
    private lateinit var bob: Socket

    @Before
    fun callSetup() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        bob = connectAs("tok-bob-77c2", "ws-acme-2")
        bob.on("video_call") { bobSignals.add(JSONObject(it[0].toString())) }
    }

    /** A fresh call service for each call screen (Robolectric never destroys a stopped one). */
    private fun newService() = shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VideoCallService::class.java),
        Robolectric.setupService(VideoCallService::class.java).onBind(null))

    /** Alice taps a call button in her chat with Bob; returns the call screen once Bob has the offer. */
    private fun placeCall(button: Int): FuguCallActivity {
        val chat = FuguConversation().apply { channelId = 101L; label = "Bob Baker"; chat_type = 2 }
        val chatActivity = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("conversation", Gson().toJson(chat))).setup().get()
        chatActivity.findViewById<android.view.View>(button).performClick()
        newService()
        val call = Robolectric.buildActivity(FuguCallActivity::class.java, shadowOf(chatActivity).nextStartedActivity).setup().get()
        waitFor("offer") { signal("VIDEO_OFFER") != null }
        return call
    }

    private fun signal(type: String) = synchronized(bobSignals) { bobSignals.lastOrNull { it.optString("video_call_type") == type } }

    private fun bobSends(type: String, offer: JSONObject, extra: JSONObject.() -> Unit = {}) {
        bob.emit("message", JSONObject().put("message_type", 13).put("video_call_type", type).put("channel_id", 101)
            .put("muid", offer.getString("muid")).put("call_type", offer.getString("call_type")).apply(extra))
    }

    private fun answer(offer: JSONObject) = bobSends("VIDEO_ANSWER", offer) { put("sdp", offer.getString("sdp")) }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun played(player: android.media.MediaPlayer?, raw: Int) =
        shadowOf(player).dataSource == DataSource.toDataSource(app, android.net.Uri.parse("android.resource://${app.packageName}/$raw")) && shadowOf(player).state == ShadowMediaPlayer.State.STARTED

    @Test
    fun placeAudioCallShowsTimerWithOneBuzzAndClosesWhenBobHangsUp() {
        val call = placeCall(R.id.ivAudioCall)
        assertTrue(call.mBounded)
        assertEquals("Calling...", call.tvCallTimer!!.text.toString())
        answer(signal("VIDEO_OFFER")!!)
        waitFor("timer") { call.tvCallTimer!!.text.toString() == "0:00" }
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertTrue(vibrator.isVibrating)
        idle(100)
        assertFalse("one short buzz", vibrator.isVibrating)
        idle(2000)
        assertEquals("0:02", call.tvCallTimer!!.text.toString())
        screenshot(call, "call_audio")
        bobSends("CALL_HUNG_UP", signal("VIDEO_OFFER")!!)
        waitFor("peer closed") { call.videoCallService?.peerConnection == null }
        idle(1500)
        assertTrue(call.isFinishing)
    }

    @Test
    fun setupErrorOrMissingPermissionShowsDialogAndCloses() {
        val call = placeCall(R.id.ivVideoCall)
        bobSends("VIDEO_ANSWER", signal("VIDEO_OFFER")!!) { put("sdp", "garbage") }
        waitFor("error dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().startsWith("The call couldn't be set up"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertTrue(call.isFinishing)

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val denied = placeCallWithoutOffer()
        waitFor("permission dialog") { ShadowDialog.getLatestDialog() !== dialog }
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertTrue(denied.isFinishing)
    }

    private fun placeCallWithoutOffer(): FuguCallActivity {
        val chat = FuguConversation().apply { channelId = 101L; label = "Bob Baker"; chat_type = 2 }
        return Robolectric.buildActivity(FuguCallActivity::class.java, Intent(app, FuguCallActivity::class.java)
            .putExtra("conversation", Gson().toJson(chat)).putExtra("call_type", "VIDEO")).setup().get()
    }

    @Test
    fun hangUpStopsMediaClosesConnectionAndPlaysToneOnce() {
        val call = placeCall(R.id.ivVideoCall)
        answer(signal("VIDEO_OFFER")!!)
        val service = call.videoCallService!!
        waitFor("connected") { service.remoteVideoTrack?.sinks?.contains(call.remoteSurfaceView) == true }
        val peer = service.peerConnection!!
        call.findViewById<android.view.View>(R.id.ivSwitchCamera).performClick()
        idle(0)
        assertFalse(call.isFrontFacingCamera)
        assertFalse(call.localSurfaceView!!.mirror)
        call.findViewById<android.view.View>(R.id.ivHangup).performClick()
        assertEquals(org.webrtc.PeerConnection.IceConnectionState.CLOSED, peer.iceConnectionState())
        assertTrue(call.localVideoTrack!!.sinks.isEmpty())
        waitFor("Bob told") { signal("CALL_HUNG_UP") != null }
        idle(300)
        val tone = call.mediaPlayer
        assertTrue("disconnect tone", played(tone, R.raw.disconnet_call))
        assertFalse("played once", tone!!.isLooping)
        idle(1200)
        assertTrue(call.isFinishing)
    }

    @Test
    fun busyOrRejectedSaysSoPlaysBusyToneAndClosesAfter3s() {
        for ((type, text) in listOf("USER_BUSY" to WebRTCCallConstants.USER_BUSY, "CALL_REJECTED" to WebRTCCallConstants.CALL_DECLINED)) {
            bobSignals.clear()
            val call = placeCall(R.id.ivAudioCall)
            bobSends(type, signal("VIDEO_OFFER")!!)
            waitFor(type) { call.tvCallTimer!!.text.toString() == text }
            assertTrue(played(call.mediaPlayer, R.raw.busy_tone))
            idle(2900)
            assertFalse(call.isFinishing)
            idle(100)
            assertTrue(call.isFinishing)
        }
    }

    private fun socketUp(owner: Class<*>) = (owner.getDeclaredField("socket").apply { isAccessible = true }.get(null) as Socket?)?.connected() == true
    private fun notificationSocketUp() = socketUp(NotificationSockets::class.java)

    @Test
    fun declineIncomingCallWithQuickReplyOpensChatWithText() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("push socket") { notificationSocketUp() }
        bob.emit("message", JSONObject().put("message_type", 13).put("video_call_type", "VIDEO_OFFER").put("channel_id", 101)
            .put("muid", "call-bob-1").put("call_type", "VIDEO").put("sdp", "v=0\r\nm=audio 9\r\n"))
        var incoming: Intent? = null
        waitFor("incoming call screen") {
            incoming = incoming ?: shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == FuguCallActivity::class.java.name }
            incoming != null
        }
        newService()
        val call = Robolectric.buildActivity(FuguCallActivity::class.java, incoming).setup().get()
        idle(0)
        assertEquals("Incoming video call", call.tvCallTimer!!.text.toString())
        call.findViewById<android.view.View>(R.id.ivReplyMessage).performClick()
        idle(0)
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.option_two).performClick()
        waitFor("Bob told") { signal("CALL_REJECTED")?.optString("muid") == "call-bob-1" }
        assertTrue(call.isFinishing)
        val chatIntent = shadowOf(call).nextStartedActivity
        val chat = Robolectric.buildActivity(ChatActivity::class.java, chatIntent).setup().get()
        assertEquals(101L, chat.channelId)
        waitFor("reply in composer") { chat.etMessage.text.toString() == "I'll call you right back." }
    }

    @Test
    fun rejectConferenceFromNotificationStopsServicesAndTellsServer() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("chat socket") { socketUp(SocketConnection::class.java) }
        val service = Robolectric.buildService(ConferenceCallService::class.java, Intent(app, ConferenceCallService::class.java)
            .putExtra("full_name", "Bob Baker").putExtra("channel_id", 101L).putExtra("muid", "conf-1")
            .putExtra("app_secret_key", "sk-acme-3b9d").putExtra("device_payload", "{}")).create().startCommand(0, 1).get()
        assertTrue(OngoingCallService.NotificationServiceState.conferenceServiceRunning)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Bob Baker is inviting you to a call", shadowOf(notification).contentText.toString())
        notification.actions[0].actionIntent.send()
        idle(0)
        val stopped = listOf(shadowOf(app).nextStoppedService, shadowOf(app).nextStoppedService).map { it.component!!.className }
        assertEquals(listOf(OngoingCallService::class.java.name, ConferenceCallService::class.java.name), stopped)
        assertFalse(OngoingCallService.NotificationServiceState.conferenceServiceRunning)
        waitFor("rejection relayed") { signal("REJECT_CONFERENCE") != null }
        val sent = signal("REJECT_CONFERENCE")!!
        assertEquals("conf-1", sent.getString("muid"))
        assertTrue(sent.getBoolean("is_silent"))
    }

    @Test
    fun hangUpPushReachesCallScreenAndStopsCallService() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("push socket") { notificationSocketUp() }
        val call = placeCall(R.id.ivAudioCall)
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, VideoCallService::class.java) }))
        while (shadowOf(app).nextStoppedService != null) Unit
        bobSends("CALL_HUNG_UP", signal("VIDEO_OFFER")!!) { put("hungup_type", "DEFAULT") }
        // The push stops both services from its own thread, before the screen's looper runs
        val end = System.currentTimeMillis() + 10000
        val stopped = ArrayList<String?>()
        while (stopped.size < 2 && System.currentTimeMillis() < end) shadowOf(app).nextStoppedService?.let { stopped.add(it.component?.className) } ?: Thread.sleep(20)
        assertEquals(listOf(OngoingCallService::class.java.name, VideoCallService::class.java.name), stopped)
        idle(0)
        idle(1500)
        assertTrue(call.isFinishing)
    }

    @Test
    fun keepAliveServiceShowsNotificationAndStopsWhenSwipedFromRecents() {
        val controller = Robolectric.buildService(FuguOnClearFromRecentService::class.java).create().startCommand(0, 1)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("Conference", shadowOf(shadowOf(manager).getNotification(1122)).contentTitle.toString())
        controller.get().onTaskRemoved(Intent())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
