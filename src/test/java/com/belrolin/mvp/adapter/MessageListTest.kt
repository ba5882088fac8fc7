/*
 * Drives the chat screen for channel 101 under Robolectric with native graphics, and checks how
 * message rows handle downloads, uploads, the long-press sheet, replies, links and media taps.
 * Each test starts with openChat, which launches ChatActivity from a JSON conversation extra and
 * waits until the history and the app socket are up. The row helpers scroll the RecyclerView and
 * poll until a holder exists, so tests fetch holders again after each state change instead of
 * keeping old ones. until and later step the main looper's virtual clock, so posted and delayed
 * work runs between checks. serverFiles reaches into the stub server's store by reflection, so a
 * test can remove or replace the files it serves.
 */
package com.belrolin.mvp.adapter

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.Harness
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity
import com.belrolin.mvp.activity.FuguInnerChatActivity
import com.belrolin.mvp.activity.MessageInformationActivity
import com.belrolin.mvp.activity.VideoPlayerActivity
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.socket.SocketConnection
import com.belrolin.mvp.constant.FuguAppConstant.DownloadStatus
import com.belrolin.mvp.constant.FuguAppConstant.UploadStatus
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.fugudatabase.CommonData as FileCache
import com.belrolin.mvp.model.Message
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The chat's message rows (channel 101: texts, an image and a file served by the stub server). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessageListTest : Harness() {
    /**
     * The status value that counts as finished; tests compare message.downloadStatus with it
     * rather than with the enum constant.
     */
    private val done = DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus

    private fun openChat(): ChatActivity {
        // The conversation travels as a JSON string extra, so the channel id here must match the
        // 101L used with ChatDatabase in the tests.
        val intent = Intent(app, ChatActivity::class.java)
            .putExtra("conversation", """{"channel_id":101,"chat_type":2,"label":"Bob Baker"}""")
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        // Waiting for m101-4 as well as the completed flag makes sure the last seeded row is in
        // the adapter, because msg and row look messages up by muid and msg throws
        // NoSuchElementException when one is missing.
        until("messages") { chat.apiGetMessagesCompleted && chat.messageAdapter!!.messageList.any { it.muid == "m101-4" } }
        // Every test starts only once the app's socket is reported up, so later emits and sends do
        // not race the connection.
        waitForAppSocket(SocketConnection::class.java)
        return chat
    }

    /**
     * Runs the main-looper tasks that fall due within the next ms of virtual time and moves the
     * clock forward; nothing waits in real time.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Steps the looper 20 ms before each check of done, so a condition that depends on posted
     * callbacks gets the chance to become true; the parameter shadows the done field inside this
     * helper only.
     */
    private fun until(what: String, done: () -> Boolean) = waitFor(what, 20) { later(20); done() }

    /**
     * Returns the live Message from the adapter's list, so later checks on its fields see changes
     * made to that object in place.
     */
    private fun msg(chat: ChatActivity, muid: String): Message = chat.messageAdapter!!.messageList.first { it.muid == muid }

    /**
     * Scrolling first lets the RecyclerView bind the position; findViewHolderForAdapterPosition
     * returns null until layout has run, which is why the holder is polled.
     */
    private fun row(rv: RecyclerView, i: Int): MessageAdapter.MessageViewHolder {
        rv.scrollToPosition(i)
        var h: RecyclerView.ViewHolder? = null
        until("row $i") { h = rv.findViewHolderForAdapterPosition(i); h != null }
        // The cast fails if the item at i is bound by another holder type.
        return h as MessageAdapter.MessageViewHolder
    }

    /**
     * An unknown muid gives index -1; no holder ever appears for it, so the wait runs out rather
     * than failing at once.
     */
    private fun row(chat: ChatActivity, muid: String) = row(chat.rvMessages, chat.messageAdapter!!.messageList.indexOfFirst { it.muid == muid })

    @Suppress("UNCHECKED_CAST")
    private fun serverFiles(): MutableMap<String, ByteArray> {
        // Reads the stub server's private store field, then the store's files map; the map
        // returned is the live one, so removing or putting entries changes what the server serves
        // from then on.
        val store = server.javaClass.getDeclaredField("store").apply { isAccessible = true }.get(server)
        return store.javaClass.getDeclaredField("files").apply { isAccessible = true }.get(store) as MutableMap<String, ByteArray>
    }

    @Test
    fun imageDownloadIsReencodedTaggedListedAndStored() {
        val chat = openChat()
        // The message object is kept because its status and paths are updated on it as the
        // download goes on.
        val m = msg(chat, "m101-3")
        row(chat, "m101-3").llDownload.performClick()
        // The status is read from the message and the button from a holder fetched again, so both
        // the model update and the rebind must have happened.
        until("downloaded and shown") { m.downloadStatus == done && row(chat, "m101-3").llDownload.visibility == View.GONE }
        // The saved file sits beside m.filePath and is named from the served name, an underscore,
        // the muid and .jpg, here welcome.png_m101-3.jpg.
        val file = File(File(m.filePath!!).parent, "welcome.png_m101-3.jpg")
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), file.readBytes().take(2)) // the PNG became a JPEG
        // The EXIF make must hold the channel id and the model the message id, both read back from
        // the written JPEG.
        val exif = ExifInterface(file.path)
        assertEquals("101", exif.getAttribute(ExifInterface.TAG_MAKE))
        assertEquals(m.id.toString(), exif.getAttribute(ExifInterface.TAG_MODEL))
        // imageFiles must list exactly this one downloaded image, by its full path.
        assertEquals(listOf(file.path), chat.messageAdapter!!.imageFiles.map { it.imagePath })
        // The cache is keyed by the message url and uuid and must point to the same path the
        // message holds; it is polled because it may be written after the row updates.
        until("paths stored") { FileCache.getCachedFilePath(m.url, m.uuid) == m.filePath }
        // The channel's saved message list must carry the completed status as well, not only the
        // in-memory message.
        until("list saved") { ChatDatabase.getMessageList(101L)!!.first { it.muid == "m101-3" }.downloadStatus == done }
        screenshot(chat, "chat-image")
    }

    @Test
    fun fileDownloadFailsPausesCancelsAndCompletes() {
        val files = serverFiles()
        // Without notes.txt on the server the first download fails, so the failed state is tested
        // before any success.
        files.remove("notes.txt")
        val chat = openChat()
        val m = msg(chat, "m101-4")
        row(chat, "m101-4").llDownload.performClick()
        // A failed download leaves the download button visible again for a retry.
        until("failed") { m.downloadStatus == DownloadStatus.DOWNLOAD_FAILED.downloadStatus && row(chat, "m101-4").llDownload.visibility == View.VISIBLE }

        // A body of 20,000,000 bytes keeps the transfer running long enough for the pause tap to
        // land while it is still going.
        files["notes.txt"] = ByteArray(20_000_000) { 'x'.code.toByte() }
        var h = row(chat, "m101-4")
        // The same holder gets the start and the pause taps with no looper step in between, so the
        // pause reaches the download that was just started.
        h.llDownload.performClick()
        h.circleProgress.performClick() // the ring pauses
        until("paused") { m.downloadStatus == DownloadStatus.DOWNLOAD_PAUSED.downloadStatus && row(chat, "m101-4").llDownload.visibility == View.VISIBLE }
        // Fetched again because the row may have been rebound to another holder after the pause.
        h = row(chat, "m101-4")
        h.llDownload.performClick() // resumes
        // Resuming must set the in-progress status at once, since it is checked without stepping
        // the looper.
        assertEquals(DownloadStatus.DOWNLOAD_IN_PROGRESS.downloadStatus, m.downloadStatus)
        h.ivCrossCancel.performClick()
        // Cancelling must clear downloadId to 0 and mark the message failed, the same status a
        // server error gives.
        until("cancelled") { m.downloadId == 0 && m.downloadStatus == DownloadStatus.DOWNLOAD_FAILED.downloadStatus && row(chat, "m101-4").llDownload.visibility == View.VISIBLE }

        row(chat, "m101-4").llDownload.performClick()
        until("downloaded") { m.downloadStatus == done && row(chat, "m101-4").ivFilePlay.visibility == View.VISIBLE }
        // The last retry must fetch the whole file: its length on disk is compared with the
        // 20,000,000 bytes put in the store.
        assertEquals(20_000_000L, File(m.filePath!!).length())
    }

    @Test
    fun infoScreenDownloadsTheAttachment() {
        val chat = openChat()
        // Waits for the stored list, which the final check reads back for the downloaded path.
        until("list stored") { ChatDatabase.getMessageList(101L)?.any { it.muid == "m101-4" } == true }
        row(chat, "m101-4").llBubble.performLongClick()
        // Lets the sheet's delayed show run before the latest dialog is read.
        later(150)
        val sheet = ShadowDialog.getLatestDialog() as AlertDialog
        // Info is the sheet's last item, so its index is count - 1.
        sheet.listView.performItemClick(null, sheet.listView.count - 1, 0) // "Info"
        // Robolectric only records started activities, so the recorded intent is used to build the
        // info screen by hand.
        val info = Robolectric.buildActivity(MessageInformationActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        // The root content view is taken to be the RecyclerView itself; the cast fails if the
        // layout wraps it in another view.
        val rv = info.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        // Position 0 is the attachment row, showing the served file name.
        assertEquals("notes.txt", row(rv, 0).tvFileName.text.toString())
        row(rv, 0).llDownload.performClick()
        until("downloaded") { row(rv, 0).ivFilePlay.visibility == View.VISIBLE }
        // The stored list must end up with a filePath that points to a real file, so the info
        // screen's download is saved for the chat too.
        until("stored") { ChatDatabase.getMessageList(101L)!!.first { it.muid == "m101-4" }.filePath?.let { File(it).isFile } == true }
        screenshot(info, "message-info")
    }

    @Test
    fun tapOnDownloadedFileOpensViewer() {
        val chat = openChat()
        row(chat, "m101-4").llDownload.performClick()
        until("downloaded") { row(chat, "m101-4").ivFilePlay.visibility == View.VISIBLE }
        // A tap on the media area of a downloaded file must open it outside the app.
        row(chat, "m101-4").flMedia.performClick()
        later(10)
        val open = shadowOf(chat).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The file is handed over through a content URI with this provider authority, with the
        // file name as its last path segment.
        assertEquals("com.officechat.provider", open.data!!.authority)
        assertEquals("notes.txt", open.data!!.lastPathSegment)
        assertEquals("text/plain", open.type)
        // The read grant lets the receiving app open a content URI that it did not create.
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun uploadProgressMovesTheRing() {
        val chat = openChat()
        val seen = ArrayList<Int>()
        // Records the progress extra of each upload-progress broadcast; -1 marks one that came
        // without it.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { seen.add(i.getIntExtra("progress", -1)) }
        }, IntentFilter(MessageAdapter.ACTION_UPLOAD_PROGRESS))
        val uri = Uri.parse("content://picker/report.txt")
        // The shadow content resolver returns 50,000 bytes for this URI, so the upload reads real
        // data without a file on disk.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(ByteArray(50_000) { 'r'.code.toByte() }) }
        chat.ivAttachment.performClick()
        // Tapping attach starts a picker for a result; receiveResult hands back the URI as the
        // user's pick.
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // A finished upload is a report.txt row with a server url and SENT status.
        until("uploaded") { chat.messageAdapter!!.messageList.any { it.fileName == "report.txt" && it.url != null && it.messageStatus == FuguAppConstant.SendingStatus.SENT } }
        // Progress must arrive in more than one step, end at 100 and never go down, which seen ==
        // seen.sorted() checks.
        assertTrue("upload sent its progress: $seen", seen.size > 1 && seen.last() == 100 && seen == seen.sorted())

        val m = chat.messageAdapter!!.messageList.first { it.fileName == "report.txt" }
        val local = LocalBroadcastManager.getInstance(app)
        // getIntentExtraData builds the broadcast the adapter listens for, from the row index,
        // percent, muid and status; sending it by hand sets the ring to a known value.
        local.sendBroadcast(chat.messageAdapter!!.getIntentExtraData(chat.messageAdapter!!.messageList.indexOf(m), 40, m.muid, UploadStatus.UPLOAD_IN_PROGRESS.uploadStatus))
        until("ring at 40") { row(chat, m.muid).circleProgress.let { it.visibility == View.VISIBLE && it.progress == 40 } }
        local.sendBroadcast(chat.messageAdapter!!.getIntentExtraData(chat.messageAdapter!!.messageList.indexOf(m), 100, m.muid, UploadStatus.UPLOAD_COMPLETED.uploadStatus))
        // Completion must hide the ring and show the open icon on the same row.
        until("ring gone") { row(chat, m.muid).circleProgress.visibility == View.GONE && row(chat, m.muid).ivFilePlay.visibility == View.VISIBLE }
        // After the upload the cache maps the new url and uuid to the local path the message
        // already holds.
        until("local path kept") { FileCache.getCachedFilePath(m.url, m.uuid) == m.filePath }
    }

    @Test
    fun failedUploadDropsItsOwnRowNotALaterOne() {
        val chat = openChat()
        // A server that holds the upload, then fails it with no message of its own.
        val answer = CountDownLatch(1)
        // Port 0 lets the system pick a free port; the handler reads the body, waits on the latch
        // for up to 10 s, then answers 500 with no body, which the -1 length means.
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        failing.createContext("/") { ex -> ex.requestBody.readBytes(); answer.await(10, TimeUnit.SECONDS); ex.sendResponseHeaders(500, -1); ex.close() }
        failing.start()
        val uri = Uri.parse("content://picker/lost.txt")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(ByteArray(100)) }
        val stub = FileCache.getOCServerUrl()
        // The server URL is switched only around the attach and put back right after, so the text
        // sent next does not go to the failing server by this setting.
        FileCache.setOCServerUrl("http://127.0.0.1:${failing.address.port}/")
        chat.ivAttachment.performClick()
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        FileCache.setOCServerUrl(stub)
        // A text is sent while the upload is held, so its row is added after the upload's row.
        chat.etMessage.setText("Sent meanwhile")
        chat.ivSend.performClick()
        // Releasing the latch lets the held upload fail.
        answer.countDown()
        until("failed upload dropped") { chat.messageAdapter!!.messageList.none { it.fileName == "lost.txt" } }
        // The failure must remove the lost.txt row and leave the later text last, so the removal
        // hits the failed row and not whatever row took a stale position.
        assertEquals("Sent meanwhile", chat.messageAdapter!!.messageList.last().message)
        failing.stop(0)
    }

    @Test
    fun longPressAndArrowOpenTheSheetInChatAndThread() {
        val chat = openChat()
        row(chat, "m101-2").llBubble.performLongClick()
        // Lets the sheet's delayed show run.
        later(150)
        val sheet = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(sheet.isShowing)
        assertEquals(8, sheet.listView.count) // four reactions, copy, unstar, edit (her own text), info
        sheet.dismiss()
        // in the thread screen too
        later(2000) // the reply guard ignores taps within 2 s of clock 0
        row(chat, "m101-1").tvReplies.performClick()
        val thread = Robolectric.buildActivity(FuguInnerChatActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        until("thread rows") { thread.fuguThreadMessageList.any { it.muid == "m101-1" } }
        // The thread screen has its own list, so the row position is looked up in
        // fuguThreadMessageList.
        row(thread.rvMessages, thread.fuguThreadMessageList.indexOfFirst { it.muid == "m101-1" }).llBubble.performLongClick()
        later(150)
        val threadSheet = ShadowDialog.getLatestDialog()
        // The thread row must open a new sheet, not show the chat's dismissed one again.
        assertTrue(threadSheet !== sheet && threadSheet.isShowing)
        threadSheet.dismiss()
        // type 15: only within the workspace's 10-minute delete window, for Alice's role (OWNER)
        val m = msg(chat, "m101-2")
        // Changed on the live message, so the next arrow tap sees type 15 without a reload.
        m.messageType = 15
        row(chat, "m101-2").tvArrow.performClick()
        later(150)
        // With the seeded send time outside the delete window, the arrow opens nothing and the
        // latest dialog is still the thread's sheet.
        assertSame(threadSheet, ShadowDialog.getLatestDialog())
        // Stamping the current UTC time brings the message inside the window, so the next tap must
        // open a new sheet.
        m.sentAtUtc = ChatActivity.utcNow()
        row(chat, "m101-2").tvArrow.performClick()
        later(150)
        assertNotSame(threadSheet, ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun replyOpensThreadOrWarnsOffline() {
        val chat = openChat()
        until("list stored") { ChatDatabase.getMessageList(101L)?.isNotEmpty() == true }
        // Emptying the stored list lets the test see the reply tap save the adapter's list again
        // further down.
        ChatDatabase.setMessageList(ArrayList<Message>(), 101L)
        later(2000) // taps within 2 s of the last one (at clock 0 here) are ignored
        row(chat, "m101-2").tvReplies.performClick()
        val thread = shadowOf(chat).nextStartedActivity
        assertEquals(FuguInnerChatActivity::class.java.name, thread.component!!.className)
        // The thread screen gets the muid of the message being replied to.
        assertEquals("m101-2", thread.getStringExtra("muid"))
        // The reply tap must store the whole list, as many messages as the adapter holds.
        until("list saved") { ChatDatabase.getMessageList(101L)?.size == chat.messageAdapter!!.messageList.size }
        // Building the thread screen from that intent must not throw.
        Robolectric.buildActivity(FuguInnerChatActivity::class.java, thread).setup()

        // With no active network info the app sees no connection.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        row(chat, "m101-2").tvReplies.performClick()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Please check your Internet connection and try again.", shadowOf(alert).message.toString())
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        later(10)
        assertFalse(alert.isShowing)
        // Offline, the tap shows only the alert: OK closes it and no thread screen is started.
        assertNull(shadowOf(chat).nextStartedActivity)
    }

    @Test
    fun linksUnderlineFreeThumbnailPreviewAndDeletedImage() {
        val chat = openChat()
        chat.etMessage.setText("See https://example.com/docs @Bob")
        chat.ivSend.performClick()
        val sent = chat.messageAdapter!!.messageList.first { it.message?.startsWith("See") == true }
        val text = row(chat, sent.muid).tvMessage.text as Spanned
        // Applies every CharacterStyle span covering one character to a new TextPaint and reads
        // its underline flag, which is how the text would draw there.
        fun underlined(at: Int) = TextPaint().also { p -> text.getSpans(at, at + 1, CharacterStyle::class.java).forEach { it.updateDrawState(p) } }.isUnderlineText
        // Exactly one URLSpan must exist in the sent text.
        assertEquals(1, text.getSpans(0, text.length, URLSpan::class.java).size)
        assertFalse(underlined(text.indexOf("example")))
        assertFalse(underlined(text.indexOf("Bob")))

        // The thumbnail must have loaded, spinner hidden and drawable set, before the full image
        // is downloaded.
        until("thumbnail loaded") { row(chat, "m101-3").let { it.pbLoading.visibility == View.GONE && it.ivImage.drawable != null } }
        val m = msg(chat, "m101-3")
        row(chat, "m101-3").llDownload.performClick()
        until("downloaded") { m.downloadStatus == done && row(chat, "m101-3").llDownload.visibility == View.GONE }
        row(chat, "m101-3").flMedia.performClick()
        // A tap on the downloaded image shows a preview dialog.
        val preview = ShadowDialog.getLatestDialog()
        assertTrue(preview.isShowing)
        // A tap on the preview's root content view must close it.
        preview.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        assertFalse(preview.isShowing)

        assertEquals(1, chat.messageAdapter!!.imageFiles.size)
        // A delete broadcast for the image's muid must carry the screen's app secret key and the
        // channel id to be acted on.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(ChatActivity.ACTION_DELETE_MESSAGE)
            .putExtra("app_secret_key", chat.appSecretKey).putExtra("channel_id", 101L).putExtra("muid", "m101-3"))
        // Deleting the message must also drop its image from the gallery list.
        until("image gone from the gallery") { chat.messageAdapter!!.imageFiles.isEmpty() }
    }

    @Test
    fun tapOnDownloadedVideoPlaysIt() {
        // 64 zero bytes are enough, since only the URI handed to the player is checked.
        serverFiles()["clip.mp4"] = ByteArray(64)
        val chat = openChat()
        // A second member's socket pushes a message of type 12 with clip.mp4, which this test
        // expects to play as video.
        connectAs("tok-bob-77c2", "ws-acme-2").emit("message", JSONObject().put("channel_id", 101).put("muid", "v-1")
            .put("message_type", 12).put("url", "files/clip.mp4").put("file_name", "clip.mp4"))
        until("video row") { chat.messageAdapter!!.messageList.any { it.muid == "v-1" } }
        row(chat, "v-1").llDownload.performClick()
        until("downloaded") { row(chat, "v-1").ivFilePlay.visibility == View.VISIBLE }
        row(chat, "v-1").flMedia.performClick()
        // The player is built from the recorded intent and its VideoView must have been given the
        // message's local filePath.
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        assertEquals(msg(chat, "v-1").filePath, shadowOf(player.findViewById<VideoView>(R.id.videoView)).videoURIString)
    }
}
