/*
 * Searches the current workspace from one text field across two pages, and both pages hold a
 * MembersSearchFragment. On the members page the server is asked once the trimmed query has at
 * least two characters; shorter queries show stored conversations instead. The other page filters
 * conversations, or one conversation's stored messages, read from ChatDatabase. search() picks the
 * path from the current page and runs on the first layout pass, on every page change and, through
 * the text watchers, as the user types. page() finds each fragment by its pager tag to deliver
 * results, and openResult turns a picked result into a profile or chat screen.
 */
package com.belrolin.mvp.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity.Companion.APP_VERSION
import com.belrolin.mvp.activity.ChatActivity.Companion.DEVICE_TYPE
import com.belrolin.mvp.adapter.GroupSuggestion
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.data.model.allgroups.AllGroupsResponse
import com.belrolin.mvp.data.model.creategroup.MembersInfo
import com.belrolin.mvp.fragment.MembersSearchFragment
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.model.FuguSearchResult
import com.belrolin.mvp.model.getAllMembers.AllMemberResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver
import com.belrolin.mvp.retrofit.RestClient
import com.belrolin.mvp.ui.base.BaseActivity
import com.belrolin.mvp.ui.profile.ProfileActivity
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson

/**
 * Home search: tab 0 finds conversations (or, with advanced search and a picked conversation, its
 * stored messages), tab 1 finds members of the workspace. A pending share opens the picked chat.
 */
class HomeSearchActivity : BaseActivity() {
    val MEMBERS_FRAGMENT = FuguAppConstant.MEMBERS_FRAGMENT
    /**
     * Read only by searchConversations: while false, selectedGroupSuggestion is ignored and every
     * conversation is searched.
     */
    var isAdvancedSearchActive = false
    var cvConversation: View? = null
    var llBackground: LinearLayout? = null
    var etSearchConversation: AutoCompleteTextView? = null
    /**
     * Member results of the latest server search; cleared before every fill and whenever the
     * members page falls back to conversations.
     */
    val membersList = ArrayList<FuguSearchResult>()
    /**
     * Stays -1 when the workspace has no user id; searchAndSetMembers leaves this id out of its
     * results.
     */
    var userId = -1L
    /**
     * Set once in onCreate from the pending shared text of fugudatabase.CommonData, not
     * data.db.CommonData. It is passed with every list update and makes openResult close this
     * screen after opening a chat.
     */
    var isShared = false
    lateinit var viewPager: ViewPager
    var allGroupResponse: AllGroupsResponse? = null
    var conversationMap = HashMap<String, Long>()
    var oldGroupSuggestion: GroupSuggestion? = null
    var selectedGroupSuggestion: GroupSuggestion? = null
    var searchTimer: CountDownTimer? = null
    private lateinit var etSearch: EditText

    /**
     * Looked up again on every read, so it follows the current signed-in position; methods that
     * need several values copy it to a local first, so that key and user id come from the same
     * workspace.
     */
    private val workspace get() = CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_search)
        cvConversation = findViewById(R.id.cvConversation)
        llBackground = findViewById(R.id.llBackground)
        etSearchConversation = findViewById(R.id.etSearchConversation)
        etSearch = findViewById(R.id.etSearch)
        viewPager = findViewById(R.id.pager)
        userId = workspace.userId ?: -1L
        isShared = !com.belrolin.mvp.fugudatabase.CommonData.getSharedText().isNullOrEmpty()
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page. Both positions get
        // a MembersSearchFragment, told apart only by their title and by which list search() sends
        // to them.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = 2
            override fun getItem(position: Int): Fragment = MembersSearchFragment()
            override fun getPageTitle(position: Int) = if (position == MEMBERS_FRAGMENT) "Members" else "Conversations"
        }
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(viewPager)
        // Set before the page listener is attached, so this jump does not trigger a search; the
        // posted search() below does the first one.
        viewPager.currentItem = MEMBERS_FRAGMENT
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = search()
        })
        etSearch.addTextChangedListener(SearchTextWatcher(this))
        // A second watcher next to SearchTextWatcher: on the conversations page each edit
        // refilters the stored conversations right away.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (viewPager.currentItem != MEMBERS_FRAGMENT) searchConversations()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        findViewById<View>(R.id.ivCross).setOnClickListener { etSearch.setText("") }
        findViewById<View>(R.id.tvAdvanced).setOnClickListener(AdvancedSearchToggleListener(this))
        // Posted so the first search runs after the pager has had its layout pass and added its
        // fragments; page() returns null before that and the update would be lost.
        viewPager.post { search() }
    }

    override fun onResume() {
        super.onResume()
        MyGroupsLoader(this).run()
    }

    /**
     * Trimmed, so "  a " counts as one character in the length check of search().
     */
    private fun query() = etSearch.text.toString().trim()

    /**
     * Example on the members page: "a" shows stored conversations, "ab" asks the server. On the
     * other page every query, even an empty one, filters locally.
     */
    private fun search() {
        if (viewPager.currentItem != MEMBERS_FRAGMENT) searchConversations()
        else if (query().length > 1) searchAndSetMembers() else setConversationList()
    }

    /**
     * Uses the tag FragmentPagerAdapter gives its pages ("android:switcher:" + pager id + ":" +
     * position). It returns null while that page has not been created, and callers then skip the
     * update.
     */
    private fun page(position: Int) =
        supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$position") as MembersSearchFragment?

    fun apiGetMyGroups() {
        val ws = workspace
        // Uses the data.network RestClient, not the retrofit one. The reply goes to
        // MyGroupsResolver, and a missing enUserId is sent as an empty string.
        com.belrolin.mvp.data.network.RestClient.getApiInterface(false).getMyGroups(CommonData.getCommonResponse().data.userInfo.accessToken,
            ws.fuguSecretKey, DEVICE_TYPE, APP_VERSION, hashMapOf("en_user_id" to (ws.enUserId ?: ""))).enqueue(MyGroupsResolver(this))
    }

    /** Members tab with a short query: the stored conversations instead of members. */
    fun setConversationList() {
        // Old member results are cleared and the page is emptied at once, so no stale members show
        // while ConversationListUpdater loads on its own thread.
        membersList.clear()
        page(MEMBERS_FRAGMENT)?.updateList(ArrayList(), isShared)
        Thread(ConversationListUpdater(this)).start()
    }

    fun searchAndSetMembers() {
        // Captured so the reply can be checked against the text as it is when the reply arrives.
        val query = query()
        val ws = workspace
        RestClient.getApiInterface().searchUsers(CommonData.getCommonResponse().data.userInfo.accessToken, ws.fuguSecretKey,
            DEVICE_TYPE, APP_VERSION, hashMapOf("search_text" to query, "en_user_id" to (ws.enUserId ?: "")))
            .enqueue(object : ResponseResolver<AllMemberResponse>() {
                override fun success(response: AllMemberResponse?) {
                    // Drops a reply that arrives after the text changed or the user left the
                    // members page, so an older, slower request cannot overwrite newer results.
                    if (query != query() || viewPager.currentItem != MEMBERS_FRAGMENT) return
                    membersList.clear()
                    for (m in response?.data?.allMemberResponse ?: emptyList()) {
                        // Skips entries without a user id, and the signed-in user.
                        if (m.fuguUserId == null || m.fuguUserId == userId) continue
                        val member = MembersInfo()
                        member.userId = m.fuguUserId
                        member.fullName = m.fullName
                        member.userImage = m.userImage
                        // Each result carries one MembersInfo, and openResult reads the profile's
                        // user id from its first entry.
                        membersList.add(FuguSearchResult(m.fullName, null, m.userImage, m.email, false, false, 2, true, arrayListOf(member), m.email))
                    }
                    page(MEMBERS_FRAGMENT)?.updateList(membersList, isShared)
                }

                // On failure the page keeps whatever it showed.
                override fun failure(error: APIError?) {}
            })
    }

    private fun searchConversations() {
        val q = query().lowercase()
        val conversations = ChatDatabase.getConversationMap(workspace.fuguSecretKey).values
        val results = ArrayList<FuguSearchResult>()
        // A picked conversation narrows the search only while advanced search is on.
        val suggestion = if (isAdvancedSearchActive) selectedGroupSuggestion else null
        val channelId = suggestion?.id
        if (channelId != null) {
            val c = conversations.firstOrNull { it.channelId == channelId }
            // Inside one conversation an empty query gives no results, so the page is cleared.
            // Matching is case-insensitive on the message text.
            if (q.isNotEmpty()) for (m in ChatDatabase.getMessageList(channelId)) if (m.message?.lowercase()?.contains(q) == true)
                // Each hit keeps its message's muid, which openResult passes on as search_muid.
                // The chat type falls back to 0 when the conversation is not stored.
                results.add(FuguSearchResult(suggestion?.label, channelId, c?.thumbnailUrl, m.message, true, true, c?.chat_type ?: 0, false, c?.membersInfo, "").apply { muid = m.muid })
        } else for (c in conversations) if (c.label?.lowercase()?.contains(q) == true || c.message?.lowercase()?.contains(q) == true)
            // Without a picked conversation, a conversation matches on its label or last message,
            // case-insensitively; an empty query matches every one that has either.
            results.add(FuguSearchResult(c.label, c.channelId, c.thumbnailUrl, c.message, true, true, c.chat_type, false, c.membersInfo, ""))
        // Both branches send their list to the conversations page, even when it is empty.
        page(FuguAppConstant.CONVERSATIONS_FRAGMENT)?.updateList(results, isShared)
    }

    /** A member opens their profile; a conversation opens the chat (where a pending share lands). */
    fun openResult(result: FuguSearchResult) {
        if (result.isUser) {
            startActivity(Intent(this, ProfileActivity::class.java)
                .putExtra("open_profile", result.membersInfo?.firstOrNull()?.userId?.toString()).putExtra("channelId", -1L)
                .putExtra("full_name", result.label).putExtra("email", result.email))
            return
        }
        // A conversation result without a channel id does nothing.
        val id = result.channelId ?: return
        // Prefers the stored conversation; when none is stored, a minimal one is built from the
        // result's fields.
        val conversation = ChatDatabase.getConversationMap(workspace.fuguSecretKey)[id] ?: FuguConversation().apply {
            channelId = id
            label = result.label
            thumbnailUrl = result.thumbnailUrl
            chat_type = result.chatType
            membersInfo = result.membersInfo
        }
        startActivity(Intent(this, ChatActivity::class.java).putExtra("conversation", Gson().toJson(conversation)).putExtra("search_muid", result.muid))
        // With a pending share, this screen closes once the chat is opened.
        if (isShared) finish()
    }
}
