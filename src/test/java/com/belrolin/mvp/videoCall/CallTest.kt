/*
 * Drives Alice's app in Robolectric against a second socket client, bob, who connects with his own
 * token and workspace. Every "video_call" event bob receives is parsed into bobSignals, and the
 * tests read it back with signal(type). Bob replies by emitting "message" events of message_type
 * 13 that carry the offer's muid and call_type. Each call screen is built from the intent the app
 * started. placeCall and the incoming-call tests first register a fresh VideoCallService with
 * newService, so that screen binds to a new instance.
 */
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
import com.belrolin.mvp.data.db.ChatDatabase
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

/** One-to-one calls over the chat socket, group conferences, call pushes and the call services. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallTest : Harness() {
    /**
     * Socket callbacks add to this list on the client's thread while the test thread reads it.
     * That is why it is a synchronized list, and why signal() also locks it while iterating.
     */
    private val bobSignals = Collections.synchronizedList(ArrayList<JSONObject>())
    private lateinit var bob: Socket

    @Before
    fun callSetup() {
        // Gives every data source a 1000 ms duration with no preparation delay, so the app's ring,
        // busy and disconnect tones can be prepared and started under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Granted up front so calls go straight to setup. The permission test later denies CAMERA
        // to reach the dialog path.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        bob = connectAs("tok-bob-77c2", "ws-acme-2")
        // The payload arrives as the event's first argument and is reparsed into a JSONObject.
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
        // The click makes the chat start the call screen. Its intent is popped from the chat's
        // shadow two lines below.
        chatActivity.findViewById<android.view.View>(button).performClick()
        // Registered before the call screen is built, so that screen's bind gets this service.
        newService()
        val call = Robolectric.buildActivity(FuguCallActivity::class.java, shadowOf(chatActivity).nextStartedActivity).setup().get()
        // Returns only once Bob holds the offer, so callers can use signal("VIDEO_OFFER")!!
        // safely.
        waitFor("offer") { signal("VIDEO_OFFER") != null }
        return call
    }

    /**
     * Gives the most recent signal of that type, or null if Bob has received none.
     */
    private fun signal(type: String) = synchronized(bobSignals) { bobSignals.lastOrNull { it.optString("video_call_type") == type } }

    private fun bobSends(type: String, offer: JSONObject, extra: JSONObject.() -> Unit = {}) {
        // The defaults are put first and extra is applied afterwards, so a caller can add fields
        // or overwrite one. For example, putting sdp "garbage" replaces what a normal answer
        // carries.
        bob.emit("message", JSONObject().put("message_type", 13).put("video_call_type", type).put("channel_id", 101)
            .put("muid", offer.getString("muid")).put("call_type", offer.getString("call_type")).apply(extra))
    }

    /**
     * Echoes the offer's own SDP back as the answer.
     */
    private fun answer(offer: JSONObject) = bobSends("VIDEO_ANSWER", offer) { put("sdp", offer.getString("sdp")) }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due within that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * True only when the player's source is the raw resource URI built from the package name and
     * the player is in STARTED state.
     */
    private fun played(player: android.media.MediaPlayer?, raw: Int) =
        shadowOf(player).dataSource == DataSource.toDataSource(app, android.net.Uri.parse("android.resource://${app.packageName}/$raw")) && shadowOf(player).state == ShadowMediaPlayer.State.STARTED

    @Test
    fun placeAudioCallShowsTimerWithOneBuzzAndClosesWhenBobHangsUp() {
        val call = placeCall(R.id.ivAudioCall)
        assertTrue(call.mBounded)
        assertEquals("Calling...", call.tvCallTimer!!.text.toString())
        answer(signal("VIDEO_OFFER")!!)
        // After the answer the label changes from "Calling..." to a running timer starting at
        // 0:00.
        waitFor("timer") { call.tvCallTimer!!.text.toString() == "0:00" }
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertTrue(vibrator.isVibrating)
        // Within 100 ms of connecting the vibration has already stopped, which pins it to a single
        // short buzz.
        idle(100)
        assertFalse("one short buzz", vibrator.isVibrating)
        // Two more seconds on the looper clock move the timer from 0:00 to 0:02.
        idle(2000)
        assertEquals("0:02", call.tvCallTimer!!.text.toString())
        screenshot(call, "call_audio")
        bobSends("CALL_HUNG_UP", signal("VIDEO_OFFER")!!)
        // Once Bob hangs up, the service drops its peer connection. The screen then closes within
        // another 1500 ms.
        waitFor("peer closed") { call.videoCallService?.peerConnection == null }
        idle(1500)
        assertTrue(call.isFinishing)
    }

    @Test
    fun setupErrorOrMissingPermissionShowsDialogAndCloses() {
        val call = placeCall(R.id.ivVideoCall)
        // A malformed SDP makes the answer fail to apply, which brings up the setup error dialog.
        bobSends("VIDEO_ANSWER", signal("VIDEO_OFFER")!!) { put("sdp", "garbage") }
        waitFor("error dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().startsWith("The call couldn't be set up"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertTrue(call.isFinishing)

        // With the camera denied, a video call screen built without any offer must show a second
        // dialog. The check compares identity against the first dialog, so it only passes on a new
        // one.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val denied = placeCallWithoutOffer()
        waitFor("permission dialog") { ShadowDialog.getLatestDialog() !== dialog }
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertTrue(denied.isFinishing)
    }

    /**
     * Built straight from an intent carrying the conversation and call_type VIDEO. It skips the
     * chat screen and newService.
     */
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
        // The call counts as connected once the remote video track renders into the remote
        // surface.
        waitFor("connected") { service.remoteVideoTrack?.sinks?.contains(call.remoteSurfaceView) == true }
        val peer = service.peerConnection!!
        // Switching to the back camera also turns off mirroring of the local preview.
        call.findViewById<android.view.View>(R.id.ivSwitchCamera).performClick()
        idle(0)
        assertFalse(call.isFrontFacingCamera)
        assertFalse(call.localSurfaceView!!.mirror)
        call.findViewById<android.view.View>(R.id.ivHangup).performClick()
        // Checked before any looper idle, so hang-up must close ICE and detach the local sinks
        // synchronously.
        assertEquals(org.webrtc.PeerConnection.IceConnectionState.CLOSED, peer.iceConnectionState())
        assertTrue(call.localVideoTrack!!.sinks.isEmpty())
        waitFor("Bob told") { signal("CALL_HUNG_UP") != null }
        // The disconnect tone is playing 300 ms after hang-up, does not loop, and the screen
        // closes 1200 ms later.
        idle(300)
        val tone = call.mediaPlayer
        assertTrue("disconnect tone", played(tone, R.raw.disconnet_call))
        assertFalse("played once", tone!!.isLooping)
        idle(1200)
        assertTrue(call.isFinishing)
    }

    @Test
    fun busyOrRejectedSaysSoPlaysBusyToneAndClosesAfter3s() {
        // Both outcomes run in one test. The signals are cleared each round so that
        // signal("VIDEO_OFFER") finds that round's offer.
        for ((type, text) in listOf("USER_BUSY" to WebRTCCallConstants.USER_BUSY, "CALL_REJECTED" to WebRTCCallConstants.CALL_DECLINED)) {
            bobSignals.clear()
            val call = placeCall(R.id.ivAudioCall)
            bobSends(type, signal("VIDEO_OFFER")!!)
            waitFor(type) { call.tvCallTimer!!.text.toString() == text }
            assertTrue(played(call.mediaPlayer, R.raw.busy_tone))
            // Not finished at 2900 ms but finished at 3000 ms, which fixes the close delay at
            // three seconds to within 100 ms.
            idle(2900)
            assertFalse(call.isFinishing)
            idle(100)
            assertTrue(call.isFinishing)
        }
    }

    @Test
    fun declineIncomingCallWithQuickReplySendsItInTheChat() {
        val sent = Collections.synchronizedList(ArrayList<String>())
        // Bob also collects the text of every chat message sent to him, to catch the quick reply.
        bob.on("message") { sent.add(JSONObject(it[0].toString()).optString("message")) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitForAppSocket(NotificationSockets::class.java)
        // Bob's incoming offer carries a minimal audio-only SDP.
        bob.emit("message", JSONObject().put("message_type", 13).put("video_call_type", "VIDEO_OFFER").put("channel_id", 101)
            .put("muid", "call-bob-1").put("call_type", "VIDEO").put("sdp", "v=0\r\nm=audio 9\r\n"))
        var incoming: Intent? = null
        waitFor("incoming call screen") {
            // nextStartedActivity pops each intent in turn, so other activities started meanwhile
            // are skipped. The elvis operator keeps the first call screen intent once it is found.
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
        // The rejection must carry the muid of Bob's offer so his side can match it.
        waitFor("Bob told") { signal("CALL_REJECTED")?.optString("muid") == "call-bob-1" }
        assertTrue(call.isFinishing)
        val chatIntent = shadowOf(call).nextStartedActivity
        val chat = Robolectric.buildActivity(ChatActivity::class.java, chatIntent).setup().get()
        assertEquals(101L, chat.channelId)
        // Idling inside the condition lets the chat screen's main looper send the reply while
        // waiting.
        waitFor("reply sent to Bob") { idle(100); "I'll call you right back." in sent }
        // The reply goes out without being left in the compose box.
        assertEquals("", chat.etMessage.text.toString())
    }

    @Test
    fun hangUpPushReachesCallScreenAndStopsCallService() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitForAppSocket(NotificationSockets::class.java)
        val call = placeCall(R.id.ivAudioCall)
        // Makes ActivityManager report VideoCallService as running, so code that checks running
        // services finds it.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, VideoCallService::class.java) }))
        // Drains stop requests recorded earlier, so only those caused by the push are counted.
        while (shadowOf(app).nextStoppedService != null) Unit
        bobSends("CALL_HUNG_UP", signal("VIDEO_OFFER")!!) { put("hungup_type", "DEFAULT") }
        // The push stops both services from its own thread, before the screen's looper runs
        val end = System.currentTimeMillis() + 10000
        val stopped = ArrayList<String?>()
        // Polls from the test thread without idling the looper, sleeping 20 ms between empty
        // polls, for up to 10 s. The expected order is OngoingCallService, then VideoCallService.
        while (stopped.size < 2 && System.currentTimeMillis() < end) shadowOf(app).nextStoppedService?.let { stopped.add(it.component?.className) } ?: Thread.sleep(20)
        assertEquals(listOf(OngoingCallService::class.java.name, VideoCallService::class.java.name), stopped)
        idle(0)
        idle(1500)
        assertTrue(call.isFinishing)
    }

    @Test
    fun returnCallFromChatShowsTheRunningCallOnOneScreen() {
        val call = placeCall(R.id.ivAudioCall)
        answer(signal("VIDEO_OFFER")!!)
        waitFor("timer") { call.tvCallTimer!!.text.toString() == "0:00" }
        idle(2000)
        // With OngoingCallService reported as running, the reopened chat shows the return-call
        // bar.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, OngoingCallService::class.java) }))
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("conversation",
            Gson().toJson(FuguConversation().apply { channelId = 101L; label = "Bob Baker"; chat_type = 2 }))).setup().get()
        assertEquals(android.view.View.VISIBLE, chat.tvReturnCall.visibility)
        screenshot(chat, "chat_return_call")
        chat.tvReturnCall.performClick()
        val back = Robolectric.buildActivity(FuguCallActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        // The reopened screen continues the elapsed time of the call already running instead of
        // restarting at 0:00.
        waitFor("running call shown") { back.tvCallTimer!!.text.toString() == "0:03" }
        // Returning to the call leaves only one screen, because the earlier one is finished.
        assertTrue("one call screen", call.isFinishing)
        assertEquals("Bob Baker", back.findViewById<TextView>(R.id.tvCallerName).text.toString())
        idle(1000)
        assertEquals("0:04", back.tvCallTimer!!.text.toString())
        screenshot(back, "call_return")
        bobSends("CALL_HUNG_UP", signal("VIDEO_OFFER")!!)
        waitFor("peer closed") { back.videoCallService?.peerConnection == null }
        idle(1500)
        assertTrue(back.isFinishing)
    }

    @Test
    fun unansweredIncomingCallPostsMissedCallNotificationThatHomeClears() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitForAppSocket(NotificationSockets::class.java)
        // Only muid and call_type are needed, since bobSends copies just those two fields from the
        // offer.
        val offer = JSONObject().put("muid", "call-bob-2").put("call_type", "AUDIO")
        bobSends("VIDEO_OFFER", offer) { put("sdp", "v=0\r\nm=audio 9\r\n") }
        var incoming: Intent? = null
        // Unlike the decline test, this takes whichever activity is started first.
        waitFor("incoming call screen") { shadowOf(app).nextStartedActivity?.also { incoming = it } != null }
        newService()
        val call = Robolectric.buildActivity(FuguCallActivity::class.java, incoming).setup().get()
        idle(0)
        bobSends("CALL_HUNG_UP", offer)
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The missed call is posted with tag "CALL" and id 1.
        waitFor("missed call") { manager.getNotification("CALL", 1) != null }
        assertEquals("Missed audio call", shadowOf(manager.getNotification("CALL", 1)).contentTitle.toString())
        // The database keeps the posted notification id under the same key, and opening home later
        // removes both.
        assertEquals(arrayListOf(1), ChatDatabase.getCallNotificationsMap()[1])
        idle(1500)
        assertTrue(call.isFinishing)
        // Opening home again clears the missed call notification along with its database entry.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("notification cleared") { manager.getNotification("CALL", 1) == null }
        assertFalse(ChatDatabase.getCallNotificationsMap().containsKey(1))
    }

    /** Alice's group chat (conferencing on, her role may create meets), its messages loaded. */
    private fun groupChat() = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("conversation",
        Gson().toJson(FuguConversation().apply { channelId = 102L; label = "Project Apollo"; chat_type = 3 }))).setup().get()
        .also { chat -> waitFor("video call button") { chat.ivVideoCall.visibility == android.view.View.VISIBLE } }

    @Test
    fun groupVideoCallStartsConferenceInvitesMembersAndKeepsAliveUntilSwiped() {
        groupChat().ivVideoCall.performClick()
        waitFor("Bob invited") { signal("START_CONFERENCE") != null }
        // The invite link Bob receives is the same URI that Alice's side opens as the conference
        // activity's data.
        val link = signal("START_CONFERENCE")!!.getString("invite_link")
        assertEquals(102L, signal("START_CONFERENCE")!!.getLong("channel_id"))
        assertEquals(link, shadowOf(app).nextStartedActivity.dataString)
        val started = shadowOf(app).nextStartedService
        assertEquals(FuguOnClearFromRecentService::class.java.name, started.component!!.className)
        // Started with flags 0 and start id 1, as a start intent delivered by the system would be.
        val keepAlive = Robolectric.buildService(FuguOnClearFromRecentService::class.java, started).create().startCommand(0, 1).get()
        // Swiping the task away makes the keep-alive service stop itself.
        keepAlive.onTaskRemoved(Intent())
        assertTrue(shadowOf(keepAlive).isStoppedBySelf)
    }

    @Test
    fun conferenceInviteRingsDeclineTellsCallerAndTapJoins() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitForAppSocket(NotificationSockets::class.java)
        waitForAppSocket(SocketConnection::class.java)
        // Two invites with different muids, each linking to the test server's conference path,
        // produce two separate rings.
        for (muid in listOf("conf-1", "conf-2")) bob.emit("message", JSONObject().put("message_type", 13).put("video_call_type", "START_CONFERENCE")
            .put("channel_id", 102).put("muid", muid).put("invite_link", "${server.url()}conference/$muid").put("device_payload", "{}"))
        val rings = ArrayList<Intent>()
        // Collects ConferenceCallService start intents until two have arrived. Any other started
        // service is popped and dropped.
        waitFor("rings") { shadowOf(app).nextStartedService?.takeIf { it.component!!.className == ConferenceCallService::class.java.name }?.let { rings.add(it) }; rings.size == 2 }
        val first = Robolectric.buildService(ConferenceCallService::class.java, rings[0]).create().startCommand(0, 1).get()
        val notification = shadowOf(first).lastForegroundNotification
        assertEquals("Bob Baker is inviting you to a call", shadowOf(notification).contentText.toString())
        // The notification's first action is the decline. Sending it must relay REJECT_CONFERENCE
        // with the first invite's muid.
        notification.actions[0].actionIntent.send()
        idle(0)
        waitFor("rejection relayed") { signal("REJECT_CONFERENCE") != null }
        assertEquals("conf-1", signal("REJECT_CONFERENCE")!!.getString("muid"))
        // Drains services started by the decline, so the final check sees only those started by
        // the tap.
        while (shadowOf(app).nextStartedService != null) Unit
        val second = Robolectric.buildService(ConferenceCallService::class.java, rings[1]).create().startCommand(0, 1).get()
        val tap = shadowOf(second).lastForegroundNotification.contentIntent
        assertTrue(shadowOf(tap).isActivityIntent) // from Android 12 on, a tap's service may not start the conference's activity
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(tap).savedIntent).setup()
        assertEquals("${server.url()}conference/conf-2", shadowOf(app).nextStartedActivity.dataString)
        // Opening the tapped invite also starts the keep-alive service. generateSequence stops at
        // the first null, so every pending start is checked.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component!!.className == FuguOnClearFromRecentService::class.java.name })
    }
}
