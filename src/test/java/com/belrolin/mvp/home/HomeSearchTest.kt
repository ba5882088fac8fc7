/*
 * Checks the home search screen against the stub server: recent conversations and member hits on a
 * pager, text filtering, the advanced panel and group suggestions in a dropdown. Each test builds
 * MainActivity, taps tvSearch and builds HomeSearchActivity from the recorded intent. Pages are
 * found through the tag a FragmentPagerAdapter gives them, android:switcher:<pager id>:<page>;
 * page 0 lists conversations and page 1 members, read back as FuguSearchResult labels from their
 * ListView.
 */
package com.belrolin.mvp.home

import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.ListView
import android.widget.TextView
import com.belrolin.mvp.Harness
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.HomeSearchActivity
import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.fragment.HomeFragment
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.model.FuguSearchResult
import com.belrolin.mvp.ui.profile.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Home search: members, conversations, advanced search and group suggestions. */
@RunWith(RobolectricTestRunner::class)
class HomeSearchTest : Harness() {
    @Test
    fun searchMembersAndConversationsToggleAdvancedAndSuggestGroups() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The home list must be loaded before the stored conversations are replaced, so the load
        // does not overwrite them later.
        waitFor("home loaded") { (main.pagerAdapter!!.fragments[0] as HomeFragment).conversationList.size >= 4 }
        // Twelve stored conversations: the members tab lists the ten newest before a query.
        val stored = LinkedHashMap<Long, FuguConversation>()
        for (i in 1..12L) stored[500 + i] = FuguConversation().apply {
            // The day of the month is i, padded to two digits, so a larger i is a newer
            // conversation.
            channelId = 500 + i; label = "Chat $i"; message = "m$i"; message_type = 1; dateTime = "2026-01-%02dT10:00:00.000Z".format(i)
        }
        // Replaces the stored conversations of the workspace under this key with the twelve above.
        ChatDatabase.setConversationMap(stored, "sk-acme-3b9d")
        main.findViewById<View>(R.id.tvSearch).performClick()
        val search = Robolectric.buildActivity(HomeSearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Returns the labels on a page's list; it throws if the page's fragment or view does not
        // exist yet.
        fun shown(page: Int) = search.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$page")!!.requireView()
            .findViewById<ListView>(R.id.lvItems).adapter.let { a -> (0 until a.count).map { (a.getItem(it) as FuguSearchResult).label } }
        // Before any query the members page lists the ten newest, Chat 12 down to Chat 3, leaving
        // out Chat 1 and Chat 2.
        waitFor("recent conversations") { shown(1) == (12 downTo 3).map { "Chat $it" } }

        val et = search.findViewById<EditText>(R.id.etSearch)
        et.setText("bo")
        // The looper is stepped 100 ms on each check, so delayed search work can run.
        waitFor("member found") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); shown(1) == listOf("Bob Baker") }
        search.viewPager.currentItem = 0
        et.setText("chat 1")
        // The query chat 1 matches the label Chat 1 with a different case and also matches Chat
        // 10, 11 and 12, listed in that order.
        waitFor("conversations found") { shown(0) == listOf("Chat 1", "Chat 10", "Chat 11", "Chat 12") }

        val panel = search.llBackground!!
        search.findViewById<View>(R.id.tvAdvanced).performClick()
        assertEquals(View.VISIBLE, search.cvConversation!!.visibility)
        // Opening the advanced search shows the conversation card and sets the panel to 150 dp, in
        // pixels by the screen density.
        assertEquals((150 * search.resources.displayMetrics.density).toInt(), panel.layoutParams.height)
        search.findViewById<View>(R.id.tvAdvanced).performClick()
        assertEquals(View.GONE, search.cvConversation!!.visibility)
        // Closing it hides the card and sets the panel back to 100 dp.
        assertEquals((100 * search.resources.displayMetrics.density).toInt(), panel.layoutParams.height)

        val groups = search.etSearchConversation!!
        // The four suggestions come from the server, so the test waits for the adapter to fill.
        waitFor("server's groups") { groups.adapter?.count == 4 }
        assertEquals(listOf("Project Apollo", "Attendance", "Bob Baker", "Carol Chen"), (0 until 4).map { groups.adapter.getItem(it).toString() })
        groups.setText("Apo")
        // Typing Apo must leave only the one matching group.
        waitFor("suggestion filtered") { groups.adapter.count == 1 }
        groups.showDropDown()
        // Lets the dropdown lay out its list before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Tap the suggestion in the dropdown.
        val list = (AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }.get(groups) as ListPopupWindow).listView!!
        // A freshly made item view with position 0 fires the item listener as a real tap would.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // Picking the suggestion stores group 102 as the selection.
        assertEquals(102L, search.selectedGroupSuggestion!!.id)
    }

    @Test
    fun memberHitOpensTheirProfile() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tvSearch).performClick()
        val search = Robolectric.buildActivity(HomeSearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        search.findViewById<EditText>(R.id.etSearch).setText("bo")
        val list = { search.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:1")!!.requireView().findViewById<ListView>(R.id.lvItems) }
        // Steps the looper 100 ms on each check so the search results can arrive.
        waitFor("member found") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); list().count == 1 }
        // Tapping the only member hit must start the profile screen.
        list().performItemClick(null, 0, 0)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(search).nextStartedActivity).setup().get()
        assertEquals("Bob Baker", profile.findViewById<TextView>(R.id.tvProfileName).text.toString())
        // The profile details put the email and the user id on two lines.
        assertEquals("bob@example.com\nUser id: 2", profile.findViewById<TextView>(R.id.tvProfileDetails).text.toString())
    }
}
