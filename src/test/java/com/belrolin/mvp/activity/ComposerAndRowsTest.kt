/*
 * Exercises the emoji keyboard of the chat and thread composers, and what MessageAdapter rows draw
 * in channel 102: star, reaction chips, poll answers, reply counts and formatted text. Rows are
 * reached through row, which scrolls the RecyclerView to a message and polls until a view holder
 * is bound at that position. Bob's socket emits reaction, poll_vote, thread_message and message
 * events, and each step waits until the matching row redraws. pickEmoji opens the popup, reports
 * the keyboard as up, and clicks the first EmojiImageView found in the popup window.
 */
package com.belrolin.mvp.activity

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.Harness
import com.belrolin.mvp.R
import com.belrolin.mvp.adapter.MessageAdapter
import com.vanniktech.emoji.EmojiImageView
import com.vanniktech.emoji.EmojiPopup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The composers' emoji keyboard, and what a chat row draws, in the group chat 102 with Bob on his own socket. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposerAndRowsTest : Harness() {
    /**
     * Unlike the other chat tests, this conversation carries no members_info.
     */
    private val group = """{"channel_id":102,"label":"Project Apollo","chat_type":3,"business_name":"Acme Team"}"""

    private fun settle(what: String, done: () -> Boolean) =
        waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    private fun open(): ChatActivity {
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("conversation", group)).setup().get()
        settle("messages") { chat.apiGetMessagesCompleted }
        return chat
    }

    /**
     * The index is looked up again on every check, because arriving messages can shift positions;
     * a holder exists only once that position has been laid out.
     */
    private fun row(rv: RecyclerView, muid: String): MessageAdapter.MessageViewHolder {
        var h: RecyclerView.ViewHolder? = null
        settle("row $muid") {
            val i = (rv.adapter as MessageAdapter).messageList.indexOfFirst { it.muid == muid }
            rv.scrollToPosition(i)
            h = rv.findViewHolderForAdapterPosition(i)
            h != null
        }
        // Assumes the bound holder is a MessageViewHolder; any other holder type makes the cast
        // throw.
        return h as MessageAdapter.MessageViewHolder
    }

    /**
     * Every child must be a TextView; poll lines come back as, e.g., "Pizza   1".
     */
    private fun texts(ll: LinearLayout) = (0 until ll.childCount).map { (ll.getChildAt(it) as TextView).text.toString() }

    /**
     * Depth-first search in child order; null when the tree holds no EmojiImageView.
     */
    private fun firstEmoji(v: View): EmojiImageView? = v as? EmojiImageView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstEmoji(g.getChildAt(it)) } }

    // Taps the emoji button, lets the keyboard answer that it is up, and picks the first emoji shown.
    private fun pickEmoji(button: View, popup: () -> EmojiPopup?) {
        button.performClick()
        // The popup is read after the click, not before; !! fails the test if there is none.
        popup()!!.onReceiveResult(0, null)
        var emoji: EmojiImageView? = null
        // The keyboard is found through the application's latest PopupWindow.
        settle("emoji keyboard") { emoji = shadowOf(app).latestPopupWindow?.contentView?.let(::firstEmoji); emoji != null }
        emoji!!.performClick()
    }

    @Test
    fun emojiChosenLandsInTheChatAndThreadBoxes() {
        val chat = open()
        chat.etMessage.setText("Hi ")
        // The cursor sits after "Hi ", so the emoji is inserted there; the assertion checks that
        // the text grew past 3 and kept its prefix.
        chat.etMessage.setSelection(3)
        pickEmoji(chat.findViewById(R.id.tvEmoji)) { chat.emojiPopup }
        assertTrue(chat.etMessage.text.length > 3 && chat.etMessage.text.startsWith("Hi "))

        // Lets delayed work on the main looper finish before the replies label is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        row(chat.rvMessages, "m102-1").tvReplies.performClick()
        // The thread screen is built from the intent the replies tap started.
        val thread = Robolectric.buildActivity(FuguInnerChatActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        pickEmoji(thread.findViewById(R.id.tvEmoji)) { thread.emojiPopup }
        assertTrue(thread.findViewById<EditText>(R.id.etMsg).text.isNotEmpty())
    }

    @Test
    fun rowShowsFormattedTextStarReactionsPollAndThread() {
        // Alice has starred the kick-off message.
        reseed { it.replace("\"starred\": [\"m101-2\"]", "\"starred\": [\"m101-2\", \"m102-1\"]") }
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        // Records Bob's incoming poll_vote payloads; the listener runs on the socket's thread.
        val votes = CopyOnWriteArrayList<JSONObject>().also { list -> bob.on("poll_vote") { list.add(it[0] as JSONObject) } }
        val chat = open()
        val rv = chat.rvMessages
        fun JSONObject.with(vararg kv: Pair<String, Any>) = apply { kv.forEach { put(it.first, it.second) } }

        settle("star, reaction and repliers") {
            // A reaction chip reads as emoji, space and count; the kick-off message must show 2
            // repliers.
            row(rv, "m102-1").let { it.tvStar.visibility == View.VISIBLE && texts(it.llReactions) == listOf("\uD83D\uDC4D 1") && it.llRepliers.childCount == 2 }
        }
        // Answer text, three spaces, then the vote count, in answer order.
        assertEquals(listOf("Pizza   1", "Sushi   1", "Salad   0"), texts(row(rv, "m102-2").llPoll))

        bob.emit("reaction", JSONObject().with("channel_id" to 102, "muid" to "m102-2", "user_reaction_emoji" to "\uD83D\uDE02"))
        settle("Bob's reaction drawn") { texts(row(rv, "m102-2").llReactions) == listOf("\uD83D\uDE02 1") }
        bob.emit("poll_vote", JSONObject().with("channel_id" to 102, "muid" to "m102-2", "answer_index" to 2))
        // Moving Bob's vote to index 2 takes Pizza from 1 to 0 and Salad from 0 to 1.
        settle("Bob's vote drawn") { texts(row(rv, "m102-2").llPoll) == listOf("Pizza   0", "Sushi   1", "Salad   1") }
        row(rv, "m102-2").llPoll.getChildAt(0).performClick()
        settle("Alice's vote drawn and relayed") {
            // Alice's tap marks her own answer with a check and raises Pizza back to 1; the vote
            // must also reach Bob with user_id 1.
            texts(row(rv, "m102-2").llPoll)[0] == "✓ Pizza   1" && votes.any { it.getLong("user_id") == 1L }
        }
        bob.emit("thread_message", JSONObject().with("channel_id" to 102, "muid" to "m102-1", "thread_muid" to "t-bob", "message" to "Count me in"))
        // Two seeded repliers plus Bob give "3 replies".
        settle("reply count") { row(rv, "m102-1").tvReplies.text == "3 replies" }

        bob.emit("message", JSONObject().with("channel_id" to 102, "muid" to "fmt", "message" to "*Pizza* _now_ at https://example.com", "message_type" to 1))
        settle("formatted text") { chat.messageAdapter!!.messageList.any { it.muid == "fmt" } }
        val text = row(rv, "fmt").tvMessage.text as Spanned
        // The asterisks and underscores are removed from the shown text; the link stays as
        // written.
        assertEquals("Pizza now at https://example.com", text.toString())
        // Expects exactly two style spans, bold listed before italic, plus one URLSpan for the
        // link.
        assertEquals(listOf(android.graphics.Typeface.BOLD, android.graphics.Typeface.ITALIC), text.getSpans(0, text.length, StyleSpan::class.java).map { it.style })
        assertEquals(1, text.getSpans(0, text.length, URLSpan::class.java).size)
        screenshot(chat, "chat_rows")
    }
}
