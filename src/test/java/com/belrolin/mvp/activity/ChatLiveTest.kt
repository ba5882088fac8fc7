/*
 * Runs ChatActivity under Robolectric against the harness's stub server, while a second socket
 * from connectAs plays Bob: it emits events into the chat and records what the app sends. Each
 * test builds the activity from a JSON "conversation" extra through open, which returns only once
 * the first message fetch has completed. The test then acts on the views and polls with settle,
 * which advances the main looper by 100 ms per check so the app's timers and delayed posts run.
 * Results are read from the adapter's messageList, diffUtilMessageList and ChatDatabase, and from
 * the socket payloads the events helper collects.
 */
package com.belrolin.mvp.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import com.belrolin.mvp.Harness
import com.belrolin.mvp.R
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.model.Message
import io.socket.client.Socket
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

/** The chat screen against the stub server, with Bob acting through his own socket. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatLiveTest : Harness() {
    /**
     * Channel 101 with chat_type 2 and two members, users 2 and 1; its label is the name the
     * typing test expects to see in the typing line.
     */
    private val o2o = """{"channel_id":101,"label":"Bob Baker","chat_type":2,"business_name":"Acme Team","members_info":[{"user_id":2},{"user_id":1}]}"""
    /**
     * Channel 102 with chat_type 3 and three members; the mention test waits for exactly these
     * three members to be fetched.
     */
    private val group = """{"channel_id":102,"label":"Project Apollo","chat_type":3,"business_name":"Acme Team","members_info":[{"user_id":3},{"user_id":2},{"user_id":1}]}"""

    /**
     * The extras lambda runs on the intent after "conversation" is put, so a caller can add or
     * override extras; setup() drives the activity through create, start and resume before the
     * wait begins.
     */
    private fun open(conversation: String, extras: Intent.() -> Unit = {}): ChatActivity {
        val intent = Intent(app, ChatActivity::class.java).putExtra("conversation", conversation).apply(extras)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        settle("messages") { chat.apiGetMessagesCompleted }
        return chat
    }

    // Lets the app's own timers and delayed posts run while waiting.
    private fun settle(what: String, done: () -> Boolean) =
        waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    /**
     * Reads the adapter's list, which is what the rows are bound from; first throws if no row has
     * that muid.
     */
    private fun shown(chat: ChatActivity, muid: String) = chat.messageAdapter!!.messageList.first { it.muid == muid }

    /**
     * The listener runs on the socket's thread while the test thread reads the list, hence the
     * copy-on-write list; the first argument must be a JSONObject, or the cast throws inside the
     * listener.
     */
    private fun events(socket: Socket, event: String) = CopyOnWriteArrayList<JSONObject>().also { list ->
        socket.on(event) { list.add(it[0] as JSONObject) }
    }

    /**
     * Puts each pair and returns the same object, so a payload can be built inline in an emit
     * call.
     */
    private fun JSONObject.with(vararg kv: Pair<String, Any>) = apply { kv.forEach { put(it.first, it.second) } }

    @Test
    fun openLoadsPagesSavesAndStars() {
        // Bob sends 30 notes and the test waits for 30 message_sent acks, so the server holds all
        // of them before the chat asks for its first page.
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        val acks = events(bob, "message_sent")
        for (i in 1..30) bob.emit("message", JSONObject().with("channel_id" to 101, "muid" to "b$i", "message" to "Note $i", "message_type" to 1))
        settle("Bob's notes stored") { acks.size == 30 }
        val chat = open(o2o)
        settle("30 shown") { chat.messageAdapter!!.itemCount == 30 }
        // The first page is persisted per channel id; null from getMessageList keeps the wait
        // going.
        settle("saved") { ChatDatabase.getMessageList(101)?.size == 30 }
        // scrolled to the top, the older page loads in front
        chat.rvMessages.scrollToPosition(0)
        // Scrolling to index 0 triggers the older-page load, which is detected by the arrival of
        // m101-1.
        settle("second page") { chat.messageAdapter!!.messageList.any { it.muid == "m101-1" } }
        // 34 is Bob's 30 notes plus the 4 rows of the older page; the older page is put in front,
        // so m101-1 sits at index 0.
        assertEquals(34, chat.diffUtilMessageList.size)
        assertEquals("m101-1", chat.diffUtilMessageList[0].muid)
        // the stored list holds every loaded message, older pages included
        settle("older page saved") { ChatDatabase.getMessageList(101)?.size == 34 }
        screenshot(chat, "chat")
    }

    @Test
    fun failedLoadShowsRetryThatWorks() {
        // For a URL ending in ":8080/", substringAfterLast gives "8080/", trimEnd drops the slash
        // and the result is 8080; the server is restarted on that same port later.
        val port = server.url().substringAfterLast(':').trimEnd('/').toInt()
        server.stop()
        val intent = Intent(app, ChatActivity::class.java).putExtra("conversation", o2o)
        // The activity is built directly, not through open, because this test waits for the retry
        // row instead of for a completed fetch.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        settle("retry") { chat.llRetry.visibility == View.VISIBLE }
        server.start(port)
        // The retry is tapped only after the server is back; the row must then go GONE once
        // messages load.
        chat.llRetry.performClick()
        settle("messages after retry") { chat.messageAdapter!!.messageList.any { it.muid == "m101-4" } }
        assertEquals(View.GONE, chat.llRetry.visibility)
    }

    @Test
    fun sentTextGoesOutAndIsAcknowledged() {
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        val got = events(bob, "message")
        val chat = open(o2o)
        chat.etMessage.setText("Lunch at noon?")
        chat.ivSend.performClick()
        // Read right after the click with no wait, so the new row must already be in
        // diffUtilMessageList before any server reply.
        val row = chat.diffUtilMessageList.last()
        assertEquals("Lunch at noon?", shown(chat, row.muid).message)
        settle("Bob gets it") { got.any { it.getString("muid") == row.muid } }
        // Status 1 is the value this test takes as acknowledged by the server.
        settle("marked sent") { shown(chat, row.muid).messageStatus == 1 }
    }

    @Test
    fun queuedThreadReplyIsLeftToTheThread() {
        // A thread reply queued for channel 102 before the chat opens; the test checks that
        // sending in the main chat neither emits it nor lists it as a row.
        val reply = Message().apply { muid = "t-queued"; threadMuid = "m102-1"; message = "Later"; messageType = 1; isThreadMessage = true }
        // The unsent map is keyed by muid and keeps insertion order.
        ChatDatabase.setUnsentMessageMapByChannel(102L, linkedMapOf(reply.muid to reply))
        val got = events(connectAs("tok-bob-77c2", "ws-acme-2"), "message")
        val chat = open(group)
        chat.etMessage.setText("Now")
        chat.ivSend.performClick()
        val row = chat.diffUtilMessageList.last()
        settle("marked sent") { shown(chat, row.muid).messageStatus == 1 }
        assertTrue(got.none { it.getString("muid") == "t-queued" })
        assertTrue(chat.diffUtilMessageList.none { it.muid == "t-queued" })
    }

    @Test
    fun queuedWhileOfflineSentOnReconnect() {
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        val chat = open(group)
        settle("connected") { chat.isNetworkConnected }
        // Typing "@" starts the member fetch; waiting for all 3 members now lets the mention list
        // be offered later while the server is down.
        chat.etMessage.append("@")
        settle("members fetched") { chat.membersList.size == 3 }
        val port = server.url().substringAfterLast(':').trimEnd('/').toInt()
        // The server stops only after the members are loaded, so the next send stays in
        // unsentMessageMap.
        server.stop()
        chat.etMessage.setText("Sent later")
        chat.ivSend.performClick()
        val muid = chat.diffUtilMessageList.last().muid
        settle("still queued") { chat.unsentMessageMap.containsKey(muid) }
        // Queued behind it, a message that tags Bob.
        val mentions = chat.findViewById<android.widget.ListView>(R.id.lvMentions)
        chat.etMessage.append("@")
        settle("members offered") { mentions.visibility == View.VISIBLE }
        // Picks the second mention entry; the tagged_users check below expects that entry to be
        // user 2.
        shadowOf(mentions).performItemClick(1)
        chat.ivSend.performClick()
        val tagged = chat.diffUtilMessageList.last().muid
        server.start(port)
        // A fresh socket for Bob after the restart records what the app flushes from its queue.
        val bob2 = connectAs("tok-bob-77c2", "ws-acme-2")
        val got = events(bob2, "message")
        settle("sent on reconnect") { got.any { it.getString("muid") == muid } }
        // optLong(0) yields 0 for a missing entry, so an untagged message fails the check rather
        // than throwing.
        settle("sent with its tag") { got.any { it.getString("muid") == tagged && it.getJSONArray("tagged_users").optLong(0) == 2L } }
        // The ack must both drop the muid from the queue and set the row's status to 1.
        settle("acknowledged") { !chat.unsentMessageMap.containsKey(muid) && shown(chat, muid).messageStatus == 1 }
    }

    @Test
    fun otherMembersMessageAppearsAndChatIsRead() {
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        val reads = events(bob, "read_all")
        val chat = open(o2o)
        bob.emit("message", JSONObject().with("channel_id" to 101, "muid" to "live-1", "message" to "Are you there?", "message_type" to 1))
        settle("shown") { chat.messageAdapter!!.messageList.any { it.muid == "live-1" } }
        assertEquals("Are you there?", shown(chat, "live-1").message)
        // Showing a live message must make the app emit read_all for user 1.
        settle("read by Alice") { reads.any { it.getLong("user_id") == 1L } }
    }

    @Test
    fun typingIsSentAndShown() {
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        val started = events(bob, "typing_start")
        val stopped = events(bob, "typing_stop")
        val chat = open(o2o)
        // Three typed characters must produce typing_start and then, as settle advances the clock,
        // typing_stop.
        chat.etMessage.setText("Hel")
        settle("Bob sees typing") { started.isNotEmpty() }
        settle("and its end") { stopped.isNotEmpty() }
        val typing = chat.findViewById<android.widget.TextView>(R.id.tvTyping)
        bob.emit("typing_start", JSONObject().with("channel_id" to 101))
        // The typing line names the conversation's label, taken from the "label" field of the
        // extra.
        settle("Bob typing shown") { typing.visibility == View.VISIBLE && typing.text.contains("Bob Baker") }
        bob.emit("typing_stop", JSONObject().with("channel_id" to 101))
        settle("Bob typing gone") { typing.visibility == View.GONE }
    }

    @Test
    fun presenceShowsOnlineThenLastSeen() {
        val chat = open(o2o)
        // Before Bob connects the header shows "Last seen …" with no green dot; his connect flips
        // it to "online", and his close reverts it.
        settle("last seen") { chat.llStatus!!.visibility == View.VISIBLE && chat.tvInfo!!.text.startsWith("Last seen ") && chat.ivGreenDot!!.visibility == View.GONE }
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        settle("online") { chat.tvInfo!!.text == "online" && chat.ivGreenDot!!.visibility == View.VISIBLE }
        bob.close()
        settle("last seen again") { chat.tvInfo!!.text.startsWith("Last seen ") && chat.ivGreenDot!!.visibility == View.GONE }
    }

    @Test
    fun reactionsGoBothWays() {
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        val got = events(bob, "reaction")
        val chat = open(group)
        // Alice long-presses Carol's message and picks the first reaction
        chat.openBottomSheet("m102-2", false, IntArray(2))
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.listView.performItemClick(null, 0, 0)
        settle("published") { got.any { it.getString("muid") == "m102-2" } }
        // The published emoji must equal the first entry of the sheet's list.
        assertEquals("\uD83D\uDC4D", got.last().getString("user_reaction_emoji"))
        // User ids are stored as strings in a reaction's users list; "1" is the app's own user.
        assertTrue(shown(chat, "m102-2").userReaction.reaction.any { it.users.contains("1") })
        bob.emit("reaction", JSONObject().with("channel_id" to 102, "muid" to "m102-2", "user_reaction_emoji" to "\uD83D\uDE02"))
        // Bob's reaction must be attributed to user "2" only.
        settle("Bob's reaction shown") { shown(chat, "m102-2").userReaction.reaction.any { it.reaction == "\uD83D\uDE02" && it.users == listOf("2") } }
    }

    @Test
    fun pollVoteAndThreadReplyUpdateRows() {
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        val chat = open(group)
        // Bob moves his vote from Pizza to Salad
        bob.emit("poll_vote", JSONObject().with("channel_id" to 102, "muid" to "m102-2", "answer_index" to 2))
        // Bob's vote had been on Pizza (seeded counts 1, 1, 0); moving it to index 2 gives 0, 1,
        // 1.
        settle("counts") { shown(chat, "m102-2").pollDetail.getPollAnswerCount().map { it.count } == listOf(0, 1, 1) }
        bob.emit("thread_message", JSONObject().with("channel_id" to 102, "muid" to "m102-1", "thread_muid" to "t-bob", "message" to "Count me in"))
        // Bob's reply raises the thread count to 3, and the last thread entry belongs to user 2.
        settle("reply count") { shown(chat, "m102-1").threadMessageCount == 3 }
        assertEquals(2L, shown(chat, "m102-1").thread_message_data.last().userId)
    }
}
