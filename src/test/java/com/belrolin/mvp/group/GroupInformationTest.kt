/*
 * Opens the information screen of group chat 102 by tapping the chat's title and checks how its
 * name, members and settings follow the user's edits and other admins' broadcasts. openGroupInfo
 * builds the chat from a Gson-serialized conversation, replays the started intent into
 * GroupInformationActivity and waits for three members with emails; it keeps the chat in a field
 * so a test can hand results back to it. Each change is checked twice, on screen and by calling
 * the stub server's REST API through RestClient with the same credentials. Every wait steps the
 * main looper by 100 ms through tick, so the screen's posted work runs between checks.
 */
package com.belrolin.mvp.group

import android.app.Activity
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.Harness
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity
import com.belrolin.mvp.activity.GroupInformationActivity
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.retrofit.RestClient
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.StubServer
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The group information screen, opened by tapping the title of the group chat 102. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupInformationTest : Harness() {
    /**
     * Advances the main looper's virtual clock by 100 ms, running whatever falls due.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    /**
     * The channel and user of the requests below; the thread check copies it rather than changing
     * the shared map.
     */
    private val params = hashMapOf("channel_id" to "102", "en_user_id" to "ws-acme-1")
    /**
     * Reads the group back from the server; execute() runs the call synchronously and body()!!
     * throws if the call gave no body.
     */
    private fun serverGroup() = RestClient.getApiInterface().getGroupInfo("tok-alice-5e1f", "sk-acme-3b9d", 1, 319, params).execute().body()!!.data

    /**
     * Set by openGroupInfo, so a test must open the screen before it uses the chat.
     */
    private lateinit var chat: ChatActivity

    private fun openGroupInfo(): GroupInformationActivity {
        // chat_type 3 with channel 102 opens the chat as a group, so its title leads to this
        // screen.
        val conversation = FuguConversation().apply { channelId = 102L; chat_type = 3; label = "Project Apollo" }
        chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("conversation", Gson().toJson(conversation))).setup().get()
        chat.tvTitle.performClick()
        // The title tap only records the started intent; the screen is built from it by hand.
        val screen = Robolectric.buildActivity(GroupInformationActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        // email != null waits for the members' details as well as the count.
        waitFor("members loaded") { tick(); screen.membersList.size == 3 && screen.membersList.all { it.email != null } }
        return screen
    }

    private fun tapRow(screen: Activity, list: Int, position: Int) {
        // Waits until layout has bound the position, then clicks the holder's itemView to fire the
        // row's listener.
        waitFor("row shown") { tick(); screen.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position) != null }
        screen.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** OK on the screen's own dialog (the chat behind it shows one too). */
    private fun pressOk(screen: Activity) {
        (ShadowDialog.getShownDialogs().last { d ->
        d.isShowing && generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.contains(screen) } as AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the button's posted work run before the test goes on.
        tick()
    }

    /**
     * Reads a setting row's value text; index 0 is the notification level and 1 who can send, as
     * the tests use them.
     */
    private fun setting(screen: GroupInformationActivity, position: Int) = screen.groupSettingList[position].value

    @Test
    fun showsNameCountAndMembersAdminsFirstByName() {
        val screen = openGroupInfo()
        assertEquals("Project Apollo", screen.findViewById<TextView>(R.id.tvGroupName).text.toString())
        assertEquals("3 members", screen.tvParticipants!!.text.toString())
        // The expected order is the one the test name gives, admins first and then by name.
        assertEquals(listOf("Alice Archer", "Carol Chen", "Bob Baker"), screen.membersList.map { it.name })
        // A looper step so the screenshot shows the screen after any pending updates.
        tick()
        screenshot(screen, "group_info")
    }

    @Test
    fun renameSavesOnlyAChangedNonEmptyName() {
        val screen = openGroupInfo()
        screen.findViewById<View>(R.id.tvEditName).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val name = dialog.findViewById<EditText>(R.id.etGroupName)
        val save = dialog.findViewById<View>(R.id.btnSave)
        // For an empty text and for the unchanged name, Save has no click listener at all, so it
        // is turned off by dropping its listener rather than by disabling it.
        for (text in listOf("", "Project Apollo")) {
            name.setText(text)
            assertFalse("Save off for '$text'", save.hasOnClickListeners())
        }
        // Leading and trailing spaces are trimmed, so the saved name is Apollo HQ.
        name.setText("  Apollo HQ ")
        save.performClick()
        // Saving closes the dialog at once, before the server answers.
        assertFalse(dialog.isShowing)
        waitFor("renamed") { tick(); screen.findViewById<TextView>(R.id.tvGroupName).text.toString() == "Apollo HQ" }
        // The new label must reach the server as well as the screen.
        assertEquals("Apollo HQ", serverGroup().channelInfo.label)
    }

    @Test
    fun notificationLevelIsSavedAndShown() {
        val screen = openGroupInfo()
        tapRow(screen, R.id.rvSettings, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 of the chooser shows as Mentions only on the screen and is stored on the server
        // as MUTED.
        shadowOf(dialog.listView).performItemClick(1)
        waitFor("row updated") { tick(); setting(screen, 0) == "Mentions only" }
        val conversations = RestClient.getApiInterface().getConversations("tok-alice-5e1f", "sk-acme-3b9d", 1, 319,
            hashMapOf("en_user_id" to "ws-acme-1")).execute().body()!!.data.conversationList
        assertEquals("MUTED", conversations.single { it.channelId == 102L }.notification)
        // Back in the chat, its title opens the screen again at the chosen level.
        screen.onBackPressed()
        // Back sets the screen's result, which receiveResult hands to the chat the way the system
        // would.
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        chat.tvTitle.performClick()
        // The screen opened again from the chat must start at the chosen level, so the chat must
        // pass the returned level on.
        assertEquals("Mentions only", setting(Robolectric.buildActivity(GroupInformationActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get(), 0))
    }

    @Test
    fun whoCanSendIsSavedAndShown() {
        val screen = openGroupInfo()
        assertEquals("All Participants", setting(screen, 1))
        tapRow(screen, R.id.rvSettings, 1)
        // Item 1 of this chooser is Only Admins.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        waitFor("row updated") { tick(); setting(screen, 1) == "Only Admins" }
        // The flag is read back from the thread-messages answer, which carries the channel's
        // setting.
        val thread = RestClient.getApiInterface().getThreadMessages("tok-alice-5e1f", "sk-acme-3b9d", 1, 319,
            HashMap(params).apply { put("muid", "m102-1") }).execute().body()!!
        assertEquals(true, thread.data.isOnlyAdminsCanMessage)
    }

    @Test
    fun removedMemberLeavesListCountAndServer() {
        val screen = openGroupInfo()
        // Position 2 is the last member in the list; confirming the dialog removes them.
        tapRow(screen, R.id.rvMembers, 2)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("removed") { tick(); screen.membersList.size == 2 }
        assertEquals(listOf("Alice Archer", "Carol Chen"), screen.membersList.map { it.name })
        assertEquals("2 members", screen.tvParticipants!!.text.toString())
        // Member ids 1 and 3 remain on the server, so the removed one is gone there too.
        assertEquals(listOf(1L, 3L), serverGroup().chatMembers.map { it.userId })
    }

    @Test
    fun broadcastsRefreshOrCloseTheScreen() {
        val broadcasts = LocalBroadcastManager.getInstance(app)
        var screen = openGroupInfo()
        // Another admin renamed the group and changed its type: the screen takes the type and reloads.
        RestClient.getApiInterface().editInfo("tok-carol-90ad", "sk-acme-3b9d", 1, 319,
            hashMapOf("channel_id" to "102", "en_user_id" to "ws-acme-3", "custom_label" to "Apollo HQ")).execute()
        // The server is held until the type is checked, so the reload cannot land first.
        synchronized(StubServer::class.java.getDeclaredField("store").apply { isAccessible = true }.get(server)) {
            broadcasts.sendBroadcast(Intent(ChatActivity.ACTION_PUBLIC_CHAT).putExtra("channel_id", 102L).putExtra("user_id", 3L)
                .putExtra("chat_type", 4).putIntegerArrayListExtra("user_ids_to_make_admin", arrayListOf(2)))
            tick()
            // Checked while the server is still held, so the type must come from the broadcast
            // itself and not from a reload.
            assertEquals(4, screen.chatType)
        }
        waitFor("reloaded") { tick(); screen.findViewById<TextView>(R.id.tvGroupName).text.toString() == "Apollo HQ" }

        // A deleted-group broadcast must show a dialog whose OK finishes the screen with
        // RESULT_OK.
        broadcasts.sendBroadcast(Intent(ChatActivity.ACTION_PUBLIC_CHAT).putExtra("channel_id", 102L).putExtra("is_deleted_group", true))
        tick()
        pressOk(screen)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // A new screen is opened since the first one has finished.
        screen = openGroupInfo()
        // A broadcast that removes user id 1 from channel 102 must end the same way, with a
        // dialog, finish and RESULT_OK.
        broadcasts.sendBroadcast(Intent(ChatActivity.ACTION_USER_REMOVED).putExtra("channel_id", 102L).putExtra("removed_user_id", 1L))
        tick()
        pressOk(screen)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }
}
