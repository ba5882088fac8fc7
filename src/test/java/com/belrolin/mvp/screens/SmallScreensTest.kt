/*
 * Drives single screens under Robolectric with native graphics and checks what each shows, starts
 * or sends: the video player's error dialogs and its hand-off to another app, the join-community
 * form and its server replies, the task-user list and its search, an animation listener helper
 * with hitRect, and the debug-only fullscreen switch. Each test builds its activity, feeds it
 * input, listener calls or socket events, runs the main looper so posted work and dialogs appear,
 * and reads the outcome from views, toasts, the newest dialog or the next started intent. The
 * dialog helpers act on the newest AlertDialog, so they only work after a dialog is shown.
 */
package com.belrolin.mvp.screens

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import com.belrolin.mvp.Harness
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.CreateWorkspaceActivity
import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.activity.VideoPlayerActivity
import com.belrolin.mvp.community.JoinCommunityActivity
import com.belrolin.mvp.groupTasks.selectedTaskUsers.SelectedTaskUsersActivity
import com.belrolin.mvp.imageDisplay.hitRect
import com.belrolin.mvp.imageDisplay.setAnimatorListener
import com.lanviza.utils.DebugHelper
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The smaller screens and library helpers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SmallScreensTest : Harness() {
    /**
     * Reads the message text of the newest dialog; the cast fails if that dialog is not an
     * appcompat AlertDialog, and the non-null assertion fails if it has no message view.
     */
    private fun dialogText() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Presses the positive button of the newest dialog, then drains the main looper so work the
     * click posts, such as a second dialog or a started activity, has run before the next check.
     */
    private fun clickOk() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun videoPlayerPlaysUrlAndOffersAnotherAppWhenUnsupported() {
        // A file with an unknown extension and plain text content, so the player cannot play it;
        // its path is passed as the url extra.
        val file = File(app.cacheDir, "clip.xyz").apply { writeText("not a video") }
        val intent = Intent(app, VideoPlayerActivity::class.java).putExtra("url", file.path)
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        val videoView = activity.findViewById<VideoView>(R.id.videoView)
        val video = shadowOf(videoView)
        assertEquals(file.path, video.videoURIString)
        // The prepared listener is called directly with a fresh MediaPlayer, so the player's
        // start-on-prepare runs and isPlaying can be checked.
        video.onPreparedListener.onPrepared(MediaPlayer())
        assertTrue(videoView.isPlaying)
        screenshot(activity, "video_player")
        // The error listener is called directly; the dialog it raises is only visible after the
        // looper is idled.
        video.onErrorListener.onError(null, 1, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("File type not supported!", dialogText())
        clickOk()
        // After Ok the player hands the file to another app: a VIEW intent on a content URI for
        // the cached file, typed as any video, with read permission so the receiving app can open
        // it.
        val target = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, target.action)
        assertEquals("content://com.officechat.provider/cache/clip.xyz", target.data.toString())
        assertEquals("video/*", target.type)
        assertTrue(target.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // No app on the device can open it: the user is told, and Ok closes the player.
        shadowOf(app).checkActivities(true)
        // With checkActivities on, Robolectric refuses to start an intent that no registered
        // activity resolves, so this second error takes the no-app path.
        video.onErrorListener.onError(null, 1, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // This Ok is on the unsupported-type dialog again; only after it does the no-app dialog
        // appear.
        clickOk()
        assertEquals("You may not have a proper app for viewing this content.", dialogText())
        clickOk()
        assertTrue(activity.isFinishing)
    }

    /**
     * Builds the join screen with the extras it reads: workspace id, display name, member count
     * and an optional email; a null email is still put as an extra.
     */
    private fun joinScreen(workspace: String, email: String? = null): JoinCommunityActivity {
        val intent = Intent(app, JoinCommunityActivity::class.java).putExtra("workspace_id", workspace)
            .putExtra("workspace_name", "Riverside Club").putExtra("members_count", 2).putExtra("email", email)
        return Robolectric.buildActivity(JoinCommunityActivity::class.java, intent).setup().get()
    }

    @Test
    fun joinCommunityKeepsEmailInSyncAndReachesServer() {
        var screen = joinScreen("ws-river", "carol@example.com")
        // The view model behind the form; edits in the email field reach it through two-way
        // binding, as the next assertions show.
        val viewModel = screen.binding.joinCommunityViewModel!!
        assertEquals("carol@example.com", screen.binding.etEmail.text.toString())
        screenshot(screen, "join_community")
        screen.binding.etEmail.setText("dave@example.com")
        assertEquals("dave@example.com", viewModel.email)
        screen.findViewById<View>(R.id.btnGetInvite).performClick()
        // The invite goes to the test server, and the toast names the edited address, so the
        // request used the view model's email and not the one from the intent.
        waitFor("invite answer") { ShadowToast.getTextOfLatestToast() == "Invite sent to dave@example.com" }
        screen.findViewById<View>(R.id.btnJoinCommunity).performClick()
        waitFor("joined") { screen.isFinishing }
        assertEquals("You joined Riverside Club. Sign in to start chatting", ShadowToast.getTextOfLatestToast())
        // Joining twice: the server's refusal is shown.
        screen = joinScreen("ws-river", "dave@example.com")
        screen.findViewById<View>(R.id.btnJoinCommunity).performClick()
        waitFor("refusal") { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals("You are already in Riverside Club", dialogText())
        screen = joinScreen("ws-river")
        screen.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(screen.isFinishing)
        screen = joinScreen("ws-river")
        // Tapping the second child of the sign-in row starts MainActivity.
        screen.findViewById<android.view.ViewGroup>(R.id.llSignIn).getChildAt(1).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun userWithoutWorkspaceJoinsAnOpenOneFromCreateWorkspace() {
        // Each triple is a session token, a workspace and a channel in it; user 1 is removed from
        // both workspaces, after which MainActivity starts the create-workspace screen instead of
        // showing chats.
        for ((token, en, channel) in listOf(Triple("tok-bob-77c2", "ws-river-2", 201), Triple("tok-carol-90ad", "ws-acme-3", 102))) {
            val admin = connectAs(token, en)
            val done = CountDownLatch(1)
            admin.on("channel_subscribed") { done.countDown() } // Answered after the removal.
            admin.emit("remove_member", JSONObject().put("user_id", 1))
            admin.emit("subscribe_channel", JSONObject().put("channel_id", channel))
            // The ten-second bound turns a missing reply into a failed assertion instead of a
            // hang.
            assertTrue(done.await(10, TimeUnit.SECONDS))
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("create-workspace screen") { shadowOf(main).peekNextStartedActivity() != null }
        // Robolectric does not launch started activities itself, so each hop builds a new
        // controller from the intent the previous screen started.
        val create = Robolectric.buildActivity(CreateWorkspaceActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The first open workspace row leads to the join screen, prefilled with that workspace's
        // name, its single remaining member and the signed-in user's email.
        create.findViewById<ViewGroup>(R.id.llOpenWorkspaces).getChildAt(0).performClick()
        val join = Robolectric.buildActivity(JoinCommunityActivity::class.java, shadowOf(create).nextStartedActivity).setup().get()
        assertEquals("Riverside Club", join.binding.tvCommunityName.text.toString())
        assertEquals("1 member", join.binding.tvMembersCount.text.toString())
        assertEquals("alice@example.com", join.binding.etEmail.text.toString())
        join.findViewById<View>(R.id.btnJoinCommunity).performClick()
        waitFor("joined") { join.isFinishing }
        assertEquals("You joined Riverside Club. Sign in to start chatting", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingATaskListsItsUsers() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A lambda rather than a value: the tasks page's view may not exist yet, so the list is
        // looked up again on every call.
        val tasks = { main.pagerAdapter!!.fragments[2].view?.findViewById<ListView>(R.id.lvItems) }
        waitFor("tasks") { tasks()?.adapter?.count == 2 }
        // The row is chosen by its text instead of a fixed position; performItemClick needs only
        // the position, so the view argument is null.
        tasks()!!.performItemClick(null, (0 until 2).first { tasks()!!.adapter.getItem(it).toString().startsWith("Review the budget") }, 0)
        val screen = Robolectric.buildActivity(SelectedTaskUsersActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The screen reads its users from the started intent; filtered() is read with no search
        // entered.
        assertEquals(listOf("Alice Archer", "Carol Chen"), screen.binding.selectedUsersViewModel!!.filtered().map { it.fullName })
    }

    @Test
    fun selectedTaskUsersSearchFiltersTheList() {
        // Two users as a JSON array in the selected_users extra, the form the screen parses.
        val users = """[{"user_id":2,"full_name":"Bob Baker","email":"bob@example.com"},{"user_id":3,"full_name":"Carol Chen","email":"carol@example.com"}]"""
        val intent = Intent(app, SelectedTaskUsersActivity::class.java).putExtra("selected_users", users)
        val screen = Robolectric.buildActivity(SelectedTaskUsersActivity::class.java, intent).setup().get()
        val binding = screen.binding
        assertEquals(2, binding.rvMembersList.adapter!!.itemCount)
        // Upper-case input still matches, and only one of the two users, so the search ignores
        // case.
        binding.etSearchMembers.setText("CAROL")
        assertEquals("CAROL", binding.selectedUsersViewModel!!.searchText)
        // The adapter count drops from 2 to 1 straight after the text change, without idling the
        // looper.
        assertEquals(1, binding.rvMembersList.adapter!!.itemCount)
        shadowOf(Looper.getMainLooper()).idle()
        screenshot(screen, "selected_task_users")
        // Reverse direction: the model is changed directly, then the binding is invalidated and
        // executed so the field shows it; the match on an email fragment leaves one row.
        binding.selectedUsersViewModel!!.searchText = "bob@"
        binding.invalidateAll()
        binding.executePendingBindings()
        assertEquals("bob@", binding.etSearchMembers.text.toString())
        assertEquals(1, binding.rvMembersList.adapter!!.itemCount)
    }

    @Test
    fun animatorListenerForwardsStartAndEndAndHitRect() {
        // A bare Activity gives the view a window so animate() runs on the main looper.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        activity.setContentView(view)
        // Left, top, right, bottom; hitRect then reports the same 10, 20, 110, 70 bounds.
        view.layout(10, 20, 110, 70)
        assertEquals(android.graphics.Rect(10, 20, 110, 70), view.hitRect)
        // On a null receiver the extension returns an empty Rect instead of throwing.
        assertEquals(android.graphics.Rect(), (null as View?).hitRect)
        val events = ArrayList<String>()
        // The named arguments are passed end first; the recorded order is still start then end, so
        // each callback reaches its own lambda.
        view.animate().alpha(0f).setDuration(50)
            .setAnimatorListener(onAnimationEnd = { events.add("end") }, onAnimationStart = { events.add("start") }).start()
        // 200 ms of looper time covers the 50 ms animation and its end callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("start", "end"), events)
    }

    @Test
    fun fullscreenOnlyOnDebuggableBuild() {
        // True when FLAG_FULLSCREEN is set in the window's attributes.
        val fullscreen = { a: Activity -> a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0 }
        // FLAG_DEBUGGABLE is cleared on the shared application info, and setFullscreen then leaves
        // the window without the fullscreen flag.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        var screen: Activity = joinScreen("ws-river")
        DebugHelper.setFullscreen(screen, true)
        assertFalse(fullscreen(screen))
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // A fresh screen after the flag is set back, so the earlier call cannot carry over; this
        // time the window goes fullscreen.
        screen = joinScreen("ws-river")
        DebugHelper.setFullscreen(screen, true)
        assertTrue(fullscreen(screen))
    }
}
