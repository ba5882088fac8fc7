/*
 * Runs one conversation screen. It reads the conversation from the intent's JSON, shows the rows
 * cached in ChatDatabase at once, then pages messages from the server. Live changes arrive through
 * ChatSocketCallback and local broadcast receivers. diffUtilMessageList holds the rows in shown
 * order and messagesMap indexes the same rows by muid. unsentMessageMap queues the user's own
 * messages until the socket takes them, and SetDiffUtil shows a new list and may save it. Text
 * goes out over the socket one message at a time. Files are first uploaded through a multipart
 * request. Mentions, bot commands, edits, reactions and stars all start from the composer or from
 * a long press on a row.
 */
package com.belrolin.mvp.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Looper
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.MediaController
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.R
import com.belrolin.mvp.adapter.MessageAdapter
import com.belrolin.mvp.apis.ApiGetAllMembers
import com.belrolin.mvp.apis.ApiVerifyAttendanceCredentials
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.data.model.fcCommon.WorkspacesInfo
import com.belrolin.mvp.fragment.StartLiveVideoBottomSheetFragment
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.model.FuguFileDetails
import com.belrolin.mvp.model.FuguUploadImageResponse
import com.belrolin.mvp.model.Member
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.model.getAllMembers.AllMemberResponse
import com.belrolin.mvp.model.mentions.Mention
import com.belrolin.mvp.photoEditor.PhotoEditor
import com.belrolin.mvp.pushNotification.PushReceiver
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.CommonResponse
import com.belrolin.mvp.retrofit.ResponseResolver
import com.belrolin.mvp.retrofit.RestClient
import com.belrolin.mvp.socket.SocketConnection
import com.belrolin.mvp.ui.base.BaseActivity
import com.belrolin.mvp.utils.DateUtils
import com.belrolin.mvp.util.EmojiReceived
import com.belrolin.mvp.util.FormatStringUtil
import com.belrolin.mvp.util.GeneralFunctions
import com.belrolin.mvp.utils.CustomLinear
import com.belrolin.mvp.videoCall.FuguCallActivity
import com.google.gson.Gson
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.EmojiPopup
import com.vanniktech.emoji.google.GoogleEmojiProvider
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.jvm.internal.Ref
import com.belrolin.mvp.fugudatabase.CommonData as FuguData

/** One conversation: messages, composer, live socket events, mentions, uploads and calls. */
class ChatActivity : BaseActivity(), View.OnClickListener {

    /**
     * Receives the members found by apiUserSearch. The list is empty when nobody matched or the
     * request failed.
     */
    interface UserSearchApi {
        fun onSuccess(memberList: ArrayList<Member>)
    }

    val PUBLIC_NOTE = FuguAppConstant.PUBLIC_NOTE

    lateinit var conversation: FuguConversation
    /**
     * Stays -1 when the conversation carries no id. apiGetMessages and emitReadAll do nothing
     * while it is -1 or below.
     */
    var channelId = -1L
    /**
     * Type 2 keeps the call buttons and has no clickable title. Type 7 treats a line starting with
     * a slash as a bot command and saves the chosen bot action with the draft.
     */
    var chatType = 2
    /**
     * Set in onCreate from the signed-in workspace. It marks own rows, own reads and own
     * reactions.
     */
    var userId = -1L
    var userName = ""
    var otherUserId = -1L
    var appSecretKey = ""
    /**
     * Sent with every REST request, together with appSecretKey, DEVICE_TYPE and APP_VERSION.
     */
    private var accessToken = ""
    /**
     * Index into workspaceInfoList of the signed-in workspace. enUserId and joinLiveStream read
     * through it.
     */
    var currentPosition = 0
    var workspaceInfoList = ArrayList<WorkspacesInfo>()
    /**
     * Changed only through setUserRole. userRole exposes it read-only.
     */
    private var role = "USER"
    val userRole: String get() = role
    /**
     * Passed to the group information screen, and replaced by the level that screen returns.
     */
    var notificationLevel: String? = null
    // 2 while messages are being selected: rows then open nothing
    var state = 0
    /**
     * When set, the cache is not loaded at start and neither the shown list nor new rows are
     * written back to ChatDatabase.
     */
    var isSearchedMessage = false
    var messageSearchMuid = ""
    var isNotificationMessage = false
    var notificationMuid = ""
    var isAlreadyScrolled = false
    var isAlreadyHighlighted = false
    /**
     * Sent as page_start. Page 1 also shows the full-screen progress bar, and a thread screen
     * returning OK resets the value to 1.
     */
    var pageSize = 1
    /**
     * Until it is set, scrolling to the top does not page, and sending an image or video only
     * shows its progress view.
     */
    var apiGetMessagesCompleted = false
    /**
     * Writable only through setHasMoreMessages, which also ends the loading flag.
     */
    var hasMoreMessages = true
        private set
    /**
     * Keeps onMessagesScrolled from asking for another page while a request is in flight.
     */
    private var isLoadingMessages = false

    /**
     * Rows in shown order. Each row's messageIndex is its position here, which uploads and
     * progress broadcasts rely on.
     */
    var diffUtilMessageList = ArrayList<Message>()
    var messageList = ArrayList<Message>()
    /**
     * The same rows keyed by muid. When rebuilt it is replaced by a new map, not cleared.
     */
    var messagesMap = LinkedHashMap<String, Message>()
    /**
     * Own messages not yet taken by the server, in creation order. The first sendable entry is the
     * next one to go out.
     */
    var unsentMessageMap = LinkedHashMap<String, Message>()
    val uuidsList = ArrayList<String>()
    var messageAdapter: MessageAdapter? = null
    /**
     * Index of the unread label, or the point where the next older page joins.
     * ApiGetMessagesCallback keeps it.
     */
    var positionToBeInserted = 0
    var messagePosition = -1
    /**
     * The row the last reaction is for. react sets it before publishEmoji reads it.
     */
    var clickedEmojiMuid = ""
    var scrollBottomCount = 0

    val membersList = ArrayList<Member>()
    /**
     * Members keyed by user id.
     */
    val membersMap = HashMap<Long, Member>()
    val mentionsList = ArrayList<Mention>()
    var userCount = 0
    var userPageSize = 0
    // A query that found nobody on the server; longer queries that start with it are not searched.
    var searchPrefix = "\n"
    var usersAdapter: MentionsAdapter? = null
    var usersAdapterImage: MentionsAdapter? = null
    /**
     * Marks that the composer text was just rewritten by addMention.
     */
    var isMentionClicked = false
    var imageText = ""
    private var mentionTimer: CountDownTimer? = null
    /**
     * Shared by reference with every MentionQueryTimer, so all timers see the same in-flight flag.
     */
    private val isApiBeingHit = Ref.BooleanRef()

    var startTypingTimer: CountDownTimer? = null
    var typingTimer: CountDownTimer? = null
    /**
     * Typing state reported on the socket. openedThread treats 1 as typing and sets 2 after
     * sending the stop.
     */
    var isTyping = 0
    private var messageInEditMode = false
    /**
     * Muid of the message being edited. It is empty outside edit mode.
     */
    private var firstEditMuid = ""
    /**
     * The bot command picked from rvBotActions. onPause saves it with the draft in chat type 7.
     */
    var selectedBotAction: String? = null
    var mPhotoEditor: PhotoEditor? = null
    /**
     * The image shown in the preview, or null when no preview is open.
     */
    private var imageFile: File? = null
    var emojiPopup: EmojiPopup? = null

    lateinit var etMessage: EditText
    lateinit var ivSend: ImageView
    lateinit var ivAttachment: ImageView
    lateinit var ivCancelEdit: ImageView
    lateinit var ivVideoCall: ImageView
    lateinit var ivAudioCall: ImageView
    lateinit var tvReturnCall: TextView
    lateinit var tvTitle: TextView
    lateinit var tvUnread: TextView
    private lateinit var tvTyping: TextView
    lateinit var rvMessages: RecyclerView
    lateinit var rlScrollBottom: View
    lateinit var llCannotReply: View
    lateinit var progressBar: View
    lateinit var retryProgressBar: View
    lateinit var llRetry: View
    private lateinit var lvMentions: ListView
    private lateinit var llImagePreview: View
    private lateinit var llVideoPreview: View
    /**
     * The video shown in the preview, or null when no preview is open.
     */
    private var videoFile: File? = null
    // Shared images after the one in the preview, each previewed in turn.
    private val sharedImages = ArrayList<File>()
    lateinit var stickyLabel: StickyLabel
    var pbVerify: ProgressBar? = null
    var rvBotActions: RecyclerView? = null
    var llStatus: View? = null
    var tvInfo: TextView? = null
    var ivGreenDot: View? = null
    var imageProgress: View? = null
    var videoProgress: View? = null
    var ivSendImage: View? = null
    var ivSendVideo: View? = null

    private lateinit var socketCallback: ChatSocketCallback
    /**
     * Every receiver added by registerReceivers, so that unregisterReceivers can remove them all.
     */
    private val receivers = ArrayList<BroadcastReceiver>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        bindViews()
        // The conversation comes in as JSON in the intent's conversation extra, and every later
        // step reads from it.
        conversation = Gson().fromJson(intent.getStringExtra("conversation"), FuguConversation::class.java)
        // A conversation without an id keeps -1, so no messages are fetched and no read receipt is
        // sent.
        channelId = conversation.channelId ?: -1L
        chatType = conversation.chat_type
        tvTitle.text = conversation.label ?: conversation.userName
        // A group's title opens its information screen; the level chosen there comes back in onActivityResult.
        if (chatType != 2) tvTitle.setOnClickListener {
            startActivityForResult(Intent(this, GroupInformationActivity::class.java)
                .putExtra("channel_id", channelId)
                .putExtra("chat_type", chatType)
                .putExtra("notification", notificationLevel)
                .putExtra("label", tvTitle.text.toString())
                .putExtra("only_admin_can_message", messageAdapter?.onlyAdminCanReply == true)
                .putExtra("members", Gson().toJson(conversation.membersInfo)), REQUEST_GROUP_INFO)
        }
        // The signed-in workspace supplies the user's id, name, secret key and encrypted id for
        // the rest of the screen.
        val commonResponse = CommonData.getCommonResponse()
        workspaceInfoList = ArrayList(commonResponse.data.workspacesInfo)
        currentPosition = CommonData.getCurrentSignedInPosition()
        val workspace = workspaceInfoList[currentPosition]
        userId = workspace.userId.toLong()
        // The other user is the first member with an id that differs from the user's, or -1 if
        // there is none.
        otherUserId = conversation.membersInfo?.firstOrNull { it.userId != null && it.userId != userId }?.userId ?: -1L
        userName = workspace.fullName ?: ""
        appSecretKey = workspace.fuguSecretKey ?: ""
        accessToken = commonResponse.data.userInfo.accessToken
        // The socket is set up here, before setUpSocketListeners at the end of onCreate attaches
        // this screen's callback to it.
        SocketConnection.initSocketConnection(accessToken, workspace.enUserId, userId, commonResponse.data.userInfo.userChannel,
            "Chat", false, commonResponse.data.userInfo.pushToken)
        // muid opens the chat at a notified message and search_muid at a searched one. A missing
        // extra leaves its flag false.
        notificationMuid = intent.getStringExtra("muid") ?: ""
        isNotificationMessage = notificationMuid.isNotEmpty()
        messageSearchMuid = intent.getStringExtra("search_muid") ?: ""
        isSearchedMessage = messageSearchMuid.isNotEmpty()

        socketCallback = ChatSocketCallback(this)
        // The adapter is built before the first list is shown, because SetDiffUtil's refresh
        // runnables work through it.
        messageAdapter = MessageAdapter(messageList, this, conversation.businessName ?: "", channelId, rvMessages, chatType, -1, userName, "", "")
        // With stackFromEnd, a short list sits at the bottom of the screen and new rows appear at
        // the end.
        rvMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        rvMessages.adapter = messageAdapter
        rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = onMessagesScrolled()
        })
        usersAdapter = MentionsAdapter(this)
        lvMentions.adapter = usersAdapter
        lvMentions.setOnItemClickListener { _, _, position, _ -> addMention(usersAdapter!!.getItem(position)!!) }
        // Two watchers run on each edit: ChatTextWatcher, then the mention check in
        // onComposerChanged.
        etMessage.addTextChangedListener(ChatTextWatcher(this))
        etMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = onComposerChanged()
        })
        ivSend.isClickable = false
        ivSend.alpha = .5f
        // Call buttons stay only in one-to-one chats.
        if (chatType != 2) {
            ivAudioCall.visibility = View.GONE
            ivVideoCall.visibility = View.GONE
        }

        if (!isSearchedMessage) {
            // Cached rows show at once, before the server answers. A missing cache gives an empty
            // list and an empty queue.
            diffUtilMessageList = ChatDatabase.getMessageList(channelId) ?: ArrayList()
            unsentMessageMap = ChatDatabase.getUnsentMessageMapByChannel(channelId) ?: LinkedHashMap()
            // Cached rows get fresh indices and map entries, so they line up with
            // diffUtilMessageList before anything else reads them.
            for (i in diffUtilMessageList.indices) {
                diffUtilMessageList[i].messageIndex = i
                messagesMap[diffUtilMessageList[i].muid] = diffUtilMessageList[i]
            }
            // A copy is passed because SetDiffUtil takes over its argument as the list. Type 4
            // only refreshes, and nothing is saved back because the rows came from the database.
            SetDiffUtil(ArrayList(diffUtilMessageList), false, 4)
        }
        Thread(FetchIntentDataRunnable(this, Ref.ObjectRef())).start()
        takeSharedFiles()
        Thread(MentionsLoader(this)).start()
        // A notified message is scrolled to once loaded, a searched one once the page holding it is; otherwise the chat opens at its end.
        apiGetMessages(!isNotificationMessage)
        // Receivers and socket listeners are added last, once the lists their events change are in
        // place.
        registerReceivers()
        setUpSocketListeners("Open chat")
    }

    private fun bindViews() {
        etMessage = findViewById(R.id.etMessage)
        ivSend = findViewById(R.id.ivSend)
        ivAttachment = findViewById(R.id.ivAttachment)
        ivCancelEdit = findViewById(R.id.ivCancelEdit)
        ivVideoCall = findViewById(R.id.ivVideoCall)
        ivAudioCall = findViewById(R.id.ivAudioCall)
        tvReturnCall = findViewById(R.id.tvReturnCall)
        tvTitle = findViewById(R.id.tvTitle)
        tvUnread = findViewById(R.id.tvUnread)
        tvTyping = findViewById(R.id.tvTyping)
        rvMessages = findViewById(R.id.rvMessages)
        rlScrollBottom = findViewById(R.id.rlScrollBottom)
        llCannotReply = findViewById(R.id.llCannotReply)
        progressBar = findViewById(R.id.progressBar)
        retryProgressBar = findViewById(R.id.retryProgressBar)
        llRetry = findViewById(R.id.llRetry)
        lvMentions = findViewById(R.id.lvMentions)
        llImagePreview = findViewById(R.id.llImagePreview)
        stickyLabel = StickyLabel(findViewById(R.id.tvStickyDate))
        pbVerify = findViewById(R.id.pbVerify)
        rvBotActions = findViewById(R.id.rvBotActions)
        llStatus = findViewById(R.id.llStatus)
        tvInfo = findViewById(R.id.tvInfo)
        ivGreenDot = findViewById(R.id.ivGreenDot)
        imageProgress = findViewById(R.id.imageProgress)
        ivSendImage = findViewById(R.id.ivSendImage)
        llVideoPreview = findViewById(R.id.llVideoPreview)
        videoProgress = findViewById(R.id.videoProgress)
        // Sending a video has its own listener, not the shared onClick.
        ivSendVideo = findViewById<View>(R.id.ivSendVideo).apply { setOnClickListener { sendVideo() } }
        findViewById<View>(R.id.ivCloseVideo).setOnClickListener { closeVideoPreview() }
        // These views share onClick, which picks the action by view id.
        for (id in intArrayOf(R.id.ivSend, R.id.ivAttachment, R.id.ivCancelEdit, R.id.ivBack, R.id.ivMore, R.id.rlScrollBottom, R.id.ivSendImage, R.id.ivCloseImage))
            findViewById<View>(id).setOnClickListener(this)
        findViewById<View>(R.id.ivAddText).setOnClickListener(ImageMessageClickListener(this))
        findViewById<View>(R.id.tvEmoji).setOnClickListener { toggleEmojiPopup() }
    }

    override fun onResume() {
        super.onResume()
        // The call buttons are updated only for one-to-one chats.
        if (chatType == 2) runOnUiThread(CallButtonsRunnable(this))
        // Socket setup is run again each time the screen comes back to the front.
        DelayedSocketSetupRunnable(this).run()
    }

    override fun onPause() {
        super.onPause()
        // Sets the push channel to -1, which is no real channel id, while this screen is not in
        // front.
        PushReceiver.PushChannel.setPushChannelId(-1L)
        // The draft and a copy of the mentions are read on the main thread, so later edits cannot
        // change what the background thread writes.
        val draft = etMessage.text.toString()
        val mentions = ArrayList(mentionsList)
        Thread {
            ChatDatabase.setUnsentTypedMessage(channelId, draft)
            ChatDatabase.setMentions(channelId, mentions)
            // A bot action draft exists only in chat type 7.
            if (chatType == 7) ChatDatabase.setUnsentTypedBotMessage(channelId, selectedBotAction)
        }.start()
    }

    override fun onDestroy() {
        // Receivers are removed before the activity is torn down.
        unregisterReceivers()
        super.onDestroy()
    }

    fun setUpSocketListeners(source: String) {
        // Points socket events at this screen, joins the channel, then reports everything as read.
        // source names the caller.
        SocketConnection.setSocketListeners(socketCallback, source)
        SocketConnection.subscribeChannel(channelId)
        emitReadAll()
    }

    private fun registerReceivers() {
        val manager = LocalBroadcastManager.getInstance(this)
        val pairs = listOf(
            ClearChatReceiver(this) to ACTION_CLEAR_CHAT,
            DeleteMessageReceiver(this) to ACTION_DELETE_MESSAGE,
            MessageNotificationReceiver(this) to ACTION_MESSAGE_NOTIFICATION,
            PublicChatReceiver(this) to ACTION_PUBLIC_CHAT,
            UserRemovedReceiver(this) to ACTION_USER_REMOVED,
            object : BroadcastReceiver() {
                // A message of this chat was edited by its sender (the user included); thread replies are the thread's.
                override fun onReceive(context: Context, intent: Intent) {
                    val message = messagesMap[intent.getStringExtra("muid")]
                    // The broadcast only counts when it is for this channel, is not a thread reply
                    // and names a row that is shown. Anything else is ignored.
                    if (intent.getLongExtra("channel_id", -1L) != channelId || intent.hasExtra("thread_muid") || message == null) return
                    edited(message, intent.getStringExtra("message"))
                    // A copy is shown and saved, so the edited text also reaches the cache.
                    SetDiffUtil(ArrayList(diffUtilMessageList), true, 4)
                }
            } to ACTION_EDIT_MESSAGE)
        for ((receiver, action) in pairs) {
            // Each receiver is kept, because removing it later needs the same object.
            manager.registerReceiver(receiver, IntentFilter(action))
            receivers.add(receiver)
        }
    }

    fun unregisterReceivers() {
        // The list is cleared afterwards, so a second call removes nothing twice.
        for (receiver in receivers) LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        receivers.clear()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivSend -> sendMessage()
            // Any file type can be picked. The choice comes back in onActivityResult under
            // REQUEST_FILE.
            R.id.ivAttachment -> startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_FILE)
            R.id.ivCancelEdit -> leaveEditMode()
            R.id.ivBack -> onBackPressed()
            R.id.ivMore -> showMoreMenu(v)
            R.id.rlScrollBottom -> scrollToBottom()
            R.id.ivSendImage -> sendImage()
            R.id.ivCloseImage -> closeImagePreview()
            // The call screen gets the conversation as JSON and AUDIO or VIDEO from the button
            // that was tapped.
            R.id.ivAudioCall, R.id.ivVideoCall -> startActivity(Intent(this, FuguCallActivity::class.java)
                .putExtra("conversation", Gson().toJson(conversation))
                .putExtra("call_type", if (v.id == R.id.ivVideoCall) "VIDEO" else "AUDIO"))
        }
    }

    /**
     * False when there is no active network.
     */
    val isNetworkConnected: Boolean
        get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true


    fun apiGetMessages(isToBeScrolled: Boolean) {
        // Without a channel id nothing is requested and the loading flag stays as it was.
        if (channelId <= -1) return
        isLoadingMessages = true
        llRetry.visibility = View.GONE
        // Only the first page covers the screen with the progress bar. Older pages load without
        // it.
        if (pageSize == 1) progressBar.visibility = View.VISIBLE
        val params = hashMapOf("channel_id" to channelId.toString(), "page_start" to pageSize.toString(), "en_user_id" to enUserId())
        // MessagesCallback takes the reply and is told whether to scroll to the end once the rows
        // are shown.
        RestClient.getApiInterface().getMessages(accessToken, appSecretKey, DEVICE_TYPE, APP_VERSION, params)
            .enqueue(MessagesCallback(this, isToBeScrolled))
    }

    fun setHasMoreMessages(hasMore: Boolean) {
        hasMoreMessages = hasMore
        isLoadingMessages = false
    }

    /**
     * The pageSize parameter is the caller's value, passed on to StarredMessagesResolver. It is
     * not the field.
     */
    fun apiGetStarredMessages(isToBeScrolled: Boolean, pageSize: Int) {
        val params = hashMapOf("channel_id" to channelId.toString(), "en_user_id" to enUserId())
        RestClient.getApiInterface().getStarredMessages(accessToken, appSecretKey, DEVICE_TYPE, APP_VERSION, params)
            .enqueue(StarredMessagesResolver(this, isToBeScrolled, pageSize))
    }

    /**
     * Empty when the workspace has no encrypted user id.
     */
    private fun enUserId() = workspaceInfoList[currentPosition].enUserId ?: ""

    private fun onMessagesScrolled() {
        val manager = rvMessages.layoutManager as LinearLayoutManager
        val first = manager.findFirstVisibleItemPosition()
        // The date label follows the first visible row.
        stickyLabel.show(first)
        // Reaching the top row loads the next older page. This happens only after the first load
        // finished, while more pages exist and no request is pending.
        if (first == 0 && hasMoreMessages && !isLoadingMessages && apiGetMessagesCompleted)
            apiGetMessages(false)
        // Two rows from the end already counts as the bottom. With 50 rows, showing index 48 hides
        // the button and clears the unread count.
        val atBottom = manager.findLastVisibleItemPosition() >= diffUtilMessageList.size - 2
        rlScrollBottom.visibility = if (atBottom) View.GONE else View.VISIBLE
        if (atBottom) {
            scrollBottomCount = 0
            stickyLabel.setScrollCount(0)
            tvUnread.visibility = View.GONE
        }
    }

    private fun scrollToBottom() {
        // Jumps without animation and resets the count of messages that arrived below the view.
        rvMessages.scrollToPosition(diffUtilMessageList.size - 1)
        rlScrollBottom.visibility = View.GONE
        scrollBottomCount = 0
        tvUnread.visibility = View.GONE
    }

    /** Shows [list] as the chat; type 1 is a newly arrived message (scroll or count it). */
    fun SetDiffUtil(list: ArrayList<Message>, isToBeSaved: Boolean, type: Int) {
        // A call from a background thread posts itself to the main thread, so the list and the
        // views change only there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread { SetDiffUtil(list, isToBeSaved, type) }
            return
        }
        // The argument becomes the shown list itself, so callers pass a copy when they keep their
        // own.
        diffUtilMessageList = list
        // Type 1, a newly arrived message, goes through MessageReceivedUpdate. Any other type goes
        // through MessageReceivedRefresh.
        if (type == 1) MessageReceivedUpdate(socketCallback).run() else MessageReceivedRefresh(socketCallback).run()
        stickyLabel.updateMessageList(diffUtilMessageList)
        // Saving runs on a worker thread, and never for a searched chat.
        if (isToBeSaved && !isSearchedMessage) Thread(MessageSentSave(socketCallback)).start()
    }

    private fun refreshList() = SetDiffUtil(diffUtilMessageList, false, 4)

    /** The other member has seen the chat: own sent rows become read. */
    fun readAll(messageJson: JSONObject) {
        // optLong falls back to userId, so an event without user_id counts as the user's own and
        // changes nothing. Only another member's read marks rows.
        if (messageJson.optLong("user_id", userId) == userId) return
        runOnUiThread {
            for (message in diffUtilMessageList) {
                // Only own rows still in the sent state move to read. Unsent rows stay as they
                // are.
                if (message.userId == userId && message.messageStatus == FuguAppConstant.SendingStatus.SENT) {
                    message.messageStatus = FuguAppConstant.SendingStatus.READ
                    messagesMap[message.muid] = message
                }
            }
            refreshList()
        }
    }

    private fun emitReadAll() {
        // Reports the channel as read over the socket. Without a channel id nothing is sent.
        if (channelId <= -1) return
        val json = JSONObject()
        json.put("channel_id", channelId)
        json.put("notification_type", 6)
        json.put("user_id", userId)
        SocketConnection.readAll(json)
    }

    fun startAnim(fullName: String) {
        // Shows the typing line with the typist's name from the chat_typing string.
        tvTyping.text = getString(R.string.chat_typing, fullName)
        tvTyping.visibility = View.VISIBLE
    }

    fun stopAnim() {
        tvTyping.visibility = View.GONE
    }


    /**
     * A new own message gets a random muid, the current UTC time and status 0. The mentions picked
     * so far become its tagged users.
     */
    private fun newMessage(text: String, messageType: Int): Message {
        val message = Message()
        message.muid = UUID.randomUUID().toString()
        message.userId = userId
        message.fromName = userName
        message.message = text
        message.messageType = messageType
        message.sentAtUtc = utcNow()
        message.messageStatus = 0
        // The row type uses the same rule as server rows, so own rows draw like the ones loaded
        // later.
        message.rowType = ApiGetMessagesCallback.rowType(message, userId)
        message.thread_message_data = ArrayList()
        message.taggedUsers = ArrayList(mentionsList.map { it.userId })
        return message
    }

    private fun addOwnMessage(message: Message) {
        // Appended at the end, so its messageIndex is the new last index. It also joins
        // unsentMessageMap until the server takes it.
        message.messageIndex = diffUtilMessageList.size
        diffUtilMessageList.add(message)
        messagesMap[message.muid] = message
        unsentMessageMap[message.muid] = message
        MessageSentRefresh(socketCallback, message.muid).run()
        stickyLabel.updateMessageList(diffUtilMessageList)
        scrollToBottom()
        // The cache write runs on a worker thread and is skipped for a searched chat.
        if (!isSearchedMessage) Thread(MessageSentSave(socketCallback)).start()
    }

    private fun sendMessage() {
        val text = etMessage.text.toString().trim()
        // Blank or whitespace-only text sends nothing.
        if (text.isEmpty()) return
        // In chat type 7 a line starting with a slash is verified as a bot command and is not sent
        // as a message.
        if (chatType == 7 && text.startsWith("/")) return verifyAttendance(text)
        // In edit mode the new text goes out for the message being edited; the server's answer updates its row.
        if (isMessageInEditMode()) {
            SocketConnection.editMessage(JSONObject().put("channel_id", channelId).put("muid", firstEditMuid).put("message", text).put("user_id", userId))
            // Edit mode ends at once. The composer is emptied and the row changes only when the
            // server's edit comes back.
            return leaveEditMode()
        }
        val message = newMessage(text, FuguAppConstant.TEXT_MESSAGE)
        addOwnMessage(message)
        etMessage.setText("")
        // With nothing else waiting, it goes out now; otherwise the acknowledgements drain the queue.
        if (unsentMessageMap.values.count { isSendable(it) } == 1) sendFirstUnsentMessageOfList()
        // Mentions are cleared only after newMessage copied them into the message.
        mentionsList.clear()
    }

    /** Opens or closes the emoji keyboard under the composer; the emoji chosen there is typed into etMessage. */
    private fun toggleEmojiPopup() {
        // The popup is built on first use. Later taps only toggle it.
        if (emojiPopup == null) {
            EmojiManager.install(GoogleEmojiProvider())
            val root = findViewById<CustomLinear>(R.id.llRoot)
            root.setOnKeyboardOpenedListener(NoOpKeyboardOpenedListener)
            emojiPopup = EmojiPopup.Builder.fromRootView(root).setOnEmojiPopupShownListener(EmojiPopupShown)
                .setOnSoftKeyboardOpenListener(EmojiPopupKeyboardOpenListener).setOnSoftKeyboardCloseListener(EmojiPopupKeyboardCloseListener)
                .setOnEmojiBackspaceClickListener(EmojiBackspaceListener).setOnEmojiClickListener(EmojiClickListener).build(etMessage)
        }
        emojiPopup!!.toggle()
    }

    private fun messageJson(message: Message): JSONObject {
        // This is the socket payload for text, and fileJson adds file fields to it. It carries the
        // user's id and name, user_type 1 and is_thread_message false.
        val json = JSONObject()
        json.put("channel_id", channelId)
        json.put("muid", message.muid)
        json.put("message", message.message ?: "")
        json.put("message_type", message.messageType)
        json.put("user_id", userId)
        json.put("full_name", userName)
        json.put("date_time", message.sentAtUtc)
        json.put("user_type", 1)
        json.put("is_thread_message", false)
        json.put("tagged_users", JSONArray(message.taggedUsers))
        return json
    }

    /** Sends the oldest queued message; each acknowledgement sends the next one. */
    fun sendFirstUnsentMessageOfList() {
        // Only the first sendable entry goes out. With the queue [text A, image still uploading,
        // text B], A is sent, and the image is passed over because it has no url yet.
        val first = unsentMessageMap.values.firstOrNull { isSendable(it) } ?: return
        // Text goes out on the main thread through SendFirstUnsentMessageRunnable. A file is sent
        // on the socket directly, with its urls.
        if (first.messageType == FuguAppConstant.TEXT_MESSAGE) runOnUiThread(SendFirstUnsentMessageRunnable(first, messageJson(first)))
        else SocketConnection.sendMessage(fileJson(first))
    }

    // Sends text, or a file whose upload is done; queued thread replies are left to the thread screen.
    private fun isSendable(message: Message) = !message.isThreadMessage && message.messageType == FuguAppConstant.TEXT_MESSAGE || message.url != null

    fun DeleteUnsentMessagesFromDb() {
        // Writes the unsent queue and, outside a searched chat, the shown list to ChatDatabase.
        ChatDatabase.setUnsentMessageMapByChannel(channelId, unsentMessageMap)
        if (!isSearchedMessage) ChatDatabase.setMessageList(diffUtilMessageList, channelId)
    }

    private fun fileJson(message: Message): JSONObject {
        // Width and height are added only when the width is known.
        val json = messageJson(message)
        json.put("url", message.url)
        json.put("image_url", message.image_url)
        json.put("thumbnail_url", message.thumbnailUrl)
        json.put("image_url_100x100", message.image_url_100x100)
        json.put("file_name", message.fileName)
        json.put("file_size", message.fileSize)
        if (message.imageWidth != null) {
            json.put("image_width", message.imageWidth)
            json.put("image_height", message.imageHeight)
        }
        return json
    }

    /** After an upload: the message goes out with the uploaded urls. */
    fun publishImageOrFileOnSocket(taggedUsers: ArrayList<*>, textMessage: String, position: Int, response: FuguUploadImageResponse,
                                   messageType: Int, fileDetails: FuguFileDetails?, dimens: ArrayList<*>, muid: String) {
        // position must be the row's index in diffUtilMessageList. The row is updated in place,
        // then sent with the muid and the tagged users captured when the upload began.
        val message = diffUtilMessageList[position]
        message.message = textMessage
        message.messageType = messageType
        // The uploaded url is stored as image_url. message.url is not set here.
        message.image_url = response.data?.url
        message.fileSize = fileDetails?.fileSize
        // Width and height are set only when both were measured. The empty list used for files and
        // videos leaves them unset.
        if (dimens.size == 2) {
            message.imageWidth = dimens[0] as Int
            message.imageHeight = dimens[1] as Int
        }
        val json = fileJson(message)
        json.put("muid", muid)
        json.put("tagged_users", JSONArray(taggedUsers))
        SocketConnection.sendMessage(json)
    }

    fun publishEmoji(emoji: String) {
        // The reaction is for the row in clickedEmojiMuid, so react must have set it first.
        val json = JSONObject()
        json.put("channel_id", channelId)
        json.put("muid", clickedEmojiMuid)
        json.put("user_reaction_emoji", emoji)
        json.put("user_id", userId)
        json.put("full_name", userName)
        SocketConnection.sendReaction(json)
    }

    private fun react(muid: String, emoji: String) {
        clickedEmojiMuid = muid
        // mine is true when the user already gave this emoji to the row. The tap then goes to
        // ClickedEmojiCallback instead of ChatEmojiCallback.
        val mine = messagesMap[muid]?.userReaction?.reaction?.any { it.reaction == emoji && it.users.contains(userId.toString()) } == true
        EmojiReceived().emojiReceived(muid, diffUtilMessageList, emoji, true, userId.toString(), userName,
            if (mine) ClickedEmojiCallback(this) else ChatEmojiCallback(this))
    }


    fun isMessageInEditMode() = messageInEditMode

    fun setMessageInEditMode(inEditMode: Boolean) {
        messageInEditMode = inEditMode
    }

    fun setFirstEditMuid(muid: String) {
        firstEditMuid = muid
    }

    private fun leaveEditMode() {
        // Restores the send icon and the attachment button and empties the composer. The edited
        // message itself is left unchanged.
        setMessageInEditMode(false)
        setFirstEditMuid("")
        ivSend.setImageResource(R.drawable.ivsend)
        ivCancelEdit.visibility = View.GONE
        ivAttachment.visibility = View.VISIBLE
        etMessage.setText("")
    }

    fun setUserRole(role: String) {
        this.role = role
    }

    /**
     * Long press on a row: react with an emoji, copy its text, star or unstar it, or see its info. The
     * user's own sent message can also be edited (text) and deleted (within the workspace's rule).
     */
    fun openBottomSheet(muid: String?, isSelf: Boolean, location: IntArray) {
        // A null muid, or a row missing from messagesMap, opens no dialog.
        val message = messagesMap[muid ?: return] ?: return
        // The map keeps insertion order, so the index picked in the dialog runs the action added
        // in that position.
        val options = LinkedHashMap<String, () -> Unit>()
        for (emoji in REACTIONS) options[emoji] = { react(muid, emoji) }
        options[getString(R.string.chat_copy)] = { (getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager)
            .setPrimaryClip(android.content.ClipData.newPlainText("message", message.message)) }
        // Star, edit and delete are offered only for rows the server holds, as onServer decides.
        if (onServer(message.messageStatus)) {
            // 1 - isStarred turns 1 into 0 and 0 into 1. On success the shown list is refreshed
            // and saved.
            options[getString(if (message.isStarred == 1) R.string.chat_unstar else R.string.chat_star)] = {
                starMessage(this, accessToken, appSecretKey, hashMapOf("channel_id" to channelId.toString(), "muid" to muid, "en_user_id" to enUserId()),
                    message, 1 - message.isStarred) { SetDiffUtil(ArrayList(diffUtilMessageList), true, 4) }
            }
            // Editing fills the composer with the text and puts the cursor at its end. The next
            // send then edits the message instead of sending a new one.
            if (isSelf && message.messageType == FuguAppConstant.TEXT_MESSAGE) options[getString(R.string.chat_edit)] = {
                setMessageInEditMode(true)
                setFirstEditMuid(muid)
                ivSend.setImageResource(android.R.drawable.ic_menu_save)
                ivCancelEdit.visibility = View.VISIBLE
                ivAttachment.visibility = View.GONE
                etMessage.setText(message.message)
                etMessage.setSelection(etMessage.text.length)
            }
            // Delete needs the workspace rules in mayDelete. The row changes when the socket
            // reports the deletion.
            if (isSelf && mayDelete(message.sentAtUtc)) options[getString(R.string.chat_delete)] = {
                SocketConnection.deleteMessage(JSONObject().put("channel_id", channelId).put("muid", muid).put("user_id", userId))
            }
        }
        options[getString(R.string.chat_info)] = { startActivity(Intent(this, MessageInformationActivity::class.java)
            .putExtra("channel_id", channelId).putExtra("muid", muid)) }
        AlertDialog.Builder(this).setItems(options.keys.toTypedArray()) { _, which -> options.values.elementAt(which)() }.show()
    }

    /** A thread is being opened: the typing indicator of this chat stops. */
    fun openedThread() {
        // The stop is sent only when typing was reported (state 1) and the chat has an id.
        // isTyping then becomes 2.
        typingTimer?.cancel()
        if (isTyping == 1 && channelId > -1) {
            isTyping = 2
            SocketConnection.stopTyping(GeneralFunctions().getTypingObject(userName, userId, channelId))
        }
    }


    private fun onComposerChanged() {
        val text = etMessage.text.toString()
        // A missing selection (-1) is treated as the start of the text.
        val cursor = etMessage.selectionEnd.coerceAtLeast(0)
        val at = text.lastIndexOf('@', cursor - 1)
        if (cursor == 0 || at < 0 || (at > 0 && !text[at - 1].isWhitespace()) || text.substring(at, cursor).contains('\n')) {
            showMentionsList(false)
            return
        }
        // Each edit cancels the pending timer, so after the timer's wait only the latest query is
        // looked up.
        mentionTimer?.cancel()
        mentionTimer = MentionQueryTimer(this, text.substring(at + 1, cursor), isApiBeingHit, 300, 300).start()
    }

    fun showMentionsList(show: Boolean) {
        lvMentions.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun addMention(member: Member) {
        val text = etMessage.text.toString()
        val cursor = etMessage.selectionEnd
        val at = text.lastIndexOf('@', cursor - 1)
        if (at < 0) return
        isMentionClicked = true
        val newText = text.substring(0, at) + "@" + member.name + " " + text.substring(cursor)
        etMessage.setText(newText)
        etMessage.setSelection(at + member.name.length + 2)
        // A member without an id is inserted as text only and is not tagged.
        if (member.userId != null) mentionsList.add(Mention().apply { userId = member.userId; fullName = member.name })
        showMentionsList(false)
    }

    fun apiFetchMembers() {
        // Loads the group's members. MembersFetchResolver handles the reply.
        val params = hashMapOf("channel_id" to channelId.toString(), "en_user_id" to enUserId())
        RestClient.getApiInterface().getGroupInfo(accessToken, appSecretKey, DEVICE_TYPE, APP_VERSION, params)
            .enqueue(MembersFetchResolver(this))
    }

    fun apiGetMembers() {
        ApiGetAllMembers().getAllMembers(this, accessToken, appSecretKey, enUserId(), AllMembersCallback(this))
    }

    fun apiUserSearch(query: String, callback: UserSearchApi) {
        val params = hashMapOf("search_text" to query, "en_user_id" to enUserId())
        RestClient.getApiInterface().searchUsers(accessToken, appSecretKey, DEVICE_TYPE, APP_VERSION, params)
            .enqueue(object : ResponseResolver<AllMemberResponse>() {
                override fun success(response: AllMemberResponse?) {
                    val members = ArrayList<Member>()
                    for (m in response?.data?.allMemberResponse ?: emptyList()) {
                        // Members without an id, and the user, are left out of the results.
                        if (m.fuguUserId == null || m.fuguUserId == userId) continue
                        members.add(Member(m.fullName, m.fuguUserId, m.email, m.userImage, m.email, 1, m.status, m.leaveType))
                    }
                    // An empty result is stored as searchPrefix.
                    if (members.isEmpty()) searchPrefix = query
                    callback.onSuccess(members)
                }

                override fun failure(error: APIError?) {
                    // A failure reports an empty list but leaves searchPrefix unchanged.
                    callback.onSuccess(ArrayList())
                }
            })
    }


    fun startFilteringBotActions(text: String) {
        // Offers the bot commands that start with text. "/o" leaves only "/out", and text that
        // matches nothing hides the list.
        val actions = BOT_ACTIONS.filter { it.startsWith(text) }
        val list = rvBotActions ?: return
        list.visibility = if (actions.isEmpty()) View.GONE else View.VISIBLE
        list.layoutManager = LinearLayoutManager(this)
        // A new adapter is built on every call, so each list holds only the current matches.
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(24, 16, 24, 16) }) {}

            override fun getItemCount() = actions.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as TextView).text = actions[position]
                holder.itemView.setOnClickListener {
                    // Picking a command fills the composer with it and keeps it as
                    // selectedBotAction for the draft.
                    selectedBotAction = actions[position]
                    etMessage.setText(actions[position])
                    etMessage.setSelection(etMessage.text.length)
                    list.visibility = View.GONE
                }
            }
        }
    }

    private fun verifyAttendance(action: String) {
        // The progress bar takes the send button's place while the command is checked.
        pbVerify?.visibility = View.VISIBLE
        ivSend.visibility = View.GONE
        // The slash is removed before the command goes to the server, so "/in" is sent as "in".
        ApiVerifyAttendanceCredentials().verify(this, accessToken, appSecretKey, enUserId(), action.removePrefix("/"), AttendanceVerifyCallback(this))
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_THREAD && resultCode == RESULT_OK) {
            // A thread screen that returns OK reloads the first page without scrolling.
            pageSize = 1
            apiGetMessages(false)
        }
        // The group screen's notification level is kept whatever the result code.
        if (requestCode == REQUEST_GROUP_INFO) data?.getStringExtra("notification")?.let { notificationLevel = it }
        val uri = data?.data
        // Only a file picked with OK continues.
        if (requestCode != REQUEST_FILE || resultCode != RESULT_OK || uri == null) return
        val file = copyToCache(uri) ?: return
        // The resolver's type is tried first, then the type for the file's extension. An unknown
        // type falls through to a plain file upload.
        val mime = contentResolver.getType(uri)
            ?: android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: ""
        when {
            mime.startsWith("image/") -> showImagePreview(file)
            mime.startsWith("video/") -> showVideoPreview(file)
            else -> uploadFile(file, FuguAppConstant.FILE_MESSAGE, "", ArrayList<Int>())
        }
    }

    private fun copyToCache(uri: Uri): File? {
        // The name is the provider's display name when it gives one, otherwise the last path
        // segment, otherwise a name based on the current time.
        var name = uri.lastPathSegment ?: ("file_" + System.currentTimeMillis())
        contentResolver.query(uri, null, null, null, null)?.use {
            val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && it.moveToFirst()) name = it.getString(index) ?: name
        }
        // A cached file of the same name is overwritten.
        val file = File(cacheDir, name)
        // Returns null when the content cannot be opened.
        val input = contentResolver.openInputStream(uri) ?: return null
        input.use { i -> FileOutputStream(file).use { i.copyTo(it) } }
        return file
    }

    private fun showImagePreview(file: File) {
        imageFile = file
        llImagePreview.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivPreview).setImageBitmap(BitmapFactory.decodeFile(file.path))
        // Each preview gets a fresh PhotoEditor over the image frame, an empty caption and no
        // mentions.
        mPhotoEditor?.clearAllViews()
        mPhotoEditor = PhotoEditor(findViewById<FrameLayout>(R.id.flImage))
        findViewById<EditText>(R.id.etImageCaption).setText("")
        mentionsList.clear()
        // Loads the members offered as mentions in the caption, on a worker thread.
        Thread(MentionsImageLoader(this)).start()
    }

    private fun closeImagePreview() {
        llImagePreview.visibility = View.GONE
        mPhotoEditor?.clearAllViews()
        imageFile = null
        // Closing or sending one shared image opens the next one, until sharedImages is empty.
        if (sharedImages.isNotEmpty()) showImagePreview(sharedImages.removeAt(0))
    }

    private fun sendImage() {
        // Until the first messages load, only the progress view shows and the image stays in the
        // preview.
        if (!apiGetMessagesCompleted) {
            imageProgress?.visibility = View.VISIBLE
            return
        }
        val original = imageFile ?: return
        // When an editor exists, withTexts supplies the file to upload. Otherwise the picked file
        // is used as it is.
        val file = mPhotoEditor?.withTexts(original, cacheDir) ?: original
        imageText = findViewById<EditText>(R.id.etImageCaption).text.toString()
        // Decoding bounds only reads the size without loading pixels. The size becomes the image's
        // width and height.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        // The caption was read first, because closing the preview may open the next shared image
        // with an empty caption.
        closeImagePreview()
        uploadFile(file, FuguAppConstant.IMAGE_MESSAGE, imageText, arrayListOf(options.outWidth, options.outHeight))
        imageText = ""
    }

    private fun showVideoPreview(file: File) {
        videoFile = file
        llVideoPreview.visibility = View.VISIBLE
        findViewById<VideoView>(R.id.vvPreview).apply { setMediaController(MediaController(this@ChatActivity)); setVideoPath(file.path) }
    }

    private fun closeVideoPreview() {
        llVideoPreview.visibility = View.GONE
        findViewById<VideoView>(R.id.vvPreview).stopPlayback()
        videoFile = null
    }

    // Before the messages load, the video waits behind videoProgress until MessagesCompletedRunnable (or MessagesFailureRunnable) sends it.
    private fun sendVideo() {
        if (!apiGetMessagesCompleted) {
            videoProgress?.visibility = View.VISIBLE
            return
        }
        // With no video in the preview, nothing is sent.
        val file = videoFile ?: return
        closeVideoPreview()
        uploadFile(file, FuguAppConstant.VIDEO_MESSAGE, "", ArrayList<Int>())
    }

    /**
     * Takes the files another app shared (fugudatabase.CommonData) and clears them: images and a
     * video open their preview, another file uploads. A file that can no longer be read is told.
     */
    private fun takeSharedFiles() {
        // A JSON array of several images takes priority over a single image uri. When both are
        // missing there are no images.
        val images = FuguData.getMultipleImage()?.let { Gson().fromJson(it, Array<String>::class.java).toList() } ?: listOfNotNull(FuguData.getImageUri())
        val video = FuguData.getVideoUri()
        val other = FuguData.getOtherFilesUriString()
        // The stored uris are cleared before any copy, so a file that fails is not taken again on
        // the next open.
        FuguData.setImageUri(null)
        FuguData.setMultipleImage(null)
        FuguData.setVideoUri(null)
        FuguData.setOtherFilesUriString(null)
        try {
            // A copy that returns null throws through !! and is caught below. Images copied before
            // the failure stay queued.
            images.mapTo(sharedImages) { copyToCache(Uri.parse(it))!! }
            video?.let { showVideoPreview(copyToCache(Uri.parse(it))!!) }
            other?.let { uploadFile(copyToCache(Uri.parse(it))!!, FuguAppConstant.FILE_MESSAGE, "", ArrayList<Int>()) }
        } catch (e: Exception) {
            AlertDialog.Builder(this).setMessage("The shared file could not be read.").setPositiveButton("Ok", MainActivityOldDirectFileShare2).show()
        }
        // The first queued image opens its preview, and the rest follow as each one is closed.
        if (sharedImages.isNotEmpty()) showImagePreview(sharedImages.removeAt(0))
    }

    private fun uploadFile(file: File, messageType: Int, text: String, dimens: ArrayList<Int>) {
        // The row shows at once as uploading. The socket message follows once
        // UploadFileResponseResolver has the server's answer.
        val message = newMessage(text, messageType)
        message.fileName = file.name
        message.filePath = file.path
        message.uploadStatus = FuguAppConstant.UploadStatus.UPLOAD_IN_PROGRESS.uploadStatus
        addOwnMessage(message)
        val fileDetails = FuguFileDetails()
        fileDetails.fileName = file.name
        fileDetails.filePath = file.path
        // Size text in bytes, for example "2048 B".
        fileDetails.fileSize = file.length().toString() + " B"
        // Each chunk sent moves the row's progress ring through MessageAdapter's upload receiver.
        val body = object : RequestBody() {
            override fun contentType() = MediaType.parse("application/octet-stream")
            override fun contentLength() = file.length()
            override fun writeTo(sink: okio.BufferedSink) = file.inputStream().use { input ->
                val buffer = ByteArray(8192)
                var sent = 0L
                var read = input.read(buffer)
                while (read > 0) {
                    sink.write(buffer, 0, read)
                    sent += read
                    // Progress is the share of bytes written: 8192 of 32768 gives 25. An empty
                    // file never enters the loop, so there is no division by zero.
                    LocalBroadcastManager.getInstance(this@ChatActivity).sendBroadcast(messageAdapter!!.getIntentExtraData(message.messageIndex!!,
                        (sent * 100 / file.length()).toInt(), message.muid, FuguAppConstant.UploadStatus.UPLOAD_IN_PROGRESS.uploadStatus))
                    read = input.read(buffer)
                }
            }
        }
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        val plain = MediaType.parse("text/plain")
        // The muid sent with the file ties the server's answer to the row already shown.
        val map = hashMapOf(
            "muid" to RequestBody.create(plain, message.muid),
            "message_type" to RequestBody.create(plain, messageType.toString()),
            "channel_id" to RequestBody.create(plain, channelId.toString()))
        // The resolver gets the row's index, the ids of the mentions, the caption, the type and
        // the dimensions, which it passes on to publishImageOrFileOnSocket.
        RestClient.getApiInterface().uploadFile(accessToken, appSecretKey, DEVICE_TYPE, APP_VERSION, part, map)
            .enqueue(UploadFileResponseResolver(this, fileDetails, message.muid, message.messageIndex!!, ArrayList(mentionsList.map { it.userId }), text, messageType, dimens))
        // Mentions are cleared after their ids were copied for the resolver.
        mentionsList.clear()
    }


    private fun showMoreMenu(anchor: View) {
        val menu = PopupMenu(this, anchor)
        // Item ids 1 and 2 choose clear and go live. Any other id joins a live stream.
        menu.menu.add(0, 1, 0, R.string.chat_clear)
        menu.menu.add(0, 2, 0, R.string.chat_go_live)
        menu.menu.add(0, 3, 0, R.string.chat_join_live)
        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> clearChat()
                2 -> StartLiveVideoBottomSheetFragment(this, channelId).show(supportFragmentManager, "StartLiveVideoBottomSheetFragment")
                else -> joinLiveStream()
            }
            true
        }
        menu.show()
    }

    private fun clearChat() {
        val params = hashMapOf("channel_id" to channelId.toString(), "en_user_id" to enUserId())
        RestClient.getApiInterface().clearChatHistory(accessToken, appSecretKey, DEVICE_TYPE, APP_VERSION, params)
            .enqueue(object : ResponseResolver<CommonResponse>() {
                // The lists are replaced only after the server clears the history.
                // ClearMessagesThread does the rest on its own thread.
                override fun success(response: CommonResponse?) {
                    diffUtilMessageList = ArrayList()
                    messagesMap = LinkedHashMap()
                    unsentMessageMap = LinkedHashMap()
                    ClearMessagesThread(this@ChatActivity).start()
                }

                override fun failure(error: APIError?) {
                    showErrorMessage(error?.message)
                }
            })
    }

    private fun joinLiveStream() {
        // Asks to play this channel's live stream in the current workspace.
        val params = hashMapOf("channel_id" to channelId.toString(), "en_user_id" to enUserId(), "stream_type" to "PLAY",
            "workspace_id" to workspaceInfoList[currentPosition].workspaceId.toString())
        com.belrolin.mvp.data.network.RestClient.getApiInterface(false)
            .joinLiveStream(accessToken, appSecretKey, DEVICE_TYPE, APP_VERSION, params)
            .enqueue(PlayLiveStreamCallback(this))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The result of the publish permission request goes to the live-stream sheet found by its
        // tag, if that sheet is still attached.
        if (requestCode == StartLiveVideoBottomSheetFragment.PUBLISH_STREAM_PERMISSION_REQUEST)
            (supportFragmentManager.findFragmentByTag("StartLiveVideoBottomSheetFragment") as? StartLiveVideoBottomSheetFragment)?.startLiveStream()
    }

    /** Date of the first visible row, and the count of messages that arrived below the view. */
    inner class StickyLabel(private val tvDate: TextView) {
        /**
         * Its own copy of the list, so later changes to diffUtilMessageList do not move the label
         * until updateMessageList runs.
         */
        private var list: List<Message> = ArrayList()
        var scrollCount = 0
            private set

        fun updateMessageList(messages: ArrayList<Message>) {
            list = ArrayList(messages)
        }

        fun setScrollCount(count: Int) {
            scrollCount = count
        }

        fun show(position: Int) {
            val date = list.getOrNull(position)?.sentAtUtc
            // The label is the first ten characters of sentAtUtc, the yyyy-MM-dd part of utcNow's
            // format. A missing or shorter time hides it.
            tvDate.visibility = if (date == null || date.length < 10) View.GONE else View.VISIBLE
            if (date != null && date.length >= 10) tvDate.text = date.substring(0, 10)
        }
    }

    /** Members offered while typing a mention. */
    class MentionsAdapter(context: Context) : ArrayAdapter<Member>(context, android.R.layout.simple_list_item_1) {
        private var currentQuery: String? = null

        fun setCurrentQuery(query: String?) {
            currentQuery = query
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows show the member's name rather than the item's toString.
            val view = super.getView(position, convertView, parent) as TextView
            view.text = getItem(position)?.name
            return view
        }
    }

    companion object {
        /**
         * DEVICE_TYPE and APP_VERSION go with every REST request made here.
         */
        const val DEVICE_TYPE = 1
        const val APP_VERSION = 319
        const val REQUEST_FILE = 101
        const val REQUEST_THREAD = 20022
        const val REQUEST_GROUP_INFO = 20023
        const val ACTION_CLEAR_CHAT = "clear_chat"
        const val ACTION_DELETE_MESSAGE = "delete_message"
        const val ACTION_EDIT_MESSAGE = "edit_message"
        const val ACTION_MESSAGE_NOTIFICATION = "message_notification"
        const val ACTION_PUBLIC_CHAT = "public_chat"
        const val ACTION_USER_REMOVED = "user_removed"
        /**
         * The emojis placed first in the long-press dialog, in this order.
         */
        private val REACTIONS = arrayOf("\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE2E")
        /**
         * The bot commands offered in chat type 7.
         */
        private val BOT_ACTIONS = listOf("/in", "/out")

        /** Whether a row with this status is on the server: sent or read (a thread's parent carries none). */
        fun onServer(messageStatus: Int?) = messageStatus == null || messageStatus == FuguAppConstant.SendingStatus.SENT ||
                messageStatus == FuguAppConstant.SendingStatus.READ

        /**
         * Whether the workspace lets the user delete a message sent at [sentAtUtc]: deleting is on, the user's
         * role is in deleteMessageRole, and deleteMessageDuration (seconds, 0 for no limit) has not passed.
         */
        fun mayDelete(sentAtUtc: String?): Boolean {
            // Reads the signed-in workspace again rather than this screen's fields, so it also
            // works from the companion.
            val workspace = CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()]
            val config = workspace.config
            // deleteMessageRole is stored as list text: brackets and quotes are stripped and the
            // rest is split on commas, so ["ADMIN","USER"] gives ADMIN and USER. Elapsed minutes
            // are compared with the limit in whole minutes, so a 600-second limit allows at most 9
            // minutes.
            return config.deleteMessage == 1 && config.deleteMessageRole.replace("[\\[\\]\"]".toRegex(), "").split(",").contains(workspace.role) &&
                    (config.deleteMessageDuration == 0 || System.currentTimeMillis() / 60000 - DateUtils.getTimeInMinutes(sentAtUtc) < config.deleteMessageDuration / 60)
        }

        /** Puts an edited text on a row, with the formatted forms that rows draw. */
        fun edited(message: Message, text: String?) {
            message.message = text
            // getFormattedString's two results fill the two formatted fields, in this order.
            val strings = FormatStringUtil.FormatString.getFormattedString(text)
            message.alteredMessage = strings[0]
            message.formattedMessage = strings[1]
        }

        /** Stars ([starred] 1) or unstars (0) a message for the user on the server; then marks it and runs [done]. */
        fun starMessage(activity: android.app.Activity, accessToken: String, appSecretKey: String, params: HashMap<String, String>,
                        message: Message, starred: Int, done: () -> Unit) {
            // is_starred is added to the caller's own map, which is changed in place.
            params["is_starred"] = starred.toString()
            RestClient.getApiInterface().starMessage(accessToken, appSecretKey, DEVICE_TYPE, APP_VERSION, params)
                .enqueue(object : ResponseResolver<CommonResponse>(activity, true, false) {
                    override fun success(response: CommonResponse?) {
                        // The row is marked only on success. A failure changes nothing and shows
                        // nothing here.
                        message.isStarred = starred
                        done()
                    }

                    override fun failure(error: APIError?) {}
                })
        }

        /**
         * Each call makes its own SimpleDateFormat, because that class is not thread-safe and
         * callers run on several threads.
         */
        fun utcNow(): String {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format.format(Date())
        }
    }
}
