/*
 * Robolectric tests that push content shared from another app through the launcher activity, its
 * home list of chats and the chat screen, then check what the stub server passes on to the other
 * member. Each test builds a share intent over content uris from uri() and hands it to
 * shareAndTap. That helper checks the share resolves to MainActivity, can switch workspace, waits
 * for the chat row, and taps it, returning the intent that tap started. open() then builds
 * ChatActivity from that intent. received() is called before anything is sent so its socket
 * listener is already collecting, and most tests end by checking that the pending shared uri in
 * FuguData was cleared.
 */
package com.belrolin.mvp.home

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.Harness
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity
import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.fragment.HomeFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import com.belrolin.mvp.fugudatabase.CommonData as FuguData

/** Files another app shares to the launcher activity wait on home ("Share To...") and the tapped chat sends them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareTest : Harness() {
    /**
     * Each poll advances the paused main looper by 100 ms before calling done, so posted and
     * delayed UI work such as row layout runs between checks; the polling and timeout come from
     * waitFor.
     */
    private fun settle(what: String, done: () -> Boolean) = waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    // A file of the sharing app, offered as a content uri.
    private fun uri(name: String) = FileProvider.getUriForFile(app, "com.officechat.provider", File(app.filesDir, name).apply {
        // A real 40x30 PNG is written whatever the name, so the uri always resolves to readable
        // bytes; the mp4 and pdf shares differ from the images only in name and MIME type.
        outputStream().use { android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    })

    // Messages that reach the other member (Bob) in workspace [en].
    private fun received(en: String = "ws-acme-2") = CopyOnWriteArrayList<JSONObject>().also { got -> connectAs("tok-bob-77c2", en).on("message") { got.add(it[0] as JSONObject) } }

    // The share resolves to the launcher activity, which shows "Share To..." (also after a switch to [space]); a tap on chat [channel] opens it.
    private fun shareAndTap(share: Intent, channel: Long = 101, space: String? = null): Intent {
        // The lookup is limited to this app's package, and single() fails if zero or several of
        // its activities accept the share.
        assertEquals(MainActivity::class.java.name, app.packageManager.queryIntentActivities(Intent(share).setPackage(app.packageName), 0).single().activityInfo.name)
        val a = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
        // The first pager page is taken as the home fragment whose adapter lists the chats.
        val home = a.pagerAdapter!!.fragments[0] as HomeFragment
        // The switch happens before the row is looked up, because channel 201 is only listed in
        // the other workspace.
        if (space != null) {
            a.tvHomeTitle.performClick()
            val spaces = home.requireView().findViewById<LinearLayout>(R.id.llSpaces)
            // More than one entry must appear before the match by text; first() throws if no entry
            // reads exactly [space].
            settle("workspace list") { spaces.childCount > 1 }
            (0 until spaces.childCount).map { spaces.getChildAt(it) as TextView }.first { it.text == space }.performClick()
        }
        val rv = a.findViewById<RecyclerView>(R.id.rvConversation)
        // The index is recomputed on each call because the list can reload and reorder; -1 when
        // the chat is absent yields a null holder, so settle keeps polling.
        val i = { home.conversationAdapter!!.conversations.indexOfFirst { it.channelId == channel } }
        settle("chat row") { rv.findViewHolderForAdapterPosition(i()) != null }
        assertEquals("Share To...", a.tvHomeTitle.text)
        rv.findViewHolderForAdapterPosition(i())!!.itemView.performClick()
        // The intent started by the row tap, consumed here so a later call does not return it
        // again.
        return shadowOf(a).nextStartedActivity
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()

    @Test
    fun severalImagesSentThroughThePreview() {
        // Registered first so no message sent later is missed.
        val got = received()
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(uri("a.png"), uri("b.png")))
        val chat = open(shareAndTap(share))
        // Once the chat has opened, the shared list is no longer pending in FuguData; the preview
        // holds the images.
        assertNull(FuguData.getMultipleImage())
        screenshot(chat, "share-image-preview")
        val images = { got.count { it.optInt("message_type") == FuguAppConstant.IMAGE_MESSAGE && it.optString("url").endsWith(".png") } }
        chat.findViewById<EditText>(R.id.etImageCaption).setText("The first")
        chat.ivSendImage!!.performClick()
        settle("first image at the server") { images() == 1 }
        assertEquals("second image previewed", View.VISIBLE, chat.findViewById<View>(R.id.llImagePreview).visibility)
        chat.ivSendImage!!.performClick()
        settle("second image at the server") { images() == 2 }
        // The caption goes only with the first image; the second is sent with an empty message, so
        // the caption field is emptied after each send.
        assertEquals(listOf("The first", ""), got.filter { it.optInt("message_type") == FuguAppConstant.IMAGE_MESSAGE }.map { it.optString("message") })
        // After the last image the preview closes.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.llImagePreview).visibility)
    }

    // The video is sent while the messages still load: it waits behind videoProgress until they do.
    @Test
    fun videoWaitsForMessagesThenIsSent() {
        val got = received()
        val intent = shareAndTap(Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri("clip.mp4")))
        // The stub server's private store is read by reflection so its monitor can be held while
        // the chat opens and the send is tapped.
        val store = StubServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(server)
        val chat = synchronized(store) {
            open(intent).also {
                screenshot(it, "share-video-preview")
                it.ivSendVideo!!.performClick()
                // The spinner shows while the send is held back.
                assertEquals(View.VISIBLE, it.videoProgress!!.visibility)
            }
        }
        // Once the lock is released the messages finish loading and the queued video goes out.
        settle("video at the server") { got.any { it.optInt("message_type") == FuguAppConstant.VIDEO_MESSAGE && it.optString("url").endsWith("clip.mp4") } }
        assertEquals(View.GONE, chat.videoProgress!!.visibility)
        assertNull(FuguData.getVideoUri())
    }

    // A switch of workspace keeps the share waiting.
    @Test
    fun fileUploadedToChatOfAnotherWorkspace() {
        // The listener connects in the second workspace, where chat 201 lives.
        val got = received("ws-river-2")
        open(shareAndTap(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri("plan.pdf")), 201, "Riverside Club"))
        settle("file at the server") { got.any { it.optInt("message_type") == FuguAppConstant.FILE_MESSAGE && it.optString("url").endsWith("plan.pdf") } }
        assertNull(FuguData.getOtherFilesUriString())
    }

    @Test
    fun unreadableShareIsToldAndDropped() {
        val share = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri("gone.png"))
        val intent = shareAndTap(share)
        // The file is deleted after the tap but before the chat opens, so the chat screen is the
        // one that fails to read it.
        File(app.filesDir, "gone.png").delete()
        val chat = open(intent)
        // Any showing dialog with that exact message counts.
        assertTrue(ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text.toString() == "The shared file could not be read." })
        assertNull(FuguData.getImageUri())
        // Nothing is previewed for the dropped share.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.llImagePreview).visibility)
    }
}
