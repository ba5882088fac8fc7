/*
 * Drives ChatActivity under Robolectric against the stub server. Other seeded users act through
 * their own socket.io clients from connectAs, or through REST calls that post sends with their
 * tokens. Each test polls the shown message list, views, dialogs or chat database until the app's
 * reaction appears. open builds the screen from a conversation JSON the way a chat row's intent
 * does, optionally after the home screen, and waits for the first message load. settle moves the
 * main looper's clock ahead 100 ms on every poll, so delayed posts run too, which the plain idle
 * in waitFor does not do.
 */
package com.belrolin.mvp.activity

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.belrolin.mvp.Harness
import com.belrolin.mvp.R
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.live.FuguLiveActivity
import com.belrolin.mvp.socket.SocketConnection
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Chat screen jobs driven by notification events, REST changes by others, and the composer's extras. */
@RunWith(RobolectricTestRunner::class)
class ChatEventsTest : Harness() {
    /**
     * One-to-one chat (chat_type 2) between Bob, user 2, and the signed-in Alice, user 1; channel
     * 101 is the id the socket events and REST calls below use.
     */
    private val o2o = """{"channel_id":101,"label":"Bob Baker","chat_type":2,"business_name":"Acme Team","members_info":[{"user_id":2},{"user_id":1}]}"""
    /**
     * Group 102 with Carol (3), Bob (2) and Alice (1); the mention tests expect exactly these
     * three members.
     */
    private val group = """{"channel_id":102,"label":"Project Apollo","chat_type":3,"business_name":"Acme Team","members_info":[{"user_id":3},{"user_id":2},{"user_id":1}]}"""

    // As the app goes: the home screen (which starts the notification socket), then a chat row's intent.
    private fun open(conversation: String, home: Boolean = false, extras: Intent.() -> Unit = {}): ChatActivity {
        // The home screen is built only for its side effects; its controller is not kept.
        if (home) Robolectric.buildActivity(MainActivity::class.java).setup()
        val intent = Intent(app, ChatActivity::class.java).putExtra("conversation", conversation).apply(extras)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        // Waits until the first message fetch is done and the spinner is gone, so each test starts
        // from a loaded list.
        settle("messages") { chat.apiGetMessagesCompleted && chat.progressBar.visibility == View.GONE }
        return chat
    }

    /**
     * idleFor advances the paused main looper by 100 ms per poll, so tasks posted with a delay up
     * to that far ahead also run before done is checked.
     */
    private fun settle(what: String, done: () -> Boolean) =
        waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    /**
     * The adapter's rows, i.e. what the screen holds, not what the database stores.
     */
    private fun shown(chat: ChatActivity) = chat.messageAdapter!!.messageList

    // A REST call as another client (token), e.g. an admin's change on their own device.
    private fun post(path: String, token: String, vararg params: Pair<String, String>): Int {
        // Each pair becomes one form field; no params gives an empty form.
        val body = FormBody.Builder().apply { params.forEach { add(it.first, it.second) } }.build()
        // The other client's token goes in the access_token header, and every request also carries
        // the same app_secret_key header.
        val request = Request.Builder().url(server.url() + path).header("access_token", token)
            .header("app_secret_key", "sk-acme-3b9d").post(body).build()
        // Runs synchronously on the test thread and returns only the status code; use closes the
        // response.
        return OkHttpClient().newCall(request).execute().use { it.code() }
    }

    // The attach button asks for a file; the picker returns it.
    private fun pick(chat: ChatActivity, file: File) {
        // The click must start an activity for result, otherwise nextStartedActivityForResult is
        // null and the next line fails.
        chat.findViewById<View>(R.id.ivAttachment).performClick()
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    // A dialog on screen whose title or message starts with [text] (the home screen's trial dialog stays behind).
    private fun dialogSaying(text: String) = ShadowDialog.getShownDialogs().lastOrNull { d -> d.isShowing &&
        listOf(android.R.id.message, androidx.appcompat.R.id.alertTitle).any { d.findViewById<android.widget.TextView>(it)?.text?.startsWith(text) == true } }

    @Test
    fun deletedMessageAndClearedChat() {
        // connectAs returns only after the server has registered Bob, so his first emit is not
        // lost.
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        val chat = open(o2o, home = true)
        bob.emit("message", JSONObject().put("channel_id", 101).put("muid", "oops").put("message", "wrong chat").put("message_type", 1))
        settle("shown") { shown(chat).any { it.muid == "oops" } }
        bob.emit("delete_message", JSONObject().put("channel_id", 101).put("muid", "oops"))
        // The row stays in the list with its text replaced, so the same muid is looked up rather
        // than checked for absence; the trailing space is part of the expected text.
        settle("deleted") { shown(chat).first { it.muid == "oops" }.message == "This message was deleted " }
        // Alice clears this chat on another device
        assertEquals(200, post("chat/clearChatHistory", "tok-alice-5e1f", "channel_id" to "101"))
        // Clearing from another device must both empty the shown list and show the deleted dialog
        // in the same poll.
        settle("emptied") { shown(chat).isEmpty() && dialogSaying("This chat has been deleted!") != null }
        // The stored copy for 101 must be gone too; a null list counts as zero.
        assertEquals(0, ChatDatabase.getMessageList(101)?.size ?: 0)
    }

    @Test
    fun messageByNotificationAppears() {
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        val chat = open(o2o, home = true)
        // Waits until the push side records 101 as the open channel before the chat socket is
        // dropped.
        settle("channel open") { com.belrolin.mvp.pushNotification.PushReceiver.PushChannel.openChannelId == 101L }
        SocketConnection.disconnectSocket() // the chat socket drops; the notification socket stays
        bob.emit("message", JSONObject().put("channel_id", 101).put("muid", "by-push").put("message", "Via notification").put("message_type", 1))
        // With the chat socket gone, the row must come through the notification path and still
        // land in the open chat's list.
        settle("shown") { shown(chat).any { it.muid == "by-push" && it.message == "Via notification" } }
    }

    @Test
    fun groupNotesAdminsAndRemovals() {
        val chat = open(group, home = true)
        // Carol lets only admins write and demotes Alice: a note, and Alice can't reply
        assertEquals(200, post("chat/editInfo", "tok-carol-90ad", "channel_id" to "102", "only_admin_can_message" to "true", "user_ids_to_remove_admin" to "1"))
        // Two effects are awaited together: a PUBLIC_NOTE row and the cannot-reply bar shown.
        settle("note and bar") { shown(chat).any { it.rowType == chat.PUBLIC_NOTE } && chat.llCannotReply.visibility == View.VISIBLE }
        assertEquals(200, post("chat/editInfo", "tok-carol-90ad", "channel_id" to "102", "user_ids_to_make_admin" to "1"))
        // Being made admin again must set userRole to ADMIN and hide the bar, although
        // only_admin_can_message is still true.
        settle("promoted") { chat.userRole == "ADMIN" && chat.llCannotReply.visibility == View.GONE }
        // Bob is removed: a note; then Alice is removed: the chat closes
        assertEquals(200, post("chat/removeMember", "tok-carol-90ad", "channel_id" to "102", "user_id_to_remove" to "2"))
        // The note names both the remover and the removed member.
        settle("removal note") { shown(chat).any { it.message == "Carol Chen removed Bob Baker" } }
        assertEquals(200, post("chat/removeMember", "tok-carol-90ad", "channel_id" to "102", "user_id_to_remove" to "1"))
        // dialogSaying matches by prefix, so the group name after it is checked here in full.
        settle("removed dialog") { dialogSaying("You are removed from Project Apollo") != null }
        (dialogSaying("You are removed") as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting the removal dialog finishes the chat screen.
        settle("chat closed") { chat.isFinishing }
    }

    @Test
    fun openedChatTakesWhoMaySendAndTheNotificationLevel() {
        // Carol let only admins write and demoted Alice; Alice chose mentions only, on other devices
        assertEquals(200, post("chat/editInfo", "tok-carol-90ad", "channel_id" to "102", "only_admin_can_message" to "true", "user_ids_to_remove_admin" to "1"))
        // Both changes are made before the screen opens, so this test checks what the first load
        // carries, not live events.
        assertEquals(200, post("chat/editInfo", "tok-alice-5e1f", "channel_id" to "102", "notification" to "ALL_MENTIONS"))
        val chat = open(group)
        // open already waited for the load, and the bar must be visible by then without further
        // polling.
        assertEquals(View.VISIBLE, chat.llCannotReply.visibility)
        // The bar lies over the composer and takes its taps
        settle("laid out") { !chat.llCannotReply.isLayoutRequested }
        val bar = android.graphics.Rect().also { chat.llCannotReply.getGlobalVisibleRect(it) }
        val box = android.graphics.Rect().also { chat.etMessage.getGlobalVisibleRect(it) }
        // The bar must be clickable and its rect must contain the whole message box, so taps on
        // the composer land on the bar.
        assertTrue("$bar over $box", chat.llCannotReply.isClickable && bar.contains(box))
        chat.tvTitle.performClick()
        // The title click starts the group info screen; that started intent is replayed into a
        // built activity.
        val info = Robolectric.buildActivity(GroupInformationActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        // Settings values in order: the notification level, then who may send.
        assertEquals(listOf("Mentions only", "Only Admins"), info.groupSettingList.map { it.value })
    }

    @Test
    fun mentionsListMembersWithEveryone() {
        val chat = open(group)
        // type inserts each character at the cursor, so the app sees the same edits a keyboard
        // makes.
        type(chat, "Hi @")
        // The member list for 102 must be fetched before filtering is checked.
        settle("members fetched") { chat.membersList.size == 3 }
        type(chat, "ca")
        // After 'ca' only Carol matches.
        settle("Carol offered") { chat.usersAdapter!!.count == 1 && chat.usersAdapter!!.getItem(0)!!.name == "Carol Chen" }
        // Clearing the box starts a fresh mention.
        chat.etMessage.setText("")
        type(chat, "@")
        // A bare '@' offers Everyone first, then Bob and Carol; Alice herself is not offered.
        settle("all offered") { (0 until chat.usersAdapter!!.count).map { chat.usersAdapter!!.getItem(it)!!.name } == listOf("Everyone", "Bob Baker", "Carol Chen") }
    }

    @Test
    fun mentionsRestoredWithTheDraft() {
        // Carol's messages are added from the socket's thread while settle reads them, hence the
        // copy-on-write list.
        val got = CopyOnWriteArrayList<JSONObject>()
        connectAs("tok-carol-90ad", "ws-acme-3").on("message") { got.add(it[0] as JSONObject) }
        val first = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("conversation", group)).setup()
        type(first.get(), "Hi @")
        settle("members fetched") { first.get().membersList.size == 3 }
        type(first.get(), "ca")
        settle("Carol offered") { first.get().usersAdapter!!.count == 1 }
        // Choosing the only suggestion puts the mention into the draft.
        shadowOf(first.get().findViewById<android.widget.ListView>(R.id.lvMentions)).performItemClick(0)
        first.pause().stop().destroy()
        // After the first screen is torn down, the draft's one mention must be stored for 102.
        settle("stored") { ChatDatabase.getMentions(102L)?.size == 1 }
        val chat = open(group)
        // The restored text keeps the trailing space after the inserted name, and the mention list
        // comes back with it.
        settle("draft back") { chat.etMessage.text.toString() == "Hi @Carol Chen " && chat.mentionsList.size == 1 }
        chat.ivSend.performClick()
        // The sent message drops the trailing space and tags Carol's user id 3.
        settle("Carol tagged") { got.any { it.getString("message") == "Hi @Carol Chen" && it.getJSONArray("tagged_users").getLong(0) == 3L } }
    }

    // Typed as a keyboard does: each letter at the cursor.
    private fun type(chat: ChatActivity, text: String) = text.forEach { chat.etMessage.text.insert(chat.etMessage.selectionEnd, it.toString()) }

    @Test
    fun searchedMessageIsScrolledToAndHighlighted() {
        // search_muid names the message the chat should jump to.
        val chat = open(o2o) { putExtra("search_muid", "m101-2") }
        // Polls until that row's animate flag is set.
        settle("highlighted") { shown(chat).first { it.muid == "m101-2" }.animate }
        assertEquals(1, shown(chat).first { it.muid == "m101-2" }.isStarred)
    }

    @Test
    fun searchHitAndMessagePushOpenTheChatAtTheMessage() {
        // The home controller is kept so the screen can be paused and resumed after the chat has
        // been opened.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = home.get()
        open(group) // its messages are stored, as search reads them
        home.pause().resume()
        // Back home, thirty newer messages from Carol put the hit on an older page.
        val carol = connectAs("tok-carol-90ad", "ws-acme-3")
        val sent = CopyOnWriteArrayList<Any>().also { list -> carol.on("message_sent") { list.add(it[0]) } }
        // Thirty messages to 102, each with its own muid, c1 to c30.
        for (i in 1..30) carol.emit("message", JSONObject().put("channel_id", 102).put("muid", "c$i").put("message", "Later $i").put("message_type", 1))
        // Waits for the server's message_sent ack of all thirty before searching.
        settle("Carol's sent") { sent.size == 30 }
        main.findViewById<View>(R.id.tvSearch).performClick()
        val search = Robolectric.buildActivity(HomeSearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        search.findViewById<View>(R.id.tvAdvanced).performClick()
        val groups = search.etSearchConversation!!
        // Advanced search shows a group picker; its adapter must hold 4 entries.
        settle("groups") { groups.adapter?.count == 4 }
        groups.setText("Apo")
        // 'Apo' narrows the picker to Project Apollo alone.
        settle("suggested") { groups.adapter.count == 1 }
        groups.showDropDown()
        settle("shown") { groups.isPopupShowing }
        // The popup's list is reached through AutoCompleteTextView's private mPopup field, so the
        // suggestion is chosen by the same item click a tap makes.
        val list = (android.widget.AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }.get(groups) as android.widget.ListPopupWindow).listView!!
        // A fresh row view for position 0 serves as the clicked view.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        search.viewPager.currentItem = 0
        search.findViewById<EditText>(R.id.etSearch).setText("tomorrow")
        // The first page's fragment is found by the tag FragmentPagerAdapter gives it,
        // android:switcher:<pager id>:0.
        val hits = search.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:0")!!.requireView().findViewById<android.widget.ListView>(R.id.lvItems)
        // Exactly one hit for 'tomorrow' within the chosen group.
        settle("hit") { hits.adapter.count == 1 }
        shadowOf(hits).performItemClick(0)
        val found = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(search).nextStartedActivity).setup().get()
        val hitRows = found.rvMessages.layoutManager as androidx.recyclerview.widget.LinearLayoutManager
        // The hit m102-1 must be both highlighted and inside the visible range, although thirty
        // newer messages sit below it.
        settle("highlighted in view") { shown(found).indexOfFirst { it.muid == "m102-1" && it.animate }.let { it >= 0 && it in hitRows.findFirstVisibleItemPosition()..hitRows.findLastVisibleItemPosition() } }

        // Bob's message comes as a push while 101 is closed; Alice writes more on another device before she taps it
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        // Alice's second client stands for her other device.
        val alice = connectAs("tok-alice-5e1f", "ws-acme-1")
        val acks = CopyOnWriteArrayList<Any>().also { list -> alice.on("message_sent") { list.add(it[0]) } }
        // The app's notification socket must be connected and registered before Bob sends, or the
        // push could be lost.
        settle("push socket") { appSocketUp(com.belrolin.mvp.service.NotificationSockets::class.java) }
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        bob.emit("message", JSONObject().put("channel_id", 101).put("muid", "ping").put("message", "Look here").put("message_type", 1))
        // The notification is looked up by tag MESSAGE and the channel id 101.
        settle("notified") { nm.getNotification("MESSAGE", 101) != null }
        // Fifteen newer messages from Alice put Bob's message away from the latest rows.
        for (i in 1..15) alice.emit("message", JSONObject().put("channel_id", 101).put("muid", "a$i").put("message", "Note $i").put("message_type", 1))
        settle("sent") { acks.size == 15 }
        // The notification's content intent, as a tap would fire it.
        val tap = shadowOf(nm.getNotification("MESSAGE", 101).contentIntent).savedIntent
        // The home screen it opens stays behind the trial check; behind it, the chat opens (with the tap's extras) at the message.
        assertEquals(null, shadowOf(Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()).nextStartedActivity)
        // The chat is then opened by hand, with the tap's extras added to the conversation intent.
        val chat = open(o2o) { putExtras(tap) }
        val rows = chat.rvMessages.layoutManager as androidx.recyclerview.widget.LinearLayoutManager
        // ping must be visible while the last visible row is not the newest, so the list sits at
        // the message rather than at the bottom.
        settle("at the message") { shown(chat).indexOfFirst { it.muid == "ping" } in rows.findFirstVisibleItemPosition()..rows.findLastVisibleItemPosition()
            && rows.findLastVisibleItemPosition() < shown(chat).size - 1 }
    }

    @Test
    fun fileUploadsThenPublishesOrMarksFailure() {
        val bob = connectAs("tok-bob-77c2", "ws-acme-2")
        val got = CopyOnWriteArrayList<JSONObject>()
        // Bob's client collects what the app publishes to the chat.
        bob.on("message") { got.add(it[0] as JSONObject) }
        val chat = open(o2o)
        val file = File(app.cacheDir, "plan.txt").apply { writeText("the plan") }
        // Picking the file starts the upload by itself, with no send tap.
        pick(chat, file)
        // The published message's url must name the file.
        settle("published") { got.any { it.optString("url").contains("plan.txt") } }
        // The last row must carry that url and status 1.
        settle("row sent") { shown(chat).last().url?.contains("plan.txt") == true && shown(chat).last().messageStatus == 1 }
        // With the server stopped, the second upload cannot reach it, and its row must end at
        // status 6.
        server.stop()
        pick(chat, file)
        settle("failed row") { shown(chat).last().messageStatus == 6 }
    }

    @Test
    fun textDrawnOnImageBeforeSending() {
        val chat = open(o2o)
        val image = File(app.cacheDir, "pic.png")
        // A blank 40 by 30 PNG is enough to be picked as an image.
        image.outputStream().use { android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        pick(chat, image)
        chat.findViewById<View>(R.id.ivAddText).performClick()
        // The add-text button opens the editor as a dialog fragment found by its tag.
        settle("editor") { chat.supportFragmentManager.findFragmentByTag("TextEditorDialogFragment")?.view != null }
        val editor = chat.supportFragmentManager.findFragmentByTag("TextEditorDialogFragment")!!.requireView()
        editor.findViewById<EditText>(R.id.add_text_edit_text).setText("Look here")
        editor.findViewById<View>(R.id.add_text_done_tv).performClick()
        // Done must put the text on the photo editor at once, before anything is sent.
        assertTrue(chat.mPhotoEditor!!.hasTexts())
        chat.findViewById<View>(R.id.ivSendImage).performClick()
        // The uploaded name must start with edited_, so the edited image is what was sent, not
        // pic.png.
        settle("uploaded edited image") { shown(chat).last().fileName?.startsWith("edited_") == true && shown(chat).last().messageStatus == 1 }
    }

    @Test
    fun pickedVideoPreviewedThenSent() {
        val chat = open(o2o)
        // Sixty-four zero bytes named .mp4 are enough for the video preview path.
        pick(chat, File(app.filesDir, "clip.mp4").apply { writeBytes(ByteArray(64)) })
        // The preview is expected at once after picking, without polling.
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.llVideoPreview).visibility)
        chat.ivSendVideo!!.performClick()
        settle("video sent") { shown(chat).last().messageType == FuguAppConstant.VIDEO_MESSAGE && shown(chat).last().messageStatus == 1 }
        // After sending, the preview is hidden again.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.llVideoPreview).visibility)
    }

    @Test
    fun draftAndSharedTextRestored() {
        // Built without open, so the text is typed straight away.
        val first = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("conversation", o2o)).setup()
        first.get().etMessage.setText("half written")
        first.pause().stop().destroy()
        // Tearing the screen down must store the typed text as 101's unsent draft.
        settle("draft saved") { ChatDatabase.getUnsentTypedMessage(101L) == "half written" }
        val chat = open(o2o)
        settle("draft back") { chat.etMessage.text.toString() == "half written" }
        // Shared text is set through a CommonData class other than the one imported above; the
        // next screen must fill the box with it instead of the draft.
        com.belrolin.mvp.fugudatabase.CommonData.setSharedText("shared link")
        val other = open(o2o)
        settle("shared text") { other.etMessage.text.toString() == "shared link" }
    }

    @Test
    fun attendancePunchVerifiedFailureStoredMockRefused() {
        // A chat with chat_type 7 whose only member is Alice.
        val bot = """{"channel_id":104,"label":"Attendance","chat_type":7,"business_name":"Acme Team","members_info":[{"user_id":1}]}"""
        val chat = open(bot)
        chat.etMessage.setText("/in")
        chat.ivSend.performClick()
        // An empty box and a visible send button mark the punch as handled.
        settle("punched in") { chat.etMessage.text.isEmpty() && chat.ivSend.visibility == View.VISIBLE }
        chat.etMessage.setText("/in")
        chat.ivSend.performClick()
        // The second '/in' must leave punch-in NOT_ALLOWED in the first workspace's stored
        // attendance config.
        settle("permissions stored") {
            CommonData.getCommonResponse().data.workspacesInfo[0].userAttendanceConfig?.punchInPermission == "NOT_ALLOWED"
        }
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The last known GPS fix is flagged as mock.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { isMock = true; time = 1 })
        chat.etMessage.setText("/out")
        chat.ivSend.performClick()
        // The punch-out must be refused with this snackbar text, and the send button stays
        // visible.
        settle("refused") { chat.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)?.text == "Please turn off your mock location" }
        assertEquals(View.VISIBLE, chat.ivSend.visibility)
    }

    @Test
    fun callButtonsFollowOngoingCall() {
        // A running OngoingCallService is faked so the chat sees a call in progress.
        val call = android.app.ActivityManager.RunningServiceInfo().apply {
            service = android.content.ComponentName(app, com.belrolin.mvp.service.OngoingCallService::class.java)
        }
        val manager = shadowOf(app.getSystemService(android.app.ActivityManager::class.java))
        manager.setServices(listOf(call))
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("conversation", o2o)).setup()
        // While it runs, the video button is dimmed to half and the audio button has no click
        // listener.
        assertTrue(chat.get().ivVideoCall.alpha == 0.5f && !chat.get().ivAudioCall.hasOnClickListeners())
        manager.setServices(listOf())
        // After the service list is emptied, a pause and resume must bring both buttons back.
        chat.pause().resume()
        assertTrue(chat.get().ivVideoCall.alpha == 1f && chat.get().ivAudioCall.hasOnClickListeners())
    }

    @Test
    fun joinLiveStreamOpensPlayer() {
        // Carol starts publishing a stream in 102 before the chat opens.
        assertEquals(200, post("live/joinStream", "tok-carol-90ad", "channel_id" to "102", "stream_type" to "PUBLISH"))
        val chat = open(group)
        chat.findViewById<View>(R.id.ivMore).performClick()
        val popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the menu item whose id is 3.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(3))
        settle("player") { shadowOf(chat).peekNextStartedActivity()?.component?.className == FuguLiveActivity::class.java.name }
        // The player must be started in play mode.
        assertEquals("play", shadowOf(chat).nextStartedActivity.getStringExtra("MODE"))
    }
}
