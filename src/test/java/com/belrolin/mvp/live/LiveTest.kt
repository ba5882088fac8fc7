/*
 * Robolectric tests of live streaming against the stub server: going live from home or a chat
 * through StartLiveVideoBottomSheetFragment, joining a stream Bob already publishes, and the
 * controls, comments and viewer count of FuguLiveActivity. bobJoins calls the server's joinStream
 * endpoint over plain HTTP as Bob. A PUBLISH join puts a stream on chat 101 before Alice acts, and
 * a PLAY token lets a second socket act as a viewer. Tests grant streamPermissions up front,
 * except the first, which goes through the permission request. closeLive shuts Bob's socket and
 * LiveSocketConnection after every test so no socket outlives its test.
 */
package com.belrolin.mvp.live

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.Harness
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity
import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.fragment.StartLiveVideoBottomSheetFragment
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.socket.SocketConnection
import com.google.gson.Gson
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.net.HttpURLConnection
import java.net.URL

/** Going live, joining a stream, and the live screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveTest : Harness() {
    /**
     * Granted as a set, so the sheet and live screen find every permission they ask for already
     * held.
     */
    private val streamPermissions = arrayOf("android.permission.MODIFY_AUDIO_SETTINGS", Manifest.permission.CAMERA,
        "android.permission.INTERNET", Manifest.permission.RECORD_AUDIO)
    /**
     * Kept in a field so closeLive can close it even when the test fails partway.
     */
    private var bobLive: Socket? = null

    @After
    fun closeLive() {
        bobLive?.close()
        LiveSocketConnection.disconnectSocket()
    }

    /** Bob asks the server to publish or play in his chat with Alice; returns the live token. */
    private fun bobJoins(type: String): String {
        // trimEnd avoids a double slash when the server url ends in one; channel 101 is the chat
        // between Alice and Bob.
        val c = URL(server.url().trimEnd('/') + "/live/joinStream?channel_id=101&stream_type=$type").openConnection() as HttpURLConnection
        c.setRequestProperty("access_token", "tok-bob-77c2")
        c.setRequestProperty("app_secret_key", "sk-acme-3b9d")
        // The whole body is read and data.token returned; a missing field throws JSONException and
        // fails the test.
        return JSONObject(c.inputStream.reader().readText()).getJSONObject("data").getString("token")
    }

    /**
     * The conversation is passed as Gson JSON under the "conversation" extra, naming channel 101
     * and labelled Bob Baker.
     */
    private fun chat() = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
        .putExtra("conversation", Gson().toJson(FuguConversation().apply { channelId = 101L; label = "Bob Baker"; chat_type = 2 })))
        .setup().get()

    /** Opens the go-live sheet on [host] and taps Go Live; returns the live screen's intent. */
    private fun goLive(host: FragmentActivity, open: () -> Unit): Intent {
        open()
        // The sheet counts as open only once its fragment has a view, since its button is looked
        // up there.
        waitFor("sheet") { host.supportFragmentManager.findFragmentByTag("StartLiveVideoBottomSheetFragment")?.view != null }
        host.supportFragmentManager.findFragmentByTag("StartLiveVideoBottomSheetFragment")!!.view!!.findViewById<View>(R.id.btnGoLive).performClick()
        var started: Intent? = null
        // The elvis keeps the first intent found, because nextStartedActivity consumes it and a
        // later poll would return null.
        waitFor("live screen") { started = started ?: shadowOf(host).nextStartedActivity; started != null }
        return started!!
    }

    @Test
    fun goLiveFromHomeAsksMissingPermissionsThenOpensPublishScreen() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<View>(R.id.tvLive).performClick()
        waitFor("sheet") { home.supportFragmentManager.findFragmentByTag("StartLiveVideoBottomSheetFragment")?.view != null }
        val sheet = home.supportFragmentManager.findFragmentByTag("StartLiveVideoBottomSheetFragment")!!
        assertEquals("Alice Archer", sheet.view!!.findViewById<TextView>(R.id.tvName).text.toString())
        sheet.view!!.findViewById<View>(R.id.btnGoLive).performClick()
        // With no permissions granted, Go Live asks for them instead of starting the stream.
        val asked = shadowOf(home).lastRequestedPermission
        assertEquals(StartLiveVideoBottomSheetFragment.PUBLISH_STREAM_PERMISSION_REQUEST, asked.requestCode)
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))
        shadowOf(app).grantPermissions(*streamPermissions)
        // The result is delivered by hand; an all-zero array means every permission is
        // PERMISSION_GRANTED, which is 0.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        var live: Intent? = null
        // takeIf skips any other started activity, which is consumed and dropped, until the live
        // screen's intent appears.
        waitFor("live screen") { live = live ?: shadowOf(home).nextStartedActivity?.takeIf { it.component?.className == FuguLiveActivity::class.java.name }; live != null }
        assertEquals("publish", live!!.getStringExtra("MODE"))
        assertTrue(live!!.getStringExtra("STREAM_ID")!!.startsWith("stream-"))
        assertEquals("Alice Archer", live!!.getStringExtra("name"))
        // The sheet is removed after starting the stream.
        waitFor("sheet closed") { home.supportFragmentManager.findFragmentByTag("StartLiveVideoBottomSheetFragment") == null }
    }

    @Test
    fun joinStreamFromChatOpensPlayMode() {
        // Bob publishes first, so Alice's later join opens the screen in play mode.
        bobJoins("PUBLISH")
        shadowOf(app).grantPermissions(*streamPermissions)
        val chat = chat()
        chat.findViewById<View>(R.id.ivMore).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(3))
        var intent: Intent? = null
        waitFor("live screen") { intent = intent ?: shadowOf(chat).nextStartedActivity; intent != null }
        assertEquals("play", intent!!.getStringExtra("MODE"))
        // The controller is kept so the lifecycle can be driven down to destroy below.
        val screen = Robolectric.buildActivity(FuguLiveActivity::class.java, intent).setup()
        val live = screen.get()
        // A viewer has no audio to mute, so the button is hidden.
        assertEquals(View.GONE, live.findViewById<View>(R.id.ivMuteAudio).visibility)
        assertEquals("Stop Playing", live.findViewById<Button>(R.id.stop_streaming_button).text.toString())
        // Ended by the system rather than the exit dialog, the screen still closes its comment socket.
        val socket = LiveSocketConnection::class.java.getDeclaredField("socket").apply { isAccessible = true }
        // The private static field is read with a null receiver; setup opened the comment socket.
        assertTrue(socket.get(null) != null)
        screen.pause().stop().destroy()
        assertEquals(null, socket.get(null))
    }

    @Test
    fun liveScreenStreamsTogglesAndShowsOthersCommentsAndViewers() {
        shadowOf(app).grantPermissions(*streamPermissions)
        val chat = chat()
        // The chat's more menu starts the same go-live sheet that home uses.
        val intent = goLive(chat) {
            chat.findViewById<View>(R.id.ivMore).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(2))
        }
        val live = Robolectric.buildActivity(FuguLiveActivity::class.java, intent).setup().get()
        assertEquals("Stop Streaming", live.findViewById<Button>(R.id.stop_streaming_button).text.toString())
        val camera = live.findViewById<org.webrtc.SurfaceViewRenderer>(R.id.camera_view_renderer)
        live.findViewById<View>(R.id.ivSwitchCamera).performClick()
        assertTrue(camera.mirror)
        val mute = live.findViewById<android.widget.ImageView>(R.id.ivMuteAudio)
        mute.performClick()
        // createdFromResId shows which drawable the toggle set; a second tap restores the first.
        assertEquals(R.drawable.meet_audio_off, shadowOf(mute.drawable).createdFromResId)
        mute.performClick()
        assertEquals(R.drawable.meet_audio_on, shadowOf(mute.drawable).createdFromResId)

        // Bob connects as a viewer with a PLAY token, which is what raises the viewer count.
        val bob = IO.socket(server.url(), SocketConnection.options("live_token=" + bobJoins("PLAY")))
        bobLive = bob
        bob.connect()
        waitFor("viewer count") { live.tvViewerCount!!.text.toString() == "1" }
        waitFor("Bob connected") { bob.connected() }
        live.etLiveMessage!!.setText("Half-typed")
        bob.emit("live_message", JSONObject().put("message", "Hello from Bob").put("muid", "lm-1").put("message_type", 1))
        val list = live.findViewById<RecyclerView>(R.id.rvLiveComments)
        // The new row is laid out in a frame, so the clock is advanced
        waitFor("comment row") { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Bob Baker", row.findViewById<TextView>(R.id.tvPersonName).text.toString())
        assertEquals("Hello from Bob", row.findViewById<TextView>(R.id.tvComment).text.toString())
        // An incoming comment must not overwrite what Alice is typing.
        assertEquals("the user's draft stays", "Half-typed", live.etLiveMessage!!.text.toString())
        // The initial-letter icon shows only when the sender has no picture.
        assertEquals(live.messagesList[0].picture.isEmpty(), row.findViewById<View>(R.id.tvPersonIcon).visibility == View.VISIBLE)
        screenshot(live, "live_publish")

        var ended = false
        // Listening starts before stopping, so the end-of-stream event cannot be missed.
        bob.on("live_error") { ended = true }
        live.findViewById<View>(R.id.stop_streaming_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Stopping needs confirmation; the positive button ends the stream and finishes the
        // screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("screen closes") { live.isFinishing }
        // Ending the stream reaches the viewer as a live_error event.
        waitFor("stream ended for viewers") { ended }
    }
}
