/*
 * Covers the delete, edit, star and unstar options of the sheet opened from a row's arrow in
 * channel 101. open builds MainActivity first, then the chat, and waits until the seeded messages
 * have loaded and both app socket classes are up. choose finds a row by its trimmed text, scrolls
 * until its holder is bound, taps tvArrow and clicks the sheet entry equal to the option label.
 * Bob listens on a connection whose second argument carries "&type=notification", and delete and
 * edit are checked from his side too.
 */
package com.belrolin.mvp.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.belrolin.mvp.Harness
import com.belrolin.mvp.adapter.MessageAdapter
import com.belrolin.mvp.model.Message
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The chat's message options sheet: delete, edit, star; Bob (channel 101) hears on his notification socket. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessageOptionsTest : Harness() {
    private fun settle(what: String, done: () -> Boolean) =
        waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    // As the app goes: the home screen (which starts the notification socket), then the chat with Bob.
    private fun open(): ChatActivity {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val intent = Intent(app, ChatActivity::class.java).putExtra("conversation", """{"channel_id":101,"label":"Bob Baker","chat_type":2,"members_info":[{"user_id":2},{"user_id":1}]}""")
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        // Waits for m101-4 as well, so the seeded rows are in the list, not just the fetch
        // finished.
        settle("messages") { chat.apiGetMessagesCompleted && chat.messageAdapter!!.messageList.any { it.muid == "m101-4" } }
        waitForAppSocket(com.belrolin.mvp.service.NotificationSockets::class.java)
        waitForAppSocket(com.belrolin.mvp.socket.SocketConnection::class.java)
        return chat
    }

    /**
     * Matches on trimmed text; first throws if no row has it.
     */
    private fun row(chat: ChatActivity, text: String): Message = chat.messageAdapter!!.messageList.first { it.message?.trim() == text }

    // Taps the row's arrow and picks [option] in the sheet.
    private fun choose(chat: ChatActivity, text: String, option: String) {
        val i = chat.messageAdapter!!.messageList.indexOf(row(chat, text))
        chat.rvMessages.scrollToPosition(i)
        settle("row of $text") { chat.rvMessages.findViewHolderForAdapterPosition(i) != null }
        (chat.rvMessages.findViewHolderForAdapterPosition(i) as MessageAdapter.MessageViewHolder).tvArrow.performClick()
        settle("sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Clicks the entry whose adapter item equals the label; first throws if the sheet lacks
        // it, e.g. "Unstar" on an unstarred row.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == option }, 0)
    }

    private fun send(chat: ChatActivity, text: String) {
        chat.etMessage.setText(text)
        chat.ivSend.performClick()
        // Returns only once the row has status 1, so options act on a sent message.
        settle("sent") { row(chat, text).messageStatus == 1 }
    }

    private fun bobHears(event: String) = CopyOnWriteArrayList<JSONObject>().also { got ->
        connectAs("tok-bob-77c2", "ws-acme-2&type=notification").on(event) { got.add(it[0] as JSONObject) }
    }

    @Test
    fun ownMessageDeletedLeavesEditMode() {
        val heard = bobHears("delete_message")
        val chat = open()
        send(chat, "Wrong chat")
        val muid = row(chat, "Wrong chat").muid
        choose(chat, "Wrong chat", "Edit")
        // Edit first puts the composer into edit mode; deleting that same message must then leave
        // edit mode.
        choose(chat, "Wrong chat", "Delete")
        // A deleted own message reads "You deleted this message " with a trailing space, so it is
        // matched by muid rather than through row.
        settle("deleted") { chat.messageAdapter!!.messageList.any { it.muid == muid && it.message == "You deleted this message " } }
        assertEquals(listOf(View.GONE, false), listOf(chat.ivCancelEdit.visibility, chat.isMessageInEditMode()))
        settle("Bob told") { heard.any { it.getString("muid") == muid } }
    }

    @Test
    fun ownTextEditedForBothMembers() {
        val heard = bobHears("edit_message")
        val chat = open()
        send(chat, "See you at 10")
        choose(chat, "See you at 10", "Edit")
        assertEquals(listOf(View.VISIBLE, "See you at 10"), listOf(chat.ivCancelEdit.visibility, chat.etMessage.text.toString()))
        // Waits for layout so the screenshot shows the cancel icon in place.
        settle("laid out") { !chat.ivCancelEdit.isLayoutRequested }
        screenshot(chat, "chat-edit-mode")
        chat.etMessage.setText("See you at 11")
        chat.ivSend.performClick()
        settle("edited row") { chat.messageAdapter!!.messageList.any { it.message == "See you at 11" } }
        // Sending in edit mode clears the composer and hides the cancel icon.
        assertEquals(listOf(View.GONE, ""), listOf(chat.ivCancelEdit.visibility, chat.etMessage.text.toString()))
        settle("Bob told") { heard.any { it.getString("message") == "See you at 11" } }
    }

    @Test
    fun starAndUnstarKeptOnTheServer() {
        val chat = open()
        choose(chat, "Hi Alice, did you get the report?", "Star")
        settle("starred") { row(chat, "Hi Alice, did you get the report?").isStarred == 1 }
        choose(chat, "Yes, thanks! Reading it now.", "Unstar")
        settle("unstarred") { row(chat, "Yes, thanks! Reading it now.").isStarred == 0 }
        // A second open builds a new home screen and chat that refetch from the server; the two
        // seeded messages must be the first two rows.
        assertEquals(listOf(1, 0), open().messageAdapter!!.messageList.take(2).map { it.isStarred }) // as the server now sends them
    }
}
