/*
 * Runs the storage, REST and socket layers end to end by driving the home and chat screens against
 * the test server. openHome builds MainActivity and keeps its first pager fragment in a shared
 * field; openChat opens home, waits for bound conversation rows, taps the row of the wanted
 * channel and builds the chat from the intent that tap started. Tests then send through a second
 * socket client, stop the server to force offline paths, clear in-memory state so values must be
 * read back from storage, and call a REST endpoint directly with a resolver that records the
 * failure.
 */
package com.belrolin.mvp.store

import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.Harness
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity
import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.adapter.ConversationAdapter
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.fragment.GetAllConversationResolver
import com.belrolin.mvp.fragment.HomeFragment
import com.belrolin.mvp.model.FuguGetConversationsResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver
import com.belrolin.mvp.retrofit.RestClient
import android.os.Looper
import java.time.Duration
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import retrofit2.Response
import com.belrolin.mvp.fugudatabase.CommonData as Settings

/** Storage, REST and socket layers, run through the home and chat screens. */
@RunWith(RobolectricTestRunner::class)
class StorageNetworkTest : Harness() {
    /**
     * Set only by openHome, so any test that reads it must call openHome first.
     */
    private lateinit var home: HomeFragment

    private fun openHome(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home = main.pagerAdapter!!.fragments[0] as HomeFragment
        return main
    }

    // Home loads, then a tap on the row of the channel opens the chat as the app does.
    private fun openChat(channelId: Long): ActivityController<ChatActivity> {
        val main = openHome()
        val rv = main.findViewById<RecyclerView>(R.id.rvConversation)
        // Both counts are required: the adapter can report items before the RecyclerView has laid
        // out child views, and the holder lookup below needs a bound row.
        waitFor("rows") { (rv.adapter?.itemCount ?: 0) >= 4 && rv.childCount >= 4 }
        // The row is found by channel id; a missing channel gives -1 and the holder lookup on the
        // next line fails.
        val pos = (rv.adapter as ConversationAdapter).conversations.indexOfFirst { it.channelId == channelId }
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        val intent = shadowOf(main).nextStartedActivity
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        // The chat is returned only once it holds message history from the server.
        waitFor("history") { chat.get().diffUtilMessageList.isNotEmpty() }
        return chat
    }

    @Test
    fun secondClientMessageAndOwnAckReachTheSocketCallback() {
        val chat = openChat(101).get()
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        // Sent from another user's socket on the same channel; the chat must show it with the same
        // muid and text.
        bob.emit("message", JSONObject().put("channel_id", 101).put("muid", "bob-new").put("message", "Hi from Bob").put("message_type", 1))
        waitFor("Bob's message") { chat.diffUtilMessageList.any { it.muid == "bob-new" && it.message == "Hi from Bob" } }
        chat.etMessage.setText("Hello Bob")
        chat.ivSend.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the send waits 500 ms
        // The outgoing message is appended at the end of the list.
        val mine = chat.diffUtilMessageList.last()
        assertEquals("Hello Bob", mine.message)
        // Acknowledged: sent (1), or already read (3) where Bob's message also came through the push path after the tap.
        waitFor("acknowledgement") { chat.messagesMap[mine.muid]!!.messageStatus in listOf(1, 3) && chat.unsentMessageMap.isEmpty() }
    }

    @Test
    fun storedDataIsThereAfterRestart() {
        val controller = openChat(101)
        val chat = controller.get()
        // With the server stopped the send gets no acknowledgement, so the message stays in the
        // unsent store.
        server.stop() // offline: the next message stays unsent
        chat.etMessage.setText("Sent offline")
        chat.ivSend.performClick()
        chat.etMessage.setText("half typed")
        // Tearing the activity down runs its save path, which stores the unsent message and the
        // half-typed draft per channel.
        controller.pause().stop().destroy()
        waitFor("saved") {
            ChatDatabase.getUnsentMessageMapByChannel(101L).values.any { it.message == "Sent offline" } &&
                ChatDatabase.getUnsentTypedMessage(101L) == "half typed"
        }
        // A new process: nothing in memory, all read back from storage.
        CommonData.commonResponse = null
        CommonData.currentSignedInPosition = 0
        ChatDatabase.callNotificationsMap.clear()
        // The stored server URL setting still matches the test server after the reset.
        assertEquals(server.url(), Settings.getOCServerUrl())
        assertEquals("Alice Archer", CommonData.getCommonResponse().data.workspacesInfo[0].fullName)
        // The conversation map, keyed by workspace key, holds the four seeded channels.
        assertEquals(setOf(101L, 102L, 103L, 104L), ChatDatabase.getConversationMap("sk-acme-3b9d").keys)
        // The offline message is kept with status 0, not the acknowledged values 1 or 3.
        assertTrue(ChatDatabase.getMessageList(101L).any { it.message == "Sent offline" && it.messageStatus == 0 })
        assertTrue(ChatDatabase.getMessageMap(101L).values.any { it.message == "Sent offline" })
        // The chat opened again shows the draft and the unsent message.
        val again = Robolectric.buildActivity(ChatActivity::class.java, chat.intent).setup().get()
        waitFor("draft restored") { again.etMessage.text.toString() == "half typed" }
        assertTrue(again.unsentMessageMap.values.any { it.message == "Sent offline" })
    }

    @Test
    fun failedCallsReachFailureWithServerStatusAndMessage() {
        var error: APIError? = null
        // Records the failure only; success is ignored because both calls here are expected to
        // fail.
        val resolver = object : ResponseResolver<FuguGetConversationsResponse>() {
            override fun success(t: FuguGetConversationsResponse?) {}
            override fun failure(e: APIError) { error = e }
        }
        // An unknown workspace key makes the server answer 400 with a message, which arrives as
        // the error's statusCode and message.
        RestClient.getApiInterface().getConversations("tok-alice-5e1f", "sk-unknown", 1, 1, mapOf()).enqueue(resolver)
        waitFor("failure") { error != null }
        assertEquals(400, error!!.statusCode)
        assertEquals("Unknown workspace", error!!.message)
        // The home screen's resolver: 405 asks for a change of workspace.
        openHome()
        val body = ResponseBody.create(MediaType.parse("application/json"), """{"statusCode":405,"message":"Switch workspace"}""")
        // The home resolver is called directly with a 405 error response and no Call, and sets
        // changeBusiness on the fragment.
        GetAllConversationResolver(home).onResponse(null, Response.error(405, body))
        assertTrue(home.changeBusiness)
        // No server: a network error.
        error = null
        // With the server gone the call fails before any HTTP status exists, so the resolver
        // reports status 0 and its NETWORK_ERROR text.
        server.stop()
        RestClient.getApiInterface().getConversations("tok-alice-5e1f", "sk-acme-3b9d", 1, 1, mapOf()).enqueue(resolver)
        waitFor("network failure") { error != null }
        assertEquals(0, error!!.statusCode)
        assertEquals(ResponseResolver.NETWORK_ERROR, error!!.message)
    }
}
