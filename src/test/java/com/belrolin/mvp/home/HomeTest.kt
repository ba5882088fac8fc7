/*
 * Runs the home screen against the stub server under Robolectric and checks that it follows server
 * and socket events: workspace switches, pushed messages, pins, clears, network loss, call state,
 * notifications, member removal, trial checks, shared text and the pager. openHome keeps the
 * ActivityController in a field so tests can pause, resume, destroy or recreate the screen, and
 * waits until the home fragment lists at least four conversations. Other members act through
 * connectAs sockets and direct HTTP calls, while the app's side is read from the adapter's list,
 * ChatDatabase and views on screen. tick steps the main looper's virtual clock for delayed work,
 * and shown finds the last visible dialog whose message contains a text.
 */
package com.belrolin.mvp.home

import android.app.ActivityManager
import android.app.Dialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.Harness
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity
import com.belrolin.mvp.activity.CreateWorkspaceActivity
import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.fragment.HomeFragment
import com.belrolin.mvp.groupTasks.TaskCalendarFragment
import com.belrolin.mvp.meet.MeetFragment
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.service.NotificationSockets
import com.belrolin.mvp.socket.SocketConnection
import com.belrolin.mvp.ui.profile.ProfileActivity
import com.belrolin.mvp.videoCall.FuguCallActivity
import com.belrolin.mvp.service.VideoCallService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import stubserver.StubServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import android.app.ActivityManager.RunningServiceInfo
import com.belrolin.mvp.fugudatabase.CommonData as FuguData

/** The home screen, each test run against the stub server as a user would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest : Harness() {
    /**
     * The key under which ChatDatabase keeps the first workspace's conversations, also sent as
     * app_secret_key on the direct HTTP call.
     */
    private val acme = "sk-acme-3b9d"
    /**
     * Set by each openHome, and replaced when a test builds the screen again from a notification.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * The optional intent is handed to MainActivity, so a test can open home as a share target.
     */
    private fun openHome(intent: Intent? = null): Pair<MainActivity, HomeFragment> {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val home = controller.get().pagerAdapter!!.fragments[0] as HomeFragment
        waitFor("conversations") { home.conversationList.size >= 4 }
        return controller.get() to home
    }

    /**
     * Returns null when the channel is not listed, which tests use to check that a row was
     * removed.
     */
    private fun row(home: HomeFragment, id: Long): FuguConversation? = home.conversationAdapter!!.conversations.firstOrNull { it.channelId == id }

    private fun rowView(a: MainActivity, home: HomeFragment, id: Long): View {
        val rv = a.findViewById<RecyclerView>(R.id.rvConversation)
        // An unknown id gives index -1, for which no holder ever appears, so the wait below cannot
        // succeed.
        val i = home.conversationAdapter!!.conversations.indexOfFirst { it.channelId == id }
        waitFor("row $id laid out") { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Advances the main looper's clock, for the screen's delayed steps. */
    private fun tick(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Builds the JSON that the other members emit as a socket message: channel, muid, text and
     * message_type 1.
     */
    private fun message(channelId: Long, muid: String, text: String) =
        JSONObject().put("channel_id", channelId).put("muid", muid).put("message", text).put("message_type", 1)

    private fun switchTo(a: MainActivity, home: HomeFragment, name: String) {
        // Tapping the title opens the workspace list.
        a.tvHomeTitle.performClick()
        val spaces = home.requireView().findViewById<LinearLayout>(R.id.llSpaces)
        // More than one child means the list has been filled; the entry whose text matches exactly
        // is then tapped.
        waitFor("workspace list") { spaces.childCount > 1 }
        (0 until spaces.childCount).map { spaces.getChildAt(it) as TextView }.first { it.text == name }.performClick()
    }

    /**
     * Returns the newest dialog that is still showing and whose message view contains the text, or
     * null.
     */
    private fun shown(text: String): Dialog? = ShadowDialog.getShownDialogs().lastOrNull {
        it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.contains(text) == true
    }

    // Switching workspace reloads the list and title and connects the socket for the new workspace.
    @Test
    fun switchingWorkspaceReloadsListTitleAndSocket() {
        val (a, home) = openHome()
        switchTo(a, home, "Riverside Club")
        // After the switch only channel 201 may be listed, so the first workspace's rows are gone.
        waitFor("river shown") { tick(); a.tvHomeTitle.text == "Riverside Club" && home.conversationAdapter!!.conversations.map { it.channelId } == listOf(201L) }
        waitForAppSocket(SocketConnection::class.java)
        // A message from another member of the new workspace must reach the app over its new
        // socket and land on the row.
        connectAs("tok-bob-77c2", "ws-river-2").emit("message", message(201, "r-1", "Rowing on Sunday"))
        waitFor("river message on the row") { row(home, 201)?.message == "Rowing on Sunday" }
        screenshot(a, "home-river")
    }

    // Another member's message updates its row; one in an unlisted channel fetches the channel.
    @Test
    fun socketMessageUpdatesRowOrFetchesUnknownChannel() {
        val (a, home) = openHome()
        waitForAppSocket(SocketConnection::class.java)
        // Channel 103 is taken out of the stored map; the next push must leave it off the list
        // until a message for it arrives.
        ChatDatabase.setConversationMap(ChatDatabase.getConversationMap(acme).apply { remove(103L) }, acme)
        connectAs("tok-bob-77c2", "ws-acme-2").emit("message", message(101, "b-1", "Lunch at noon?"))
        waitFor("row 101 updated") { row(home, 101)?.message == "Lunch at noon?" && row(home, 103) == null }
        val r = row(home, 101)!!
        // The row takes the sender's full name and member info from the pushed message.
        assertEquals("Bob Baker", r.last_sent_by_full_name)
        assertEquals(2L, r.membersInfo!![0].userId)
        assertEquals(101L, home.conversationAdapter!!.conversations[1].channelId) // newest after the pinned one
        assertEquals("Lunch at noon?", rowView(a, home, 101).findViewById<TextView>(R.id.tvMessage).text.toString())
        // A message in channel 103, now unknown to the app, must make it fetch that channel and
        // add its row.
        connectAs("tok-carol-90ad", "ws-acme-3").emit("message", message(103, "c-1", "Ping"))
        waitFor("unknown channel fetched") { row(home, 103)?.message == "Ping" }
    }

    // A read_all from the user's other device clears the row's unread count.
    @Test
    fun readAllOfSignedInUserClearsUnreadCount() {
        val (_, home) = openHome()
        // The seeded unread count of channel 101 is 2.
        assertEquals(2, row(home, 101)!!.unreadCount)
        waitForAppSocket(SocketConnection::class.java)
        // read_all sent with the signed-in user's own token and user_id 1 stands for a read on
        // another device.
        connectAs("tok-alice-5e1f", "ws-acme-1").emit("read_all", JSONObject().put("channel_id", 101).put("user_id", 1))
        waitFor("unread cleared") { row(home, 101)?.unreadCount == 0 }
        // The cleared count must be stored as well as shown.
        assertEquals(0, ChatDatabase.getConversationMap(acme)[101L]!!.unreadCount)
    }

    // Pins from the user's other device reorder the list.
    @Test
    fun pinAndUnpinReorderTheList() {
        val (_, home) = openHome()
        waitForAppSocket(SocketConnection::class.java)
        val other = connectAs("tok-alice-5e1f", "ws-acme-1")
        other.emit("pin_chat", JSONObject().put("channel_id", 103))
        // Pinning 103 puts it next to the already pinned 102 at the top; their order between them
        // is not checked.
        waitFor("103 pinned") { home.conversationAdapter!!.conversations.take(2).map { it.channelId }.toSet() == setOf(102L, 103L) }
        other.emit("unpin_chat", JSONObject().put("channel_id", 102))
        // Unpinning 102 leaves 103 first and marks 102 as not pinned.
        waitFor("102 unpinned") { home.conversationAdapter!!.conversations[0].channelId == 103L && row(home, 102)?.isPinned == false }
        // The new pin must reach the stored map too.
        waitFor("stored") { ChatDatabase.getConversationMap(acme)[103L]!!.isPinned }
    }

    // A chat is cleared from home (messages, files, row), and by push after a clear on another device.
    @Test
    fun clearChatFromHomeAndByPush() {
        val (a, home) = openHome()
        // Falls back to the internal files directory when external storage is not available.
        val file = File(app.getExternalFilesDir(null) ?: app.filesDir, "review.pdf").apply { writeText("pdf") }
        val stored = Message().apply { muid = "m103-1"; message = "x"; fileName = "review.pdf"; url = "u/review.pdf"; filePath = file.path }
        ChatDatabase.setMessageList(arrayListOf(stored), 103L) // as the chat screen stores them
        ChatDatabase.setMessageMap(linkedMapOf("m103-1" to stored), 103L)
        // A long press on the row opens its menu, and item 0 of that menu clears the chat.
        rowView(a, home, 103).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 0, 0) }
        // Clearing must remove both the row and the downloaded file.
        waitFor("row 103 and its file removed") { row(home, 103) == null && !file.exists() }
        assertTrue(ChatDatabase.getMessageList(103L).isEmpty() && ChatDatabase.getMessageMap(103L).isEmpty())
        // The push that follows comes over the notification socket, so the test waits for it
        // first.
        waitForAppSocket(NotificationSockets::class.java)
        ChatDatabase.setMessageList(arrayListOf(Message().apply { muid = "m101-1"; message = "y" }), 101L)
        // Clears channel 101 over HTTP as the same user, with the token and key in request
        // headers, as another device would.
        val http = URL(server.url() + "chat/clearChatHistory?channel_id=101&en_user_id=ws-acme-1").openConnection() as HttpURLConnection
        http.setRequestProperty("access_token", "tok-alice-5e1f")
        http.setRequestProperty("app_secret_key", acme)
        assertEquals(200, http.responseCode)
        // The push must remove row 101 and its stored messages.
        waitFor("row 101 removed by push") { row(home, 101) == null && ChatDatabase.getMessageList(101L).isEmpty() }
    }

    // Tapping a one-to-one chat's icon opens the other member's profile.
    @Test
    fun tappingIconOpensOtherMembersProfile() {
        val (a, home) = openHome()
        rowView(a, home, 103).findViewById<View>(R.id.ivChannelIcon).performClick()
        waitFor("profile opened") { shadowOf(a).peekNextStartedActivity() != null }
        val intent = shadowOf(a).nextStartedActivity
        // Tapping the icon of one-to-one chat 103 must start the profile screen.
        assertEquals(ProfileActivity::class.java.name, intent.component!!.className)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        // The profile fills in the other member's name after loading.
        waitFor("Carol's name") { profile.findViewById<TextView>(R.id.tvProfileName).text == "Carol Chen" }
    }

    // The banner is red when offline, orange then green (hidden) when back; the socket and sending resume.
    @Test
    fun internetBannerFollowsNetworkAndSendingResumes() {
        val (a, _) = openHome()
        val cm = a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so the connection can be put back later.
        val info = cm.activeNetworkInfo
        val network = ShadowNetwork.newInstance(7)
        shadowOf(cm).setActiveNetworkInfo(null)
        // Clearing the network info and telling every registered callback that the network was
        // lost must show the not-connected banner.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        waitFor("red banner") { a.llInternet!!.visibility == View.VISIBLE && a.tvStatus!!.text == a.getString(R.string.fugu_not_connected_to_internet) }
        // The socket is dropped by hand, so it must be reconnected by the network coming back.
        SocketConnection.disconnectSocket()
        // A queued unsent text in channel 101 must go out once the app is back online.
        ChatDatabase.setUnsentMessageMapByChannel(101L, linkedMapOf("o-1" to Message().apply { muid = "o-1"; message = "sent later"; messageType = 1; sentAtUtc = "2026-01-01T10:00:00.000Z" }))
        shadowOf(cm).setActiveNetworkInfo(info)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        waitFor("orange banner") { a.tvStatus!!.text == a.getString(R.string.fugu_connecting) }
        // The banner shows connecting first, then hides once the connection is back.
        waitFor("banner hidden") { tick(); a.llInternet!!.visibility == View.GONE }
        waitFor("message sent") { tick(); ChatDatabase.getUnsentMessageMapByChannel(101L).isEmpty() }
        // The last status text left on the hidden banner is connected.
        assertEquals(a.getString(R.string.fugu_connected), a.tvStatus!!.text)
    }

    // The "return to call" bar shows while a call service runs and hides when it ends.
    @Test
    fun returnToCallBarWhileCallRuns() {
        val am = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager)
        // The faked running-services list has the call service in it, which must show the
        // return-to-call bar on open.
        am.setServices(listOf(RunningServiceInfo().apply { service = ComponentName(app, VideoCallService::class.java) }))
        val (a, _) = openHome()
        assertEquals(View.VISIBLE, a.tvReturnCall!!.visibility)
        a.tvReturnCall!!.performClick()
        // Tapping the bar must start the call screen.
        assertEquals(FuguCallActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        am.setServices(emptyList())
        // With the service list empty, the video_call_intent broadcast makes home check again and
        // hide the bar after its delayed steps.
        LocalBroadcastManager.getInstance(a).sendBroadcast(Intent("video_call_intent"))
        tick(1000)
        assertEquals(View.GONE, a.tvReturnCall!!.visibility)
    }

    // Queued messages go out one by one on return to home, each ack removing it.
    @Test
    fun unsentMessagesSentInTurn() {
        val (_, home) = openHome()
        fun unsent(muid: String, text: String) = Message().apply { this.muid = muid; message = text; messageType = 1; sentAtUtc = "2026-01-01T10:00:00.000Z" }
        ChatDatabase.setUnsentMessageMapByChannel(101L, linkedMapOf("u-1" to unsent("u-1", "first"), "u-2" to unsent("u-2", "second").apply { taggedUsers = arrayListOf(2L) }))
        // The thread reply is keyed by t-1, its threadMuid, while its own muid is m102-1.
        ChatDatabase.setUnsentMessageMapByChannel(102L, linkedMapOf("t-1" to unsent("m102-1", "a reply").apply { isThreadMessage = true; threadMuid = "t-1" }))
        val got = CopyOnWriteArrayList<String>()
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        val tags = CopyOnWriteArrayList<String>()
        // Records each plain message's text and its tagged_users list as text, in the order they
        // arrive.
        bob.on("message") { JSONObject(it[0].toString()).let { m -> got.add(m.getString("message")); tags.add(m.get("tagged_users").toString()) } }
        bob.on("thread_message") { got.add(JSONObject(it[0].toString()).getString("message")) }
        waitForAppSocket(SocketConnection::class.java)
        // Pausing and resuming home is what makes it send the queued messages.
        controller.pause().resume()
        waitFor("all sent") { tick(); got.size == 3 && listOf(101L, 102L).all { ChatDatabase.getUnsentMessageMapByChannel(it).isEmpty() } }
        assertEquals(listOf("a reply", "first", "second"), got) // in the list's order, pinned 102 first
        assertEquals(listOf("[]", "[2]"), tags) // each with the members tagged when it was written
        // The last sent text must show on the row as the user's own message.
        waitFor("own message on the row") { row(home, 101)?.message == "second" }
    }

    // Opening home clears the workspace's call notifications; a switch clears the other's.
    @Test
    fun homeClearsCallNotifications() {
        val nm = app.getSystemService(NotificationManager::class.java)
        // Two call notifications, both tagged CALL, with ids 1 and 2.
        for (b in 1..2) nm.notify("CALL", b, NotificationCompat.Builder(app, "calls").setSmallIcon(android.R.drawable.sym_call_missed).build())
        // The stored call map puts notification 1 under key 1 and notification 2 under key 2; the
        // test expects key 1's to be cleared on open.
        FuguData.put("chat_db", "call_notifications", mapOf(1 to listOf(1), 2 to listOf(2)))
        ChatDatabase.getCallNotificationsMap()
        val (a, home) = openHome()
        waitFor("acme's call notification gone") { shadowOf(nm).getNotification("CALL", 1) == null }
        // The other workspace's call notification must stay until that workspace is opened.
        assertNotNull(shadowOf(nm).getNotification("CALL", 2))
        switchTo(a, home, "Riverside Club")
        waitFor("river's call notification gone") { tick(); shadowOf(nm).getNotification("CALL", 2) == null }
        // Once both are cleared, the stored call map is empty.
        assertTrue(ChatDatabase.getCallNotificationsMap().isEmpty())
    }

    // A message notification of the other workspace opens its chat there, once: not again when home is recreated.
    @Test
    fun messageNotificationOpensChatInItsWorkspaceOnce() {
        reseed { it.replace("\"trial_expired\": true, \"open\": true", "\"trial_expired\": false, \"open\": true") } // River's trial lifted
        openHome()
        waitForAppSocket(NotificationSockets::class.java)
        connectAs("tok-bob-77c2", "ws-river-2").emit("message", message(201, "r-1", "Rowing on Sunday"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The message from the second workspace must be notified with tag MESSAGE and id 201.
        waitFor("notified") { nm.getNotification("MESSAGE", 201) != null }
        controller.pause().stop().destroy() // the tap clears the home screen and opens a new one
        // savedIntent is the intent the notification's PendingIntent would deliver on a tap.
        controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(nm.getNotification("MESSAGE", 201).contentIntent).savedIntent).setup()
        waitFor("chat opened") { tick(); shadowOf(controller.get()).peekNextStartedActivity() != null }
        // The home opened from the notification must switch to the message's workspace before
        // opening the chat.
        assertEquals("Riverside Club", controller.get().tvHomeTitle.text)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(controller.get()).nextStartedActivity).setup().get()
        // The chat must list both the seeded message and the pushed one.
        waitFor("river's messages") { chat.messageAdapter!!.messageList.map { it.muid }.containsAll(listOf("m201-1", "r-1")) }
        controller.recreate()
        tick(1000)
        // After recreate nothing is started again, so the notification's intent acts only once.
        assertEquals(null, shadowOf(controller.get()).peekNextStartedActivity())
    }

    // A user removed from the current space by its owner is told so, then moved to the first workspace.
    @Test
    fun removedUserIsToldAndMovedToFirstWorkspace() {
        val (a, home) = openHome()
        switchTo(a, home, "Riverside Club")
        // Waits for the second workspace and its notification socket before the removal is sent.
        waitFor("river") { tick(); a.tvHomeTitle.text == "Riverside Club" && appSocketUp(NotificationSockets::class.java) }
        // Removing user 1 from the current workspace must tell the user with a dialog.
        connectAs("tok-bob-77c2", "ws-river-2").emit("remove_member", JSONObject().put("user_id", 1))
        waitFor("told") { shown("no longer part of this space") != null }
        (shown("no longer part of this space") as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // OK must move the user to the first workspace and load its rows.
        waitFor("moved to Acme") { tick(); a.tvHomeTitle.text == "Acme Team" && row(home, 101) != null }
        // Only one workspace remains in the list.
        assertEquals(1, a.workspacesInfoList!!.size)
    }

    // Removed from another space while the app is in the background: that space, not the current one, is dropped.
    @Test
    fun removalFromAnotherSpaceInBackgroundDropsThatSpace() {
        openHome()
        waitForAppSocket(NotificationSockets::class.java)
        // Marking the app's own process as cached puts it in the background as the app sees it.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            pid = android.os.Process.myPid(); importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
        connectAs("tok-bob-77c2", "ws-river-2").emit("remove_member", JSONObject().put("user_id", 1))
        // The stored workspaces must lose only the second one, the one the removal came from.
        waitFor("Riverside dropped") { CommonData.getCommonResponse().data.workspacesInfo.map { it.workspaceName } == listOf("Acme Team") }
    }

    // A user in no workspace is sent to the create-workspace screen.
    @Test
    fun noWorkspacesOpensCreateWorkspace() {
        // User 1 is removed from both workspaces, one admin at a time.
        for ((token, en, channel) in listOf(Triple("tok-bob-77c2", "ws-river-2", 201), Triple("tok-carol-90ad", "ws-acme-3", 102))) {
            val admin = connectAs(token, en)
            val done = CountDownLatch(1)
            admin.on("channel_subscribed") { done.countDown() } // answered after the removal before it
            admin.emit("remove_member", JSONObject().put("user_id", 1))
            admin.emit("subscribe_channel", JSONObject().put("channel_id", channel))
            // The subscribe answer arriving means the removal before it was handled.
            assertTrue(done.await(10, TimeUnit.SECONDS))
        }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no workspace left, opening home must start another screen.
        waitFor("create-workspace screen") { shadowOf(a).peekNextStartedActivity() != null }
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(CreateWorkspaceActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(CreateWorkspaceActivity::class.java, intent).setup()
    }

    // The trial check runs after the workspace load and after a switch.
    @Test
    fun trialCheckAfterLoadAndSwitch() {
        val store = StubServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(server)
        val (a, home) = synchronized(store) { // the load waits until the checks of onCreate/onResume are dismissed
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // This dialog comes from the checks before the load and is closed while the server is
            // held.
            shown("has expired")!!.dismiss()
            a to a.pagerAdapter!!.fragments[0] as HomeFragment
        }
        // A second trial dialog must come once the load finishes.
        waitFor("trial dialog after load") { shown("trial of Acme Team has expired") != null }
        shown("has expired")!!.dismiss()
        switchTo(a, home, "Riverside Club")
        // Switching workspace must run the check again for the new one.
        waitFor("trial dialog after switch") { tick(); shown("trial of Riverside Club has expired") != null }
    }

    // A scheduled meet and an assigned task refresh their tabs.
    @Test
    fun scheduledMeetAndAssignedTaskRefreshTheirTabs() {
        val (a, _) = openHome()
        waitForAppSocket(SocketConnection::class.java)
        // Lists the item texts of page i's ListView, empty while the page has no view or adapter
        // yet.
        fun items(i: Int) = a.pagerAdapter!!.fragments[i].view?.findViewById<ListView>(R.id.lvItems)?.adapter.let { ad -> (0 until (ad?.count ?: 0)).map { ad!!.getItem(it).toString() } }
        // Page 1 is the meet tab and page 2 the task tab in this workspace.
        assertTrue(a.pagerAdapter!!.fragments[1] is MeetFragment && a.pagerAdapter!!.fragments[2] is TaskCalendarFragment)
        connectAs("tok-bob-77c2", "ws-acme-2").emit("schedule_meet", JSONObject().put("title", "Retro").put("start_datetime", "2030-01-02T10:00:00.000Z").put("users", JSONArray(listOf(1, 2))))
        // A scheduled meet that includes user 1 must make the meet tab reload and list it.
        waitFor("meet tab refreshed") { items(1).any { it.startsWith("Retro") } }
        connectAs("tok-carol-90ad", "ws-acme-3").emit("assign_task", JSONObject().put("title", "Fix login").put("end_datetime", "2030-01-03T10:00:00.000Z").put("users", JSONArray(listOf(1))))
        // A task assigned to user 1 must make the task tab reload and list it.
        waitFor("task tab refreshed") { items(2).any { it.startsWith("Fix login") } }
    }

    // Shared text waits on home ("Share To...") and lands in the picked chat's message box, which sends it.
    @Test
    fun sharedTextLandsInPickedChat() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this")
        val (a, home) = openHome(share)
        // While sharing, the home title reads Share To... instead of the workspace name.
        assertEquals("Share To...", a.tvHomeTitle.text)
        switchTo(a, home, "Riverside Club")
        // A switch keeps the share pending and lists only the new workspace's channels.
        waitFor("river, still sharing") { tick(); row(home, 201) != null && row(home, 101) == null }
        assertEquals("Share To...", a.tvHomeTitle.text)
        rowView(a, home, 201).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        // The picked chat must put the shared text into its message box.
        waitFor("text in the box") { chat.etMessage.text.toString() == "Look at this" }
        // The stored shared text is cleared once it is placed, so it is used only once.
        assertTrue(FuguData.getSharedText().isNullOrEmpty())
        // Records every message another member of the second workspace receives, to check that the
        // shared text reaches the server.
        val got = CopyOnWriteArrayList<JSONObject>().also { l -> connectAs("tok-bob-77c2", "ws-river-2").on("message") { l.add(it[0] as JSONObject) } }
        chat.ivSend.performClick()
        waitFor("text at the server") { tick(); got.any { it.optString("message") == "Look at this" } }
    }

    // A workspace without conferencing has no Meet page; an assigned task is listed and counted on the badge.
    @Test
    fun pagerAndNotificationBadgeFollowTheServer() {
        val (a, home) = openHome()
        val badge = a.findViewById<TextView>(R.id.tvNotificationCount)
        // The badge starts at the seeded count of 2.
        waitFor("seeded count") { badge.text == "2" && badge.visibility == View.VISIBLE }
        switchTo(a, home, "Riverside Club")
        // The second workspace has no conferencing, so its pager holds only the home and task
        // pages, and the socket must be up before the task is sent.
        waitFor("river without Meet") { tick(); a.tvHomeTitle.text == "Riverside Club" && appSocketUp(SocketConnection::class.java) &&
            a.pagerAdapter!!.fragments.map { it.javaClass } == listOf(HomeFragment::class.java, TaskCalendarFragment::class.java) }
        connectAs("tok-bob-77c2", "ws-river-2").emit("assign_task", JSONObject().put("title", "Paint the boat").put("end_datetime", "2030-01-03T10:00:00.000Z").put("users", JSONArray(listOf(1))))
        // Reads the first item of the task page's list, or null while the page or its list is
        // still empty.
        val task = { a.pagerAdapter!!.fragments[1].view?.findViewById<ListView>(R.id.lvItems)?.adapter?.takeIf { it.count > 0 }?.getItem(0) }
        // The assigned task must be listed and raise the badge from 2 to 3.
        waitFor("task listed and counted") { task()?.toString()?.startsWith("Paint the boat") == true && badge.text == "3" }
    }

    // "Go Live" opens the live sheet.
    @Test
    fun goLiveOpensLiveSheet() {
        val (a, _) = openHome()
        a.findViewById<View>(R.id.tvLive).performClick()
        // The live sheet is a fragment added under this tag, not a dialog.
        waitFor("live sheet") { a.supportFragmentManager.findFragmentByTag("StartLiveVideoBottomSheetFragment")?.isAdded == true }
        screenshot(a, "home-live")
    }
}
