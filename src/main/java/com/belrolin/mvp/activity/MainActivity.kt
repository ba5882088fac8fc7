/*
 * Runs the signed-in home screen around shared state: the workspace list in workspacesInfoList,
 * the current position kept in data.db.CommonData, and the pages that setupViewPager builds for
 * that workspace. onCreate checks the session, stores any incoming share and builds the pages. It
 * then registers local broadcast receivers and a network callback, connects the socket, and asks
 * the server for workspaces. Every workspace load ends by rebuilding the pages, title and role
 * lists on the UI thread. Socket events reach HomeSocketCallback, which hands every event to
 * SocketListener and adds the ones this screen handles, and queued unsent texts leave through
 * unsentMessageMap one channel at a time.
 */
package com.belrolin.mvp.activity

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity.Companion.APP_VERSION
import com.belrolin.mvp.activity.ChatActivity.Companion.DEVICE_TYPE
import com.belrolin.mvp.adapter.HomePagerAdapter
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.data.model.fcCommon.FcCommonResponse
import com.belrolin.mvp.data.model.fcCommon.WorkspacesInfo
import com.belrolin.mvp.fragment.HomeFragment
import com.belrolin.mvp.fragment.StartLiveVideoBottomSheetFragment
import com.belrolin.mvp.fragment.ChangeBusinessResolver
import com.belrolin.mvp.groupTasks.TaskCalendarFragment
import com.belrolin.mvp.meet.MeetFragment
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.model.FuguGetConversationsResponse
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.CommonParams
import com.belrolin.mvp.retrofit.ResponseResolver
import com.belrolin.mvp.retrofit.RestClient
import com.belrolin.mvp.service.ConferenceCallService
import com.belrolin.mvp.service.NotificationSockets
import com.belrolin.mvp.socket.SocketConnection
import com.belrolin.mvp.ui.base.BaseActivity
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import com.belrolin.mvp.fugudatabase.CommonData as FuguData

/**
 * The home screen: the signed-in user's workspaces, with pages for conversations, meetings (when
 * conferencing is on) and tasks. Needs a session in data.db.CommonData; a share from another app
 * (ACTION_SEND, ACTION_SEND_MULTIPLE) waits here until a conversation is picked.
 */
class MainActivity : BaseActivity() {

    /**
     * Network states copied from FuguAppConstant for watchNetwork, sent as the "status" extra of
     * NETWORK_STATE_INTENT.
     */
    val NOT_CONNECTED = FuguAppConstant.NOT_CONNECTED
    val CONNECTED_TO_INTERNET = FuguAppConstant.CONNECTED_TO_INTERNET
    val CONNECTED_TO_INTERNET_VIA_WIFI = FuguAppConstant.CONNECTED_TO_INTERNET_VIA_WIFI

    /**
     * Null until onCreate gets past the session check; onResume does nothing while it is null,
     * which covers an onCreate that finished early.
     */
    var workspacesInfoList: ArrayList<WorkspacesInfo>? = null
    /**
     * Kept in data.db.CommonData rather than in the activity, so every other reader of CommonData
     * sees a switch at once.
     */
    var currentSignedInPosition: Int
        get() = CommonData.getCurrentSignedInPosition()
        set(value) = CommonData.setCurrentSignedInPosition(value)
    /**
     * -1 until a workspace with a user id is known. It serves as the fallback when telling the
     * user's own socket messages from others'.
     */
    var userId = -1L
    /**
     * Set by setupViewPager from the workspace flag, where only the value 1 counts as enabled.
     */
    var isConferencingEnabled = false
    var pagerAdapter: HomePagerAdapter? = null
    // Queued (unsent) messages of the current workspace by channel, sent one at a time.
    var unsentMessageMap = LinkedHashMap<Long, LinkedHashMap<String, Message>>()
    lateinit var tvHomeTitle: TextView
    var llInternet: View? = null
    var tvStatus: TextView? = null
    var tvReturnCall: TextView? = null

    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private var ivArrow: ImageView? = null
    private var tvNotificationCount: TextView? = null
    private var tvLive: TextView? = null
    private var trialDialog: AlertDialog? = null
    /**
     * Whether the arrow is rotated; arrowAnimation flips it on each tap of the title or arrow.
     */
    private var arrowUp = false
    /**
     * Stays null when registration failed, so onDestroy unregisters only a callback that was
     * actually registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Created on the first setUpSocketListeners call and reused afterwards, so every reconnect
     * hands the socket the same callback.
     */
    private val socketCallback by lazy { HomeSocketCallback(SocketListener(this)) }
    private val networkStateReceiver by lazy { NetworkStateReceiver(this) }
    // A call ended or changed: check the "return to call" bar again once the service settled.
    private val callReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A new main-thread Handler per broadcast, so two quick broadcasts run the check
            // twice, each one second after its own broadcast.
            Handler(Looper.getMainLooper()).postDelayed(MainActivityOldOnResume2(this@MainActivity), 1000)
        }
    }
    // The user was deactivated in a workspace: reload the list, which tells them if it was this one.
    private val deactivateReceiver = object : BroadcastReceiver() {
        // The true flag routes the reply through MainActivityOldGetInsideApp1 instead of
        // WorkspacesLoadedRunnable.
        override fun onReceive(context: Context, intent: Intent) = apiGetWorkspaces(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tvHomeTitle = findViewById(R.id.tvHomeTitle)
        ivArrow = findViewById(R.id.ivArrow)
        tvNotificationCount = findViewById(R.id.tvNotificationCount)
        tvLive = findViewById(R.id.tvLive)
        llInternet = findViewById(R.id.llInternet)
        tvStatus = findViewById(R.id.tvStatus)
        tvReturnCall = findViewById(R.id.tvReturnCall)
        viewPager = findViewById(R.id.viewPager)
        tabLayout = findViewById(R.id.tabLayout)
        val common = CommonData.getCommonResponse()
        // Without a stored session the screen closes before any receiver, socket or page is set
        // up.
        if (common?.data?.userInfo == null) {
            finish()
            return
        }
        // Stored before the title is first shown, so showTitle already sees the share.
        keepShared(intent)
        workspacesInfoList = ArrayList(common.data.workspacesInfo)
        // A stale position falls back to 0: with a saved position of 3 and two workspaces, the
        // first one is used. With no workspaces at all, workspace() then returns null.
        if (currentSignedInPosition !in workspacesInfoList!!.indices) currentSignedInPosition = 0
        userId = workspace()?.userId ?: -1L
        setupViewPager()
        showTitle()
        getCreateGroupRolesList()
        // One listener for the title and the arrow, so both open the workspace list and turn the
        // arrow together.
        val toggleSpaces = View.OnClickListener {
            homeFragment()?.toolBarDropDownManipulation()
            arrowAnimation()
        }
        tvHomeTitle.setOnClickListener(toggleSpaces)
        ivArrow?.setOnClickListener(toggleSpaces)
        findViewById<View>(R.id.tvSearch).setOnClickListener { startActivity(Intent(this, HomeSearchActivity::class.java)) }
        tvLive?.setOnClickListener {
            StartLiveVideoBottomSheetFragment(this, -1L).show(supportFragmentManager, "StartLiveVideoBottomSheetFragment")
        }
        // Each receiver registered here is unregistered in onDestroy.
        val lbm = LocalBroadcastManager.getInstance(this)
        lbm.registerReceiver(networkStateReceiver, IntentFilter(NETWORK_STATE_INTENT))
        lbm.registerReceiver(callReceiver, IntentFilter("video_call_intent"))
        lbm.registerReceiver(deactivateReceiver, IntentFilter("deactivate_user_intent"))
        watchNetwork()
        NotificationSockets.init(applicationContext, false)
        setUpSocketListeners("MainActivity")
        // Runs before the notification handling below, whose chat opener checks trialDialog; with
        // an expired trial the dialog is already up and the chat is not opened.
        onTrailExpired()
        // A tapped notification acts once, not again when the screen is recreated. A conference ring's stops the ring
        // and joins; a message's opens its chat in the push's workspace (switched to first), once the trial check lets the app in.
        if (savedInstanceState == null) {
            // The ring service is stopped first, then the call is joined with the extra's value.
            intent.getStringExtra("join")?.let {
                stopService(Intent(this, ConferenceCallService::class.java))
                ConferenceCallService.join(this, it)
            }
            if (intent.hasExtra("conversation")) {
                val openChat = object : HomeFragment.ChangeBusiness {
                    override fun changeBusinessSuccess() { if (trialDialog == null) startActivity(Intent(this@MainActivity, ChatActivity::class.java).putExtras(intent)) }
                }
                // -1 when no workspace has the push's secret key; the chat then opens in the
                // current workspace.
                val pushed = workspacesInfoList!!.indexOfFirst { it.fuguSecretKey == intent.getStringExtra("app_secret_key") }
                // Passing refreshCurrentPosition with a callback makes changeBusiness use
                // ChangeBusinessCallback with openChat. If changeBusiness returns early for a
                // missing position or home page, the chat is not opened.
                if (pushed >= 0 && pushed != currentSignedInPosition) changeBusiness(pushed, false, true, openChat) else openChat.changeBusinessSuccess()
            }
        }
        apiGetWorkspaces(false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        keepShared(intent)
        showTitle()
    }

    override fun onResume() {
        super.onResume()
        if (workspacesInfoList == null) return
        setUpSocketListeners("Resume main")
        // CallServiceCheck runs on the UI thread and CallNotificationRunnable on its own thread;
        // then the list, title and trial state are refreshed.
        runOnUiThread(CallServiceCheck(this))
        Thread(CallNotificationRunnable(this)).start()
        showTitle()
        homeFragment()?.updateList()
        onTrailExpired()
    }

    override fun onDestroy() {
        val lbm = LocalBroadcastManager.getInstance(this)
        lbm.unregisterReceiver(networkStateReceiver)
        lbm.unregisterReceiver(callReceiver)
        lbm.unregisterReceiver(deactivateReceiver)
        networkCallback?.let { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        super.onDestroy()
    }

    /**
     * Null while the list is not loaded or the position is out of range.
     */
    private fun workspace() = workspacesInfoList?.getOrNull(currentSignedInPosition)

    private fun accessToken() = CommonData.getCommonResponse().data.userInfo.accessToken

    /**
     * setupViewPager always puts a HomeFragment first; null before the first adapter exists.
     */
    private fun homeFragment() = pagerAdapter?.fragments?.get(0) as HomeFragment?

    private fun isSharing() = listOf(FuguData.getImageUri(), FuguData.getSharedText(), FuguData.getOtherFilesUriString(),
        FuguData.getVideoUri(), FuguData.getMultipleImage()).any { !it.isNullOrEmpty() }

    /** Keeps a share from another app (text, or files by their type) until a conversation is picked; it replaces one waiting. */
    @Suppress("DEPRECATION")
    private fun keepShared(intent: Intent?) {
        val multiple = intent?.action == Intent.ACTION_SEND_MULTIPLE
        // Any other action leaves a waiting share untouched.
        if (intent?.action != Intent.ACTION_SEND && !multiple) return
        val uris = (if (multiple) intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            else listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))).orEmpty().map { it.toString() }
        // A single stream only counts for ACTION_SEND; ACTION_SEND_MULTIPLE with one uri still
        // goes to the multiple store.
        val one = uris.singleOrNull()?.takeIf { !multiple }
        val type = intent.type ?: ""
        // Every store is written, most of them to null, so a new share clears all parts of the old
        // one. Text is kept only when no stream came with it.
        FuguData.setSharedText(if (uris.isEmpty()) intent.getStringExtra(Intent.EXTRA_TEXT) else null)
        // Example: ACTION_SEND of type image/png with one uri fills only the image store. A
        // missing type counts as "" and lands in the other-files store.
        FuguData.setImageUri(one?.takeIf { type.startsWith("image/") })
        FuguData.setVideoUri(one?.takeIf { type.startsWith("video/") })
        FuguData.setOtherFilesUriString(one?.takeIf { !type.startsWith("image/") && !type.startsWith("video/") })
        // For ACTION_SEND_MULTIPLE every uri goes here as a JSON array of strings, whatever its
        // type.
        FuguData.setMultipleImage(if (multiple) Gson().toJson(uris) else null)
    }

    private fun showTitle() {
        val sharing = isSharing()
        tvHomeTitle.text = if (sharing) "Share To..." else workspace()?.workspaceName ?: ""
        // The floating button is hidden while a share waits.
        homeFragment()?.hideFab(sharing)
    }

    /** Pages for the current workspace; the conversations page keeps its fragment. */
    fun setupViewPager() {
        isConferencingEnabled = workspace()?.isConferencingEnabled == 1
        // The existing HomeFragment is reused so the conversation list survives a rebuild.
        val home = homeFragment() ?: HomeFragment()
        val fragments = arrayListOf<Fragment>(home)
        val titles = arrayListOf("Chats")
        if (isConferencingEnabled) {
            fragments.add(MeetFragment())
            titles.add("Meet")
        }
        fragments.add(TaskCalendarFragment())
        titles.add("Tasks")
        val current = pagerAdapter?.fragments
        // The same page classes in the same order keep the current adapter. Switching between two
        // workspaces with conferencing on keeps Chats/Meet/Tasks, while moving to one without it
        // rebuilds as Chats/Tasks.
        if (current != null && current.map { it.javaClass } == fragments.map { it.javaClass }) return
        pagerAdapter = HomePagerAdapter(supportFragmentManager, fragments, titles)
        // With at most three pages, a limit of 2 keeps every page alive whichever one is shown.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewPager)
    }

    /** Loads the workspaces and the notification count; each load ends with the trial check. */
    fun apiGetWorkspaces(afterDeactivation: Boolean) {
        // Without a stored access token nothing is requested.
        val token = CommonData.getCommonResponse()?.data?.userInfo?.accessToken ?: return
        RestClient.getApiInterface().getWorkspacesInfo(token, DEVICE_TYPE, APP_VERSION, HashMap())
            .enqueue(object : ResponseResolver<FcCommonResponse>() {
                override fun success(response: FcCommonResponse?) {
                    if (response?.data == null) return
                    // The reply may omit userInfo; the stored one is copied in so data.userInfo
                    // stays available to later readers.
                    if (response.data.userInfo == null) response.data.userInfo = CommonData.getCommonResponse().data.userInfo
                    // The runnable works off the UI thread. An exception is only printed, and the
                    // UI refresh below still runs.
                    Thread {
                        try {
                            if (afterDeactivation) MainActivityOldGetInsideApp1(this@MainActivity, response).run()
                            else WorkspacesLoadedRunnable(this@MainActivity, response).run()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        runOnUiThread {
                            // Keeps the previous userId when the position has no workspace.
                            userId = workspace()?.userId ?: userId
                            setupViewPager()
                            showTitle()
                            getCreateGroupRolesList()
                        }
                    }.start()
                }

                override fun failure(error: APIError?) {}
            })
    }

    fun setNotificationsCount(count: Int) {
        // Callable from socket threads because the view is changed on the UI thread; the badge is
        // hidden for 0 or less.
        runOnUiThread {
            tvNotificationCount?.text = count.toString()
            tvNotificationCount?.visibility = if (count > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Switches to the workspace at position once the server accepts. A forced move or a chained
     * callback rebuilds the screen through ChangeBusinessCallback; a user's pick through
     * MainActivityOldChangeBusinessListener, which keeps the pages when the role allows.
     */
    fun changeBusiness(position: Int, isAnimation: Boolean, refreshCurrentPosition: Boolean, changeBusiness: HomeFragment.ChangeBusiness?) {
        // An invalid position or a missing home page ends the call with no request, and the given
        // callback is never called.
        val ws = workspacesInfoList?.getOrNull(position) ?: return
        val home = homeFragment() ?: return
        // refreshCurrentPosition or a chained callback selects ChangeBusinessCallback. Otherwise
        // the listener gets the position being left, read before the switch.
        val callback: HomeFragment.ChangeBusiness = if (refreshCurrentPosition || changeBusiness != null) ChangeBusinessCallback(this, refreshCurrentPosition, changeBusiness)
        else MainActivityOldChangeBusinessListener(this, currentSignedInPosition, false)
        // The target workspace is named by its id and the user's enUserId, and the request carries
        // that workspace's secret key.
        val params = CommonParams.Builder().add("workspace_id", ws.workspaceId).add("en_user_id", ws.enUserId).build()
        RestClient.getApiInterface().switchWorkspace(accessToken(), ws.fuguSecretKey, DEVICE_TYPE, APP_VERSION, params.map)
            .enqueue(ChangeBusinessResolver(home, position, isAnimation, callback))
    }

    fun arrowAnimation() {
        arrowUp = !arrowUp
        // Rotates to 180 degrees when open and back to 0, over 200 ms.
        ivArrow?.animate()?.rotation(if (arrowUp) 180f else 0f)?.setDuration(200)?.start()
    }

    /** Applies the workspace's role lists: "Go Live" only for roles in live_stream_permission_roles (all when unset). */
    fun getCreateGroupRolesList() {
        val ws = workspace()
        // An unset or malformed list parses as empty.
        val roles = try { JSONArray(ws?.config?.liveStreamPermissionRoles ?: "[]") } catch (e: Exception) { JSONArray() }
        // Example: roles ["A"] with role "B" hide the button, while an empty list shows it for
        // everyone. Roles are compared by exact string equality.
        val allowed = roles.length() == 0 || (0 until roles.length()).any { roles.optString(it) == ws?.role }
        // runOnUiThread lets the apiGetWorkspaces refresh and onCreate share this path.
        runOnUiThread { tvLive?.visibility = if (allowed) View.VISIBLE else View.GONE }
    }

    /** Blocks the app while the current workspace's trial (as the server reports it) is over. */
    fun onTrailExpired() {
        // Nothing is shown on a finishing activity.
        if (isFinishing) return
        val ws = workspace()
        if (ws != null && ws.trialExpired) {
            // Keeps repeated checks from onCreate and onResume from stacking dialogs.
            if (trialDialog?.isShowing == true) return
            // Not cancelable: the only way out is Close, which finishes every activity of the
            // task.
            trialDialog = AlertDialog.Builder(this).setTitle("Trial expired")
                .setMessage("The trial of ${ws.workspaceName} has expired. Please contact your workspace admin to continue.")
                .setCancelable(false)
                .setPositiveButton("Close") { _, _ -> finishAffinity() }
                .show()
        } else {
            // Clearing the reference lets the notification chat opener in onCreate pass its
            // trialDialog == null check.
            trialDialog?.dismiss()
            trialDialog = null
        }
    }

    private fun connectSocket(source: String) {
        // Needs both the stored session and a current workspace; otherwise no connection is made.
        val info = CommonData.getCommonResponse()?.data?.userInfo ?: return
        val ws = workspace() ?: return
        SocketConnection.initSocketConnection(info.accessToken, ws.enUserId, info.userId, info.userChannel, source, false, info.pushToken)
    }

    fun setUpSocketListeners(source: String) {
        // Connects first, then sets the listeners, both tagged with the caller's source label.
        connectSocket(source)
        SocketConnection.setSocketListeners(socketCallback, source)
    }

    fun isMyServiceRunning(serviceName: String?): Boolean {
        if (serviceName == null) return false
        // Matches by simple class name: "ConferenceCallService" matches a service whose class is
        // a.b.ConferenceCallService. From Android 8.0, getRunningServices lists only the app's own
        // services.
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className.substringAfterLast('.') == serviceName }
    }

    fun getChannelInfoRequestParams(messageJson: JSONObject): CommonParams {
        val key = messageJson.optString("app_secret_key")
        // Uses the workspace named by the message's app_secret_key, else the current one; getLong
        // throws when channel_id is missing.
        val ws = workspacesInfoList?.firstOrNull { it.fuguSecretKey == key } ?: workspace()
        return CommonParams.Builder().add("channel_id", messageJson.getLong("channel_id")).add("en_user_id", ws?.enUserId).build()
    }

    /** A message arrived in a channel not listed yet: fetch it and put it at the top of the list. */
    fun apiGetUserChannelInfo(params: CommonParams, messageJson: JSONObject, activity: MainActivity) {
        // getString throws when app_secret_key is missing, before any request is sent.
        val key = messageJson.getString("app_secret_key")
        RestClient.getApiInterface().getUserChannelInfo(accessToken(), key, DEVICE_TYPE, APP_VERSION, params.map)
            .enqueue(object : ResponseResolver<FuguGetConversationsResponse>() {
                override fun success(response: FuguGetConversationsResponse?) {
                    val list = response?.data?.conversationList ?: return
                    Thread {
                        // Insertion order sets list order: fetched conversations come first, then
                        // stored ones not fetched again, so the new channel lands at the top.
                        val map = LinkedHashMap<Long, FuguConversation>()
                        for (conversation in list) conversation.channelId?.let { map[it] = conversation }
                        for ((id, conversation) in ChatDatabase.getConversationMap(key)) if (!map.containsKey(id)) map[id] = conversation
                        // Written off the UI thread; the broadcast names the channel so listeners
                        // can show it.
                        ChatDatabase.setConversationMap(map, key)
                        LocalBroadcastManager.getInstance(activity)
                            .sendBroadcast(Intent("channel_intent").putExtra("channel_id", messageJson.getLong("channel_id")))
                    }.start()
                }

                override fun failure(error: APIError?) {}
            })
    }

    /** On (re)connect: queue the stored unsent messages of the workspace's channels and send the first. */
    fun initiateMessageAutoSending() {
        // Without a current workspace nothing is queued.
        val key = workspace()?.fuguSecretKey ?: return
        val map = LinkedHashMap<Long, LinkedHashMap<String, Message>>()
        // Only channels of the current workspace's stored conversations are scanned; empty or
        // missing queues are left out.
        for (channelId in ChatDatabase.getConversationMap(key).keys) {
            val unsent = ChatDatabase.getUnsentMessageMapByChannel(channelId)
            if (unsent != null && unsent.isNotEmpty()) map[channelId] = unsent
        }
        // Replaces the previous queue wholesale.
        unsentMessageMap = map
        // An empty queue sends nothing and does not call backgroundSendingDone.
        if (map.isNotEmpty()) sendFirstUnsentMessageOfList(map.keys.first(), map[map.keys.first()]!!)
    }

    /** Sends the channel's first queued text; its acknowledgement (SocketListener) sends the next. */
    fun sendFirstUnsentMessageOfList(channelId: Long, messages: LinkedHashMap<String, Message>) {
        // Only text messages are sent from here; other types are skipped.
        val message = messages.values.firstOrNull { it.messageType == FuguAppConstant.TEXT_MESSAGE }
        if (message == null) {
            // Example: channel A holding only images is dropped and channel B's first text is
            // sent. When no channel is left, the home page is told sending is done, and recursion
            // goes one level per dropped channel.
            unsentMessageMap.remove(channelId)
            val next = unsentMessageMap.keys.firstOrNull()
            if (next != null) sendFirstUnsentMessageOfList(next, unsentMessageMap[next]!!)
            else homeFragment()?.backgroundSendingDone()
            return
        }
        val ws = workspace()
        // The message text falls back to an empty string, and user_id and full_name come from the
        // current workspace.
        val json = JSONObject().put("channel_id", channelId).put("muid", message.muid).put("message", message.message ?: "")
            .put("message_type", message.messageType).put("user_id", ws?.userId ?: userId).put("full_name", ws?.fullName ?: "")
            .put("date_time", message.sentAtUtc).put("user_type", 1).put("is_thread_message", message.isThreadMessage)
            .put("tagged_users", JSONArray(message.taggedUsers))
        // thread_muid is added only for thread replies.
        if (message.isThreadMessage) json.put("thread_muid", message.threadMuid)
        // The emit runs on the UI thread through UnsentMessageSender.
        runOnUiThread(UnsentMessageSender(message, json))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result means the request was cancelled. The stream starts only when every
        // permission was granted, on the sheet found by the tag it was shown with.
        if (requestCode == StartLiveVideoBottomSheetFragment.PUBLISH_STREAM_PERMISSION_REQUEST && grantResults.isNotEmpty()
            && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            (supportFragmentManager.findFragmentByTag("StartLiveVideoBottomSheetFragment") as StartLiveVideoBottomSheetFragment?)?.startLiveStream()
    }

    /** Turns connectivity changes into the "status" broadcast of the internet banner. */
    private fun watchNetwork() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Wi-Fi is judged on the network that just became available.
                val wifi = cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                sendNetworkState(if (wifi) CONNECTED_TO_INTERNET_VIA_WIFI else CONNECTED_TO_INTERNET)
            }

            override fun onLost(network: Network) {
                // Losing one network reports offline only when no other connected network remains.
                @Suppress("DEPRECATION")
                if (cm.activeNetworkInfo?.isConnected != true) sendNetworkState(NOT_CONNECTED)
            }
        }
        // A failed registration is printed, and the banner then gets no updates from this
        // callback.
        try {
            cm.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback)
            networkCallback = callback
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun sendNetworkState(status: Int) {
        // LocalBroadcastManager delivers to receivers on the main thread, so callbacks from the
        // connectivity thread can still update the banner.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(NETWORK_STATE_INTENT).putExtra("status", status))
    }

    /** SocketListener for every event, plus the events only this screen acts on. */
    private inner class HomeSocketCallback(private val listener: SocketListener) : SocketConnection.SocketClientCallback by listener {
        override fun onMessageReceived(message: String) {
            listener.onMessageReceived(message)
            // SocketListener applies the user's own messages; the others' go through MessageReceivedRunnable.
            try {
                val json = JSONObject(message)
                // A message without user_id reads as 0 and is treated as someone else's. A parse
                // error is only printed, after the listener has already handled the message.
                if (json.optLong("user_id") != (workspace()?.userId ?: userId)) Thread(MessageReceivedRunnable(this@MainActivity, json)).start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onPinChat(message: String) = pin(message, true)

        override fun onUnpinChat(message: String) = pin(message, false)

        private fun pin(message: String, pin: Boolean) {
            try {
                val channelId = JSONObject(message).getLong("channel_id")
                // Pin and unpin change views, so they run on the UI thread; a message without
                // channel_id is only printed.
                runOnUiThread(if (pin) PinChatRunnable(this@MainActivity, channelId) else UnpinChatRunnable(this@MainActivity, channelId))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onMeetScheduled(message: String) = runOnUiThread(MeetScheduledRunnable(this@MainActivity))

        override fun onTaskAssigned(message: String) = runOnUiThread(TaskAssignedRunnable(this@MainActivity))

        override fun onUpdateNotificationCount(count: String) {
            try {
                // Prefers unread_notification_count, falls back to count, then to 0: {"count":5}
                // shows 5.
                setNotificationsCount(JSONObject(count).optInt("unread_notification_count", JSONObject(count).optInt("count")))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        // Local broadcast of the internet banner, extra "status" (FuguAppConstant network states).
        const val NETWORK_STATE_INTENT = "network_state_intent"
    }
}
