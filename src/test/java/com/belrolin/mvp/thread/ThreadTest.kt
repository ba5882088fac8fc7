/*
 * Drives FuguInnerChatActivity, reached from the replies link of one message in group chat 102.
 * openThread builds the chat from a serialized conversation, ticks the main looper until that
 * message's replies view is visible, runs an optional hook, taps, and builds the thread from the
 * started intent once loading ends with at least four rows. onlyAdmins reseeds the server by
 * editing the seed text, and bobHears collects events a second client receives, so tests can see
 * what other members got. Tests cover row layout, sending, resending, live updates, uploads,
 * mentions, deletes and edits.
 */
package com.belrolin.mvp.thread

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.belrolin.mvp.Harness
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity
import com.belrolin.mvp.activity.FuguInnerChatActivity
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.model.Message
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The thread screen, opened from a message's "N replies" in the group chat 102. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThreadTest : Harness() {
    /**
     * Advances the main looper by 100 ms; called inside wait conditions so each check also moves
     * time forward for delayed work.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun openThread(beforeTap: () -> Unit = {}): FuguInnerChatActivity {
        // The conversation reaches ChatActivity as Gson JSON in the conversation extra.
        val conversation = FuguConversation().apply { channelId = 102L; chat_type = 3; label = "Project Apollo"; businessName = "Acme Team" }
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("conversation", Gson().toJson(conversation))).setup().get()
        var replies: View? = null
        waitFor("the message with replies") {
            tick()
            // The position is looked up on every pass because rows keep arriving while history
            // loads; the holder stays null until that row is laid out.
            val pos = chat.messageList.indexOfFirst { it.muid == "m102-1" }
            replies = chat.rvMessages.findViewHolderForAdapterPosition(pos)?.itemView?.findViewById(R.id.tvReplies)
            replies?.visibility == View.VISIBLE
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The hook runs after the chat has loaded and before the thread is built, so anything it
        // stores is there when the thread opens.
        beforeTap()
        replies!!.performClick()
        val thread = Robolectric.buildActivity(FuguInnerChatActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        // At least four rows: the parent, a date row and the seeded replies.
        waitFor("replies loaded") { tick(); thread.pbLoading!!.visibility == View.GONE && thread.fuguThreadMessageList.size >= 4 }
        return thread
    }

    /** Restarts the server with group 102 open to admins only and Alice in [role] there. */
    private fun onlyAdmins(role: String, edit: (String) -> String = { it }) = reseed {
        // The replacement targets the group's seed entry with member 1 first; text that does not
        // match is left unchanged and the group stays open, and edit is applied afterwards for
        // further changes.
        edit(it.replace("\"label\": \"Project Apollo\", \"members\": {\"1\": \"ADMIN\"", "\"only_admin\": true, \"label\": \"Project Apollo\", \"members\": {\"1\": \"$role\""))
    }

    /**
     * Collects the first argument of each event the second client receives; the list is
     * copy-on-write because socket callbacks may run off the test thread.
     */
    private fun bobHears(event: String): MutableList<JSONObject> {
        val got = CopyOnWriteArrayList<JSONObject>()
        connectAs("tok-bob-77c2", "ws-acme-2").on(event) { got.add(it[0] as JSONObject) }
        return got
    }

    @Test
    fun opensWithParentRepliesDateRowsAndDeletedReplyClosedToNonAdmins() {
        // Alice is a plain member of a group where only admins may write; her own reply is deleted.
        onlyAdmins("USER") { it.replace("\"message\": \"+1\",", "\"message\": \"+1\", \"message_state\": 0,") }
        val thread = openThread()
        val rows = thread.fuguThreadMessageList
        // Row order: parent message, date header, the other member's reply, then the user's
        // deleted reply.
        assertEquals("m102-1", rows[0].muid)
        assertEquals(FuguAppConstant.TEXT_MESSAGE_THREAD, rows[0].rowType)
        assertEquals(FuguAppConstant.HEADER_ITEM, rows[1].rowType)
        assertEquals(listOf("I'll be there", FuguAppConstant.TEXT_MESSAGE_OTHER), listOf(rows[2].message, rows[2].rowType))
        assertEquals(FuguAppConstant.MESSAGE_DELETED_SELF, rows[3].rowType)
        waitFor("rows drawn") { tick(); thread.rvMessages.findViewHolderForAdapterPosition(3) != null }
        assertEquals("You deleted this message", thread.rvMessages.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<TextView>(R.id.tvMessage).text.toString())
        // A plain member in an admin-only group gets the cannot-reply notice instead of the input
        // row.
        assertEquals(View.GONE, thread.llMessageLayout!!.visibility)
        assertEquals(View.VISIBLE, thread.tvCannotReply!!.visibility)
        screenshot(thread, "thread")
    }

    @Test
    fun adminRepliesInAdminsOnlyGroupAndFollowsTheThread() {
        // Same restriction, but as admin the input row stays available.
        onlyAdmins("ADMIN")
        val heard = bobHears("thread_message")
        val thread = openThread()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(thread.llMessageLayout!!.visibility, thread.tvCannotReply!!.visibility))
        val toolbar = thread.toolbar!!
        // Unfollowing first lets the test see that sending a reply follows the thread again.
        toolbar.menu.performIdentifierAction(R.id.menu_unfollow, 0)
        waitFor("follow offered") { toolbar.menu.findItem(R.id.menu_follow) != null }
        thread.etMsg!!.setText("See you there")
        thread.ivSend!!.performClick()
        val reply = thread.fuguThreadMessageList.last()
        assertEquals("See you there", reply.message)
        // Status becomes SENT once the server acknowledges the reply.
        waitFor("acknowledged") { tick(); reply.messageStatus == FuguAppConstant.SendingStatus.SENT }
        waitFor("following again, Bob told") { tick(); toolbar.menu.findItem(R.id.menu_unfollow) != null && heard.isNotEmpty() }
        assertEquals("See you there", heard.single().getString("message"))
        // The local reply has no server id until its echo carries thread_message_id, so the test
        // waits for them to match.
        waitFor("the reply takes its server id from its echo") { tick(); reply.id == heard.single().getLong("thread_message_id") }
        // The parent's reply count grows by one: the two seeded replies plus this one make 3.
        assertEquals(3, thread.fuguThreadMessageList[0].threadMessageCount)
        // Nothing remains queued for the channel; a null map also passes.
        assertTrue(ChatDatabase.getUnsentMessageMapByChannel(102L).isNullOrEmpty())
    }

    @Test
    fun queuedReplyIsResentWhenTheThreadOpens() {
        val heard = bobHears("thread_message")
        // Built as an earlier visit would have left it: own text row, flagged as a thread message
        // and tied to the parent through threadMuid.
        val queued = Message().apply {
            muid = "queued-1"; threadMuid = "m102-1"; message = "Sent later"; messageType = 1; userId = 1L
            sentAtUtc = ChatActivity.utcNow(); rowType = FuguAppConstant.TEXT_MESSAGE_SELF; isThreadMessage = true
        }
        // queued on an earlier visit of the thread
        val thread = openThread { ChatDatabase.setUnsentMessageMapByChannel(102L, linkedMapOf("queued-1" to queued)) }
        // The queued reply is shown last on open, then sent and removed from the unsent map.
        assertEquals("queued-1", thread.fuguThreadMessageList.last().muid)
        waitFor("resent") { tick(); heard.isNotEmpty() && thread.unsentMessageMap.isEmpty() }
        assertEquals("Sent later", heard.single().getString("message"))
    }

    @Test
    fun otherMembersReplyAppearsAndScrollsAndReactionsUpdate() {
        val thread = openThread()
        val layout = thread.rvMessages.layoutManager as LinearLayoutManager
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        // A first reply gives today its date row (after midnight the seeded replies are yesterday's); the user
        // then scrolls to it, as the list follows a new reply only while its last row is in view.
        bob.emit("thread_message", JSONObject().put("channel_id", 102).put("muid", "m102-1").put("thread_muid", "bob-0")
            .put("message", "Coming").put("message_type", 1))
        waitFor("first reply") { tick(); thread.fuguThreadMessageList.last().message == "Coming" }
        thread.rvMessages.scrollToPosition(thread.fuguThreadMessageList.size - 1)
        // The last index becoming visible means the list is at the bottom, which the next reply
        // needs in order to be followed.
        waitFor("at the last reply") { tick(); layout.findLastVisibleItemPosition() == thread.fuguThreadMessageList.size - 1 }
        bob.emit("thread_message", JSONObject().put("channel_id", 102).put("muid", "m102-1").put("thread_muid", "bob-1")
            .put("message", "On my way").put("message_type", 1))
        waitFor("live reply") { tick(); thread.fuguThreadMessageList.last().message == "On my way" }
        // Already at the bottom, the new reply scrolls the list to it.
        waitFor("scrolled to it") { tick(); layout.findLastVisibleItemPosition() == thread.fuguThreadMessageList.size - 1 }
        // A reaction without thread_muid targets the parent in row 0; the one with thread_muid
        // targets that reply in row 3.
        bob.emit("reaction", JSONObject().put("channel_id", 102).put("muid", "m102-1").put("user_reaction_emoji", "❤️"))
        bob.emit("reaction", JSONObject().put("channel_id", 102).put("muid", "m102-1").put("thread_muid", "r102-2").put("user_reaction_emoji", "😂"))
        for ((row, emoji) in listOf(0 to "❤️", 3 to "😂"))
            waitFor("reaction $emoji") { tick(); thread.fuguThreadMessageList[row].userReaction?.reaction?.any { it.reaction == emoji } == true }
    }

    @Test
    fun imageWithAddedTextIsUploadedThenPublished() {
        val heard = bobHears("thread_message")
        val thread = openThread()
        val png = File(app.filesDir, "cover.png")
        // A small real PNG, so the image path has something it can decode.
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        thread.ivAttachment!!.performClick()
        // Pick image starts a picker activity; its result is delivered by hand with a FileProvider
        // content URI for the PNG.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvPickImage).performClick()
        shadowOf(thread).receiveResult(shadowOf(thread).nextStartedActivity, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app, "com.officechat.provider", png)))
        // Add text opens an editor dialog fragment; single() fails unless exactly one
        // DialogFragment is attached.
        thread.findViewById<View>(R.id.ivAddText).performClick()
        tick()
        val editor = thread.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().requireView()
        editor.findViewById<EditText>(R.id.add_text_edit_text).setText("Look")
        editor.findViewById<View>(R.id.add_text_done_tv).performClick()
        // Sending uploads the file first, then publishes the thread message with the returned URL.
        thread.findViewById<View>(R.id.ivSendImage).performClick()
        waitFor("published") { tick(); heard.isNotEmpty() }
        val sent = heard.single()
        assertEquals(FuguAppConstant.IMAGE_MESSAGE, sent.getInt("message_type"))
        // A URL under the server's files path shows the upload ran before publishing.
        assertTrue(sent.getString("url").startsWith(server.url() + "files/"))
        assertTrue("the text was drawn on it", sent.getString("file_name").startsWith("edited_"))
        waitFor("marked uploaded") { tick(); thread.fuguThreadMessageList.last().uploadStatus == FuguAppConstant.UploadStatus.UPLOAD_COMPLETED.uploadStatus }
    }

    @Test
    fun mentionIsOfferedPickedAndTagged() {
        val heard = bobHears("thread_message")
        val thread = openThread()
        // The cursor is placed at the start before the text is appended.
        thread.etMsg!!.setSelection(0)
        thread.etMsg!!.text.append("Ask @bo")
        val list = thread.findViewById<ListView>(R.id.lvMentions)
        // Only one member matches the typed prefix.
        waitFor("mentions offered") { tick(); list.visibility == View.VISIBLE && list.adapter.count == 1 }
        list.performItemClick(null, 0, 0)
        // Picking replaces the partial tag with the full name and a trailing space.
        assertEquals("Ask @Bob Baker ", thread.etMsg!!.text.toString())
        thread.ivSend!!.performClick()
        waitFor("sent") { tick(); heard.isNotEmpty() }
        // The published message carries the picked member's user id, 2, in tagged_users.
        assertEquals(2, heard.single().getJSONArray("tagged_users").getInt(0))
    }

    @Test
    fun parentDeletedByItsSenderStopsRepliesSayingWhy() {
        Robolectric.buildActivity(com.belrolin.mvp.activity.MainActivity::class.java).setup() // its notification socket hears the delete
        val thread = openThread()
        // The delete for the parent is sent from another client.
        connectAs("tok-carol-90ad", "ws-acme-3").emit("delete_message", JSONObject().put("channel_id", 102).put("muid", "m102-1"))
        // messageState 0 marks the parent deleted, after which replies are closed and the reason
        // is shown.
        waitFor("parent shown deleted") { tick(); thread.fuguThreadMessageList[0].messageState == 0 }
        assertEquals(View.GONE, thread.llMessageLayout!!.visibility)
        assertEquals(View.VISIBLE, thread.tvCannotReply!!.visibility)
        assertEquals("This message was deleted", thread.tvCannotReply!!.text.toString())
    }

    @Test
    fun ownReplyStarredAndEditedFromTheSheet() {
        Robolectric.buildActivity(com.belrolin.mvp.activity.MainActivity::class.java).setup() // its notification socket hears the edit
        val thread = openThread()
        // Both app sockets are awaited before the long presses, so the later edit and its events
        // go through connected sockets.
        waitForAppSocket(com.belrolin.mvp.service.NotificationSockets::class.java)
        waitForAppSocket(com.belrolin.mvp.socket.SocketConnection::class.java)
        // The sheet is opened twice, once per option; after Edit the isStarred wait is already met
        // from the Star step, so it only lets the looper run.
        for (option in listOf("Star", "Edit")) {
            thread.rvMessages.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.llBubble).performLongClick() // Alice's "+1"
            tick()
            val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
            // Each option is found by its label rather than by a fixed position in the sheet.
            list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == option }, 0)
            waitFor(option) { tick(); thread.fuguThreadMessageList[3].isStarred == 1 }
        }
        // Edit mode loads the reply's text into the input.
        assertEquals("+1", thread.etMsg!!.text.toString())
        thread.etMsg!!.setText("+2")
        thread.ivSend!!.performClick()
        // Sending in edit mode replaces the text of row 3 and leaves edit mode.
        waitFor("edited") { tick(); thread.fuguThreadMessageList[3].message == "+2" && !thread.isMessageInEditMode }
    }

    @Test
    fun attachmentPickerClosesWithItsReveal() {
        val thread = openThread()
        thread.ivAttachment!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val options = dialog.findViewById<LinearLayout>(R.id.llAttachmentOptions)
        // Cancel dismisses the dialog only after its reveal animation, so the looper is ticked
        // until it is gone; the options end invisible and no picker is started.
        dialog.findViewById<View>(R.id.tvPickCancel).performClick()
        waitFor("reveal ended") { tick(); !dialog.isShowing }
        assertEquals(View.INVISIBLE, options.visibility)
        assertFalse(shadowOf(thread).nextStartedActivity != null)
    }
}
