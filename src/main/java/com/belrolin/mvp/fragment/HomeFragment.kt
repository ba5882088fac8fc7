/*
 * Shows the current workspace's conversations, plus a tappable list of the user's workspaces. The
 * current workspace is the entry of the session's workspace list at the stored signed-in position.
 * Its stored conversations are shown from ChatDatabase, and server pages are then requested, with
 * swipe-to-refresh restarting at page 1 and EndlessScrolling asking for the next page. A local
 * broadcast receiver, registered in onCreate and removed in onDestroy, reloads the stored list.
 * Row taps open the chat, icon taps fetch group info, and long presses offer clearing the chat
 * history.
 */
package com.belrolin.mvp.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity
import com.belrolin.mvp.activity.ChatActivity.Companion.APP_VERSION
import com.belrolin.mvp.activity.ChatActivity.Companion.DEVICE_TYPE
import com.belrolin.mvp.activity.HomeSearchActivity
import com.belrolin.mvp.activity.MainActivity
import com.belrolin.mvp.adapter.ConversationAdapter
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.data.model.fcCommon.WorkspacesInfo
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.retrofit.CommonParams
import com.belrolin.mvp.retrofit.RestClient
import com.belrolin.mvp.util.GeneralFunctions
import com.google.gson.Gson

/** Page 0 of the home screen: the current workspace's conversations and the workspace list. */
class HomeFragment : Fragment(), ConversationAdapter.Listener {

    interface ChangeBusiness {
        fun changeBusinessSuccess()
    }

    lateinit var mContext: Context
    /**
     * Backed by CommonData, so every read gives the stored position and every write persists it.
     */
    var currentSignedInPosition: Int
        get() = CommonData.getCurrentSignedInPosition()
        set(value) = CommonData.setCurrentSignedInPosition(value)
    /**
     * pageStart is 1-based and becomes the next row number to fetch when EndlessScrolling asks for
     * more.
     */
    var pageStart = 1
    /**
     * Sent only when positive.
     */
    var pageEnd = 0
    /**
     * While this is 0 or less, EndlessScrolling never loads more.
     */
    var pageSize = 0
    var isFirstCall = true
    var changeBusiness = false
    var endlessScrolling: EndlessScrolling? = null
    var conversationAdapter: ConversationAdapter? = null
    var conversationMap = LinkedHashMap<Long, FuguConversation>()
    var conversationList = ArrayList<FuguConversation>()
    /**
     * Recomputed on every read; empty when there is no stored session.
     */
    val workspacesInfoList: List<WorkspacesInfo>
        get() = CommonData.getCommonResponse()?.data?.workspacesInfo ?: emptyList()
    var swipeConversation: SwipeRefreshLayout? = null

    private var llSpaces: LinearLayout? = null
    private var tvInvite: TextView? = null
    private var tvFab: TextView? = null
    private var fabHidden = false
    // Workspace whose conversations are shown; a reload without it means the user was removed.
    private var shownSecretKey: String? = null
    /**
     * All list and view updates are posted here, so updateList, setUpSpacesRecycler and hideFab
     * can be called from any thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // "channel_intent": a conversation changed in storage; "clear_chat": one was cleared.
    private val conversationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = updateList()
    }

    /**
     * An out-of-range position gives null, and each caller then returns without acting.
     */
    private fun workspace() = workspacesInfoList.getOrNull(currentSignedInPosition)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter("channel_intent")
        filter.addAction("clear_chat")
        // Registered for the fragment's whole life rather than per view, so broadcasts arriving
        // while there is no view still refresh conversationMap, and the adapter call is skipped.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(conversationReceiver, filter)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(conversationReceiver)
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        llSpaces = view.findViewById(R.id.llSpaces)
        tvInvite = view.findViewById(R.id.tvInvite)
        tvFab = view.findViewById(R.id.tvFab)
        swipeConversation = view.findViewById(R.id.swipeConversation)
        val rvConversation = view.findViewById<RecyclerView>(R.id.rvConversation)
        rvConversation.layoutManager = LinearLayoutManager(mContext)
        conversationAdapter = ConversationAdapter(this)
        rvConversation.adapter = conversationAdapter
        endlessScrolling = EndlessScrolling()
        rvConversation.addOnScrollListener(endlessScrolling!!)
        swipeConversation?.setOnRefreshListener {
            pageStart = 1
            // Resets the scroll page counter along with pageStart, so the next scroll load counts
            // from the first page again.
            endlessScrolling?.setCurrentPage(0)
            apiGetAllConversation()
        }
        tvFab?.setOnClickListener { startActivity(Intent(mContext, HomeSearchActivity::class.java)) }
        // fabHidden is restored here, so a recreated view keeps the hidden state set earlier by
        // hideFab.
        tvFab?.visibility = if (fabHidden) View.GONE else View.VISIBLE
        setUpSpacesRecycler()
        // When the view is recreated with conversations already in memory, they are shown again
        // without reading storage; -1 stands in for the user id when there is no workspace.
        if (conversationMap.isEmpty()) updateList()
        else conversationAdapter?.updateList(conversationMap, workspace()?.userId ?: -1L)
        if (isFirstCall) apiGetAllConversation()
    }

    override fun onDestroyView() {
        conversationAdapter = null
        swipeConversation = null
        llSpaces = null
        tvInvite = null
        tvFab = null
        super.onDestroyView()
    }

    /** Loads a page of conversations from the server; callable from any thread. */
    fun apiGetAllConversation() {
        // Records the workspace being loaded, so checkIfUserIsDisabled can later notice if it
        // disappears from the session.
        val ws = workspace() ?: return
        shownSecretKey = ws.fuguSecretKey
        val params = CommonParams.Builder().add("en_user_id", ws.enUserId).add("page_start", pageStart)
        if (pageEnd > 0) params.add("page_end", pageEnd)
        // Needs a stored session with data.userInfo, since the access token is read from it
        // without null checks.
        RestClient.getApiInterface().getConversations(CommonData.getCommonResponse().data.userInfo.accessToken,
            ws.fuguSecretKey, DEVICE_TYPE, APP_VERSION, params.build().map).enqueue(GetAllConversationResolver(this))
    }

    /** Shows the stored conversations of the current workspace. */
    fun updateList() {
        handler.post {
            val ws = workspace() ?: return@post
            // Storage is read on the main thread here, replacing both the map and its list copy
            // that EndlessScrolling measures.
            conversationMap = ChatDatabase.getConversationMap(ws.fuguSecretKey)
            conversationList = ArrayList(conversationMap.values)
            conversationAdapter?.updateList(conversationMap, ws.userId.toLong())
            inviteButtonManipulation()
        }
    }

    /**
     * Updates the conversation object in place and shows the change at once. The map is copied
     * before it is saved on a background thread, so the save sees a fixed snapshot. An unknown
     * channel id does nothing.
     */
    fun togglePinChannel(channelId: Long, pin: Boolean) {
        val ws = workspace() ?: return
        val conversation = conversationMap[channelId] ?: return
        conversation.isPinned = pin
        val map = LinkedHashMap(conversationMap)
        Thread { ChatDatabase.setConversationMap(map, ws.fuguSecretKey) }.start()
        conversationAdapter?.updateList(conversationMap, ws.userId.toLong())
    }

    /** The workspace list under the title; a tap switches to that workspace. */
    fun setUpSpacesRecycler() {
        // Rebuilds every row each time, so the bold row always matches the current position.
        handler.post {
            val spaces = llSpaces ?: return@post
            spaces.removeAllViews()
            for ((i, ws) in workspacesInfoList.withIndex()) {
                val tv = layoutInflater.inflate(android.R.layout.simple_list_item_1, spaces, false) as TextView
                tv.text = ws.workspaceName
                if (i == currentSignedInPosition) tv.setTypeface(null, Typeface.BOLD)
                tv.setOnClickListener {
                    val activity = mContext as MainActivity
                    // Tapping the current workspace only toggles the dropdown and its arrow;
                    // tapping another one asks MainActivity to switch to that index.
                    if (i == currentSignedInPosition) {
                        toolBarDropDownManipulation()
                        activity.arrowAnimation()
                    } else activity.changeBusiness(i, true, false, null)
                }
                spaces.addView(tv)
            }
        }
    }

    fun toolBarDropDownManipulation() {
        val spaces = llSpaces ?: return
        if (spaces.visibility == View.VISIBLE) spaces.visibility = View.GONE
        else {
            // Rebuilt before it is shown, so a workspace switch made while the list was hidden is
            // reflected.
            setUpSpacesRecycler()
            spaces.visibility = View.VISIBLE
        }
    }

    fun checkIfUserIsDisabled() {
        val key = shownSecretKey ?: return
        // An empty list is taken as a session not yet loaded and is ignored. Example: the last
        // load was for key "k1" and the list now holds only "k2", so the key is cleared and the
        // runnable is posted once.
        if (workspacesInfoList.isNotEmpty() && workspacesInfoList.none { it.fuguSecretKey == key }) {
            shownSecretKey = null
            handler.post { if (isAdded) CheckIfUserIsDisabledRunnable(this).run() }
        }
    }

    fun inviteButtonManipulation() {
        // The invite prompt appears only when the current workspace has no stored conversations.
        tvInvite?.visibility = if (conversationMap.isEmpty()) View.VISIBLE else View.GONE
    }

    fun hideFab(hide: Boolean) {
        fabHidden = hide
        handler.post { tvFab?.visibility = if (hide) View.GONE else View.VISIBLE }
    }

    /** Queued messages went out (or the network is back): show the stored rows again. */
    fun backgroundSendingDone() = updateList()

    fun getFromSdcardAndDelete(channelId: Long) =
        GeneralFunctions().getFromSdcardAndDelete(channelId, workspacesInfoList, currentSignedInPosition)

    override fun onConversationClick(conversation: FuguConversation) {
        // The conversation travels to ChatActivity as Gson JSON in the "conversation" extra.
        startActivity(Intent(mContext, ChatActivity::class.java).putExtra("conversation", Gson().toJson(conversation)))
    }

    override fun onIconClick(conversation: FuguConversation) {
        val ws = workspace() ?: return
        val params = CommonParams.Builder().add("channel_id", conversation.channelId).add("en_user_id", ws.enUserId).build()
        // The workspace captured at tap time goes to the resolver, so a switch made before the
        // answer arrives does not change which workspace it belongs to.
        RestClient.getApiInterface().getGroupInfo(CommonData.getCommonResponse().data.userInfo.accessToken,
            ws.fuguSecretKey, DEVICE_TYPE, APP_VERSION, params.map).enqueue(OnIconClickResolver(this, ws, conversation))
    }

    override fun onConversationLongClick(conversation: FuguConversation) {
        val ws = workspace() ?: return
        // The dialog has a single item, and choosing it sends the clear-history request for this
        // channel.
        AlertDialog.Builder(mContext).setTitle(conversation.label).setItems(arrayOf(getString(R.string.chat_clear))) { _, _ ->
            val params = CommonParams.Builder().add("channel_id", conversation.channelId).add("en_user_id", ws.enUserId).build()
            RestClient.getApiInterface().clearChatHistory(CommonData.getCommonResponse().data.userInfo.accessToken,
                ws.fuguSecretKey, DEVICE_TYPE, APP_VERSION, params.map)
                .enqueue(ClearChatResolver(this, conversation.channelId, mContext as MainActivity, true, true))
        }.show()
    }

    /** Loads the next page when the list is scrolled to its end. */
    inner class EndlessScrolling : RecyclerView.OnScrollListener() {
        private var currentPage = 0

        fun setCurrentPage(page: Int) {
            currentPage = page
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Ignores upward scrolls, anything before the first load completes, and an unknown
            // page size.
            if (dy <= 0 || isFirstCall || pageSize <= 0) return
            val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
            // Example: with pageSize 20, currentPage 0 and 20 rows, reaching row 19 sets
            // currentPage to 1 and pageStart to 21, then requests. A short page of 15 rows never
            // meets the size test, so loading stops. Because the counter advances before the
            // reply, the next load waits until 40 rows are present.
            if (last >= conversationList.size - 1 && conversationList.size >= pageSize * (currentPage + 1)) {
                currentPage++
                pageStart = conversationList.size + 1
                apiGetAllConversation()
            }
        }
    }
}
