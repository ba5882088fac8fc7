/*
 * Opens the launcher against the signed-in stub server and waits for the home fragment's
 * conversations. It then checks the workspace count, the list order and the rows shown before
 * saving a screenshot.
 */
package com.belrolin.mvp

import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.fragment.HomeFragment
import com.belrolin.mvp.model.FuguConversation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: the launcher opens signed in, loads workspaces and conversations, newest first. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : Harness() {
    @Test
    fun homeLoadsWorkspacesAndConversations() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = activity.pagerAdapter!!.fragments[0] as HomeFragment
        // waitFor idles the main looper on each poll, so posted results get applied; at least four
        // conversations must arrive.
        waitFor("conversations") { home.conversationList.size >= 4 }
        assertEquals(2, activity.workspacesInfoList!!.size)
        // Pinned chats first, then newest first.
        assertEquals(home.conversationList.sortedWith(compareByDescending<FuguConversation> { it.isPinned }.thenByDescending { it.dateTime }).map { it.channelId }, home.conversationList.map { it.channelId })
        // The adapter count is polled apart from the list; the ?: 0 keeps waiting while the view
        // or its adapter is missing.
        waitFor("rows shown") { activity.findViewById<RecyclerView>(R.id.rvConversation)?.adapter?.itemCount ?: 0 >= 4 }
        screenshot(activity, "home")
    }
}
