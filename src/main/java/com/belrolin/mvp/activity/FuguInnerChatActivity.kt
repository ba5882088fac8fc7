/*
 * Shows one message's thread and keeps it current: the parent row goes first, the server's replies
 * arrive through ThreadedMessagesResolver, and live events come through
 * FuguInnerChatActivitySocketListener and two local broadcast receivers. Each reply passes through
 * addToList, which inserts a date row when a new local day starts, records row positions in
 * mMessageIndices and recounts the replies on the parent. The user's own replies are listed first,
 * then queued in unsentMessageMap and saved per channel; text replies are sent one at a time over
 * the socket, and files go by multipart upload handed to FuguUploadFileServerCall.
 */
package com.belrolin.mvp.activity

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Looper
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.AlphaAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity.Companion.APP_VERSION
import com.belrolin.mvp.activity.ChatActivity.Companion.DEVICE_TYPE
import com.belrolin.mvp.adapter.MessageAdapter
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.model.FuguFileDetails
import com.belrolin.mvp.model.Member
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.model.getAllMembers.AllMemberResponse
import com.belrolin.mvp.model.media.MediaResponse
import com.belrolin.mvp.photoEditor.PhotoEditor
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.CommonResponse
import com.belrolin.mvp.retrofit.ResponseResolver
import com.belrolin.mvp.retrofit.RestClient
import com.belrolin.mvp.socket.SocketConnection
import com.belrolin.mvp.util.EmojiReceived
import com.belrolin.mvp.util.FormatStringUtil
import com.belrolin.mvp.utils.DateUtils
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
import java.net.URL
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A message's thread: the parent message as header, its replies, and a reply box. */
class FuguInnerChatActivity : AppCompatActivity() {

    // Row types, read through the instance by the thread's receivers and resolvers
    val TEXT_MESSAGE_SELF = FuguAppConstant.TEXT_MESSAGE_SELF
    val TEXT_MESSAGE_OTHER = FuguAppConstant.TEXT_MESSAGE_OTHER
    val IMAGE_MESSAGE_SELF = FuguAppConstant.IMAGE_MESSAGE_SELF
    val IMAGE_MESSAGE_OTHER = FuguAppConstant.IMAGE_MESSAGE_OTHER
    val VIDEO_MESSAGE_SELF = FuguAppConstant.VIDEO_MESSAGE_SELF
    val VIDEO_MESSAGE_OTHER = FuguAppConstant.VIDEO_MESSAGE_OTHER
    val FILE_MESSAGE_SELF = FuguAppConstant.FILE_MESSAGE_SELF
    val FILE_MESSAGE_OTHER = FuguAppConstant.FILE_MESSAGE_OTHER
    val MESSAGE_DELETED_SELF = FuguAppConstant.MESSAGE_DELETED_SELF
    val MESSAGE_DELETED_OTHER = FuguAppConstant.MESSAGE_DELETED_OTHER
    val HEADER_ITEM = FuguAppConstant.HEADER_ITEM
    val TEXT_MESSAGE_THREAD = FuguAppConstant.TEXT_MESSAGE_THREAD
    val IMAGE_MESSAGE_THREAD = FuguAppConstant.IMAGE_MESSAGE_THREAD
    val VIDEO_MESSAGE_THREAD = FuguAppConstant.VIDEO_MESSAGE_THREAD
    val FILE_MESSAGE_THREAD = FuguAppConstant.FILE_MESSAGE_THREAD

    /**
     * Stays -1 when the intent carries no channel_id.
     */
    var channelId = -1L
    // The parent message's muid.
    var muid = ""
    /**
     * The parent message from the intent; when present it becomes row 0 of the list.
     */
    var message: Message? = null
    lateinit var conversation: FuguConversation
    /**
     * Kept as text: rows are matched as the user's own by comparing userId.toString() with it, and
     * it is turned back with toLong() for every outgoing JSON.
     */
    var myUserId = ""
    var myName = ""
    /**
     * This key, appSecretKey and enUserId are read from the signed-in workspace in onCreate and
     * sent with every REST call here.
     */
    private var accessToken = ""
    private var appSecretKey = ""
    private var enUserId = ""
    var userType = 0
    var userRole = "USER"
    var only_admin_can_message = false
    var showToolbar = true
    var isFirstScrollDone = false

    /**
     * Row 0 is the parent, then date rows and replies in the order added; the adapter is given
     * this list and is refreshed through updateThreadMessageList after each change.
     */
    var fuguThreadMessageList = ArrayList<Message>()
    var fuguMessageAdapter: MessageAdapter? = null
    // Maps a reply's muid (or a day label) to its row position.
    val mMessageIndices = HashMap<String, Int>()
    /**
     * Keyed by muid and kept in insertion order, so the oldest queued reply comes first; it is
     * stored per channel, so it can hold replies of other threads, which is why readers filter on
     * threadMuid.
     */
    var unsentMessageMap = LinkedHashMap<String, Message>()
    /**
     * Counts the date rows so they can be subtracted when counting replies.
     */
    var dateItemCount = 0
    var messagePosition = -1
    /**
     * Set before emojiReceived runs; it names the reply a reaction applies to and becomes
     * thread_muid when the reaction is published.
     */
    var clickedEmojiMuid = ""
    var dateUtils: DateUtils? = DateUtils.getInstance()
    var isMessageInEditMode = false
    /**
     * Muid of the row being edited; equal to muid when the parent itself is being edited.
     */
    var firstEditMuid = ""

    /**
     * Replaced by fetchMembers with the channel's members, the user excluded.
     */
    var membersList: ArrayList<Member>? = ArrayList()
    var filteredMembers = ArrayList<Member>()
    /**
     * The pending mention lookup; each keystroke cancels it and starts another.
     */
    var countDownTimer: CountDownTimer? = null
    // A query that found nobody on the server; longer queries that start with it are not searched.
    var searchPrefix = "\n"
    var userCount = 0
    var userPageSize = 0
    var isMentionSelected = false
    var imageText = ""
    var usersAdapter: ChatActivity.MentionsAdapter? = null
    var usersAdapterImage: ChatActivity.MentionsAdapter? = null
    /**
     * User ids added by addMention, written into outgoing reply JSON, copied for an upload, and
     * cleared after each send.
     */
    private val taggedUsers = ArrayList<Long>()
    /**
     * A one-element array, so the query timer can read and flip the same flag by reference.
     */
    private val isApiBeingHit = BooleanArray(1)

    /**
     * Rebuilt over flImage for each image preview; sendPreviewImage asks it for the image with its
     * texts.
     */
    var mPhotoEditor: PhotoEditor? = null
    private var imageFile: File? = null
    var emojiPopup: EmojiPopup? = null

    var toolbar: Toolbar? = null
    var tvTitle: TextView? = null
    var llMessageLayout: LinearLayout? = null
    var tvCannotReply: TextView? = null
    var etMsg: EditText? = null
    var ivSend: ImageView? = null
    var ivAttachment: ImageView? = null
    var ivCancelEdit: ImageView? = null
    var pbLoading: ProgressBar? = null
    /**
     * Renames the JVM getter because the explicit getRvMessages() below would otherwise clash with
     * the property's own getter.
     */
    @get:JvmName("rvMessagesView")
    lateinit var rvMessages: RecyclerView
    private lateinit var lvMentions: ListView
    private lateinit var llImagePreview: View
    private val deleteChatReceiver = FuguInnerChatActivityDeleteChatReceiver(this)
    // The parent or a reply of this thread was edited by its sender (the user included).
    private val editReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A reply's edit carries thread_muid and the parent's carries only muid, so
            // thread_muid is tried first.
            val row = fuguThreadMessageList.firstOrNull { it.muid == (intent.getStringExtra("thread_muid") ?: intent.getStringExtra("muid")) }
            // Edits from other channels, or for rows not in this thread, are ignored.
            if (intent.getLongExtra("channel_id", -1L) != channelId || row == null) return
            ChatActivity.edited(row, intent.getStringExtra("message"))
            fuguMessageAdapter?.updateThreadMessageList(fuguThreadMessageList)
        }
    }

    /**
     * Gives callers the list view under the usual getter name that the renamed property getter no
     * longer provides.
     */
    fun getRvMessages(): RecyclerView = rvMessages

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fugu_inner_chat)
        toolbar = findViewById(R.id.my_toolbar)
        tvTitle = findViewById(R.id.tvTitle)
        llMessageLayout = findViewById(R.id.llMessageLayout)
        tvCannotReply = findViewById(R.id.tvCannotReply)
        etMsg = findViewById(R.id.etMsg)
        ivSend = findViewById(R.id.ivSend)
        ivAttachment = findViewById(R.id.ivAttachment)
        ivCancelEdit = findViewById(R.id.ivCancelEdit)
        pbLoading = findViewById(R.id.pbLoading)
        rvMessages = findViewById(R.id.rvMessages)
        lvMentions = findViewById(R.id.lvMentions)
        llImagePreview = findViewById(R.id.llImagePreview)
        toolbar!!.setNavigationIcon(android.R.drawable.ic_menu_revert)
        toolbar!!.setNavigationOnClickListener { onBackPressed() }
        toolbar!!.setOnMenuItemClickListener {
            // The follow item sends status 1, any other item 0; the menu is swapped only after the
            // server accepts.
            changeFollowingStatus(if (it.itemId == R.id.menu_follow) 1 else 0)
            true
        }

        // A channel_id extra that is absent leaves -1.
        channelId = intent.getSerializableExtra("channel_id") as Long? ?: -1L
        muid = intent.getStringExtra("muid") ?: ""
        message = intent.getSerializableExtra("message") as Message?
        userType = intent.getIntExtra("userType", 0)
        only_admin_can_message = intent.getBooleanExtra("only_admin_can_message", false)
        userRole = intent.getStringExtra("user_role") ?: userRole
        conversation = FuguConversation()
        conversation.channelId = channelId
        conversation.chat_type = intent.getIntExtra("chatType", 0)
        conversation.businessName = intent.getStringExtra("BUSINESS_NAME")
        conversation.label = intent.getStringExtra("label")
        // Chat type 2 shows the conversation's label; any other type shows a fixed title.
        tvTitle!!.text = if (conversation.chat_type == 2) conversation.label else "Message"
        val commonResponse = CommonData.getCommonResponse()
        // User id, name, secret key and enUserId come from the workspace at the current signed-in
        // position.
        val workspace = commonResponse.data.workspacesInfo[CommonData.getCurrentSignedInPosition()]
        myUserId = workspace.userId.toString()
        myName = workspace.fullName ?: ""
        appSecretKey = workspace.fuguSecretKey ?: ""
        enUserId = workspace.enUserId ?: ""
        accessToken = commonResponse.data.userInfo.accessToken
        // Replies queued before the screen was last closed are restored so they can still be sent.
        unsentMessageMap = ChatDatabase.getUnsentMessageMapByChannel(channelId) ?: LinkedHashMap()

        rvMessages.layoutManager = LinearLayoutManager(this)
        message?.let {
            // The parent is drawn as a thread row and added before the adapter exists, so
            // addToList can rely on row 0 being the parent when it writes the count.
            it.rowType = threadRowType(it.messageType)
            fuguThreadMessageList.add(it)
        }
        fuguMessageAdapter = MessageAdapter(fuguThreadMessageList, this, conversation.businessName ?: "", channelId, rvMessages,
            conversation.chat_type, -1, myName, "", muid)
        rvMessages.adapter = fuguMessageAdapter
        // The list fades in over 300 ms.
        val anim = AlphaAnimation(0f, 1f)
        anim.duration = 300
        anim.setAnimationListener(FuguInnerChatActivityOnCreateAnimationListener())
        rvMessages.startAnimation(anim)
        // For a deleted parent the reply box is replaced by the cannot-reply notice.
        if (intent.hasExtra("deleted_message")) {
            llMessageLayout!!.visibility = View.GONE
            tvCannotReply!!.visibility = View.VISIBLE
        }

        usersAdapter = ChatActivity.MentionsAdapter(this)
        lvMentions.adapter = usersAdapter
        lvMentions.setOnItemClickListener { _, _, position, _ -> addMention(usersAdapter!!.getItem(position)!!) }
        etMsg!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = onComposerChanged()
        })
        ivSend!!.setOnClickListener { sendMessage() }
        ivAttachment!!.setOnClickListener { openAttachmentPicker() }
        // Leaves edit mode and restores the send icon, the attachment button and an empty box;
        // sendMessage also reuses it through performClick after an edit goes out.
        ivCancelEdit!!.setOnClickListener {
            isMessageInEditMode = false
            firstEditMuid = ""
            ivSend!!.setImageResource(R.drawable.ivsend)
            ivCancelEdit!!.visibility = View.GONE
            ivAttachment!!.visibility = View.VISIBLE
            etMsg!!.setText("")
        }
        findViewById<View>(R.id.ivAddText).setOnClickListener(ShowImageWithMessageClickListener(this))
        findViewById<View>(R.id.tvEmoji).setOnClickListener { toggleEmojiPopup() }
        findViewById<View>(R.id.ivSendImage).setOnClickListener { sendPreviewImage() }
        findViewById<View>(R.id.ivCloseImage).setOnClickListener { closeImagePreview() }

        LocalBroadcastManager.getInstance(this).registerReceiver(deleteChatReceiver, IntentFilter(ChatActivity.ACTION_DELETE_MESSAGE))
        LocalBroadcastManager.getInstance(this).registerReceiver(editReceiver, IntentFilter(ChatActivity.ACTION_EDIT_MESSAGE))
        // Socket events are routed to this screen under the "Thread" key, and the channel is
        // subscribed so its events arrive.
        SocketConnection.setSocketListeners(FuguInnerChatActivitySocketListener(this), "Thread")
        SocketConnection.subscribeChannel(channelId)
        // The chat missed live events while the thread was open, so it reloads.
        setResult(RESULT_OK)
        apiGetThreadMessages()
    }

    /**
     * Both receivers are unregistered and any pending mention lookup is cancelled before the
     * activity goes.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteChatReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(editReceiver)
        countDownTimer?.cancel()
        super.onDestroy()
    }

    fun apiGetThreadMessages() {
        pbLoading?.visibility = View.VISIBLE
        // The position map and date count are reset so the rows added from the response are
        // indexed and counted afresh.
        mMessageIndices.clear()
        dateItemCount = 0
        val params = hashMapOf("channel_id" to channelId.toString(), "muid" to muid, "en_user_id" to enUserId)
        RestClient.getApiInterface().getThreadMessages(accessToken, appSecretKey, DEVICE_TYPE, APP_VERSION, params)
            .enqueue(ThreadedMessagesResolver(this, muid, this))
    }

    private fun changeFollowingStatus(following: Int) {
        val params = hashMapOf("channel_id" to channelId.toString(), "muid" to muid, "en_user_id" to enUserId,
            "following_status" to following.toString())
        RestClient.getApiInterface().changeFollowingStatus(accessToken, appSecretKey, DEVICE_TYPE, APP_VERSION, params)
            .enqueue(object : ResponseResolver<CommonResponse>() {
                override fun success(t: CommonResponse?) {
                    // After following (1) the unfollow menu is shown, after unfollowing the follow
                    // menu; a failure shows the server's message or a fallback.
                    toolbar!!.menu.clear()
                    toolbar!!.inflateMenu(if (following == 1) R.menu.unfollow_menu else R.menu.follow_menu)
                }

                override fun failure(error: APIError?) {
                    Toast.makeText(this@FuguInnerChatActivity, error?.message ?: "Something went wrong", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * The -2 default means a payload without channel_id never matches, even while channelId is
     * still -1.
     */
    fun isMyChannelIdAndThread(json: JSONObject) = json.optLong("channel_id", -2L) == channelId && json.optString("muid") == muid

    private fun threadRowType(messageType: Int) = when (messageType) {
        FuguAppConstant.IMAGE_MESSAGE -> IMAGE_MESSAGE_THREAD
        FuguAppConstant.VIDEO_MESSAGE -> VIDEO_MESSAGE_THREAD
        FuguAppConstant.FILE_MESSAGE -> FILE_MESSAGE_THREAD
        else -> TEXT_MESSAGE_THREAD
    }

    /**
     * self picks the user's own side of each row type; text is the fallback for any other type.
     */
    private fun replyRowType(messageType: Int, self: Boolean) = when (messageType) {
        FuguAppConstant.IMAGE_MESSAGE -> if (self) IMAGE_MESSAGE_SELF else IMAGE_MESSAGE_OTHER
        FuguAppConstant.VIDEO_MESSAGE -> if (self) VIDEO_MESSAGE_SELF else VIDEO_MESSAGE_OTHER
        FuguAppConstant.FILE_MESSAGE -> if (self) FILE_MESSAGE_SELF else FILE_MESSAGE_OTHER
        else -> if (self) TEXT_MESSAGE_SELF else TEXT_MESSAGE_OTHER
    }

    /** Appends a reply (after a date row when its day is new) and refreshes the header's count. */
    private fun addToList(reply: Message) {
        // The reply's local calendar day is the key for its date row; the same map also holds
        // reply muids.
        val day = DateUtils.getDate(dateUtils!!.convertToLocal(reply.sentAtUtc))
        // The first reply of a day gets a date row placed just before it, its position stored
        // under the day key.
        if (!mMessageIndices.containsKey(day)) {
            val header = Message()
            header.sentAtUtc = day
            header.rowType = HEADER_ITEM
            mMessageIndices[day] = fuguThreadMessageList.size
            fuguThreadMessageList.add(header)
            dateItemCount += 1
        }
        // The reply's position is the list size before it is added.
        mMessageIndices[reply.muid] = fuguThreadMessageList.size
        reply.messageIndex = fuguThreadMessageList.size
        fuguThreadMessageList.add(reply)
        // Example: parent, one date row and three replies give size 5, so 5 - 1 - 1 = 3 replies on
        // the parent.
        if (fuguThreadMessageList.isNotEmpty()) fuguThreadMessageList[0].threadMessageCount = fuguThreadMessageList.size - dateItemCount - 1
        fuguMessageAdapter?.updateThreadMessageList(fuguThreadMessageList)
    }

    /**
     * A new own reply: a fresh random muid, linked to this thread through threadMuid, status 0,
     * sent now in UTC.
     */
    private fun newReply(text: String, messageType: Int): Message {
        val reply = Message()
        reply.muid = UUID.randomUUID().toString()
        reply.threadMuid = muid
        reply.userId = myUserId.toLong()
        reply.fromName = myName
        reply.message = text
        reply.messageType = messageType
        reply.sentAtUtc = ChatActivity.utcNow()
        reply.messageStatus = 0
        reply.isThreadMessage = true
        reply.chatType = conversation.chat_type
        reply.rowType = replyRowType(messageType, true)
        // The formatter returns two strings: index 0 becomes alteredMessage and index 1
        // formattedMessage.
        val strings = FormatStringUtil.FormatString.getFormattedString(text)
        reply.alteredMessage = strings[0]
        reply.formattedMessage = strings[1]
        return reply
    }

    /**
     * The row is listed first so its position exists, then queued and saved before any send
     * starts, so it stays queued if the send never happens.
     */
    private fun addOwnReply(reply: Message) {
        addToList(reply)
        unsentMessageMap[reply.muid] = reply
        ChatDatabase.setUnsentMessageMapByChannel(channelId, unsentMessageMap)
        rvMessages.scrollToPosition(fuguThreadMessageList.size - 1)
    }

    private fun sendMessage() {
        val text = etMsg!!.text.toString().trim()
        // A blank box, spaces included, sends nothing.
        if (text.isEmpty()) return
        // In edit mode the new text goes out for the row being edited; the server's answer updates it.
        if (isMessageInEditMode) {
            val json = JSONObject().put("channel_id", channelId).put("muid", muid).put("message", text).put("user_id", myUserId.toLong())
            // A parent edit sends only muid; a reply edit adds thread_muid with the edited reply's
            // muid.
            SocketConnection.editMessage(if (firstEditMuid == muid) json else json.put("thread_muid", firstEditMuid))
            ivCancelEdit!!.performClick()
            return
        }
        addOwnReply(newReply(text, FuguAppConstant.TEXT_MESSAGE))
        etMsg!!.setText("")
        // A count of 1 means the new reply is this thread's only queued text reply, so nothing is
        // in flight and sending starts here; with more queued, the earlier replies'
        // acknowledgements reach it in turn.
        if (unsentMessageMap.values.count { it.threadMuid == muid && it.messageType == FuguAppConstant.TEXT_MESSAGE } == 1) sendFirstUnsentMessageOfList()
        // When sending started above, replyJson has already read the tags.
        taggedUsers.clear()
    }

    /** Opens or closes the emoji keyboard under the reply box; the emoji chosen there is typed into etMsg. */
    private fun toggleEmojiPopup() {
        // The popup is built once, on first use, after the emoji provider is installed; later taps
        // only toggle it.
        if (emojiPopup == null) {
            EmojiManager.install(GoogleEmojiProvider())
            emojiPopup = EmojiPopup.Builder.fromRootView(rvMessages).setOnEmojiPopupShownListener(FuguInnerChatActivityEmojiPopupShownListener)
                .setOnSoftKeyboardOpenListener(SoftKeyboardOpen).setOnSoftKeyboardCloseListener(SoftKeyboardClose)
                .setOnEmojiBackspaceClickListener(FuguInnerChatActivityEmojiBackspaceListener)
                .setOnEmojiClickListener(FuguInnerChatActivityEmojiClickListener).build(etMsg!!)
        }
        emojiPopup!!.toggle()
    }

    /**
     * muid is the thread's parent and thread_muid the reply's own muid; user_type is always 1 and
     * the current tags are included.
     */
    private fun replyJson(reply: Message): JSONObject {
        val json = JSONObject()
        json.put("channel_id", channelId)
        json.put("muid", muid)
        json.put("thread_muid", reply.muid)
        json.put("message", reply.message ?: "")
        json.put("message_type", reply.messageType)
        json.put("user_id", myUserId.toLong())
        json.put("full_name", myName)
        json.put("date_time", reply.sentAtUtc)
        json.put("user_type", 1)
        json.put("is_thread_message", true)
        json.put("tagged_users", JSONArray(taggedUsers))
        return json
    }

    /** Sends the oldest queued reply of this thread; each acknowledgement sends the next one. */
    fun sendFirstUnsentMessageOfList() {
        // Only this thread's text replies are taken; when none is queued nothing happens.
        val first = unsentMessageMap.values.firstOrNull { it.threadMuid == muid && it.messageType == FuguAppConstant.TEXT_MESSAGE } ?: return
        // Posted to the UI thread whichever thread calls.
        runOnUiThread(FuguInnerChatActivitySendUnsentRunnable(first, replyJson(first)))
    }

    /** Another member's reply, from the socket: listed at once so the caller can decide to scroll. */
    fun createMessageObjectAndAddToList(json: JSONObject) {
        val reply = Message()
        // getString throws when thread_muid is missing, so such a payload adds no row.
        reply.muid = json.getString("thread_muid")
        reply.threadMuid = muid
        reply.id = json.optLong("thread_message_id")
        reply.userId = json.optLong("user_id")
        reply.fromName = json.optString("full_name")
        reply.userImage = json.optString("user_image")
        reply.message = json.optString("message")
        reply.messageType = json.optInt("message_type", FuguAppConstant.TEXT_MESSAGE)
        // Without date_time the reply is stamped with the current UTC time.
        reply.sentAtUtc = json.optString("date_time", ChatActivity.utcNow())
        reply.messageStatus = FuguAppConstant.SendingStatus.SENT
        reply.isThreadMessage = true
        reply.chatType = conversation.chat_type
        // optString with a null fallback leaves these fields null when the payload lacks them.
        reply.url = json.optString("url", null)
        reply.image_url = json.optString("image_url", null)
        reply.thumbnailUrl = json.optString("thumbnail_url", null)
        reply.image_url_100x100 = json.optString("image_url_100x100", null)
        reply.sharableImage_url = reply.image_url
        reply.sharableThumbnailUrl = reply.thumbnailUrl
        reply.fileName = json.optString("file_name", null)
        reply.fileSize = json.optString("file_size", null)
        // Width and height are read only when image_width is present.
        if (json.has("image_width")) {
            reply.imageWidth = json.optInt("image_width")
            reply.imageHeight = json.optInt("image_height")
        }
        // A reply from the user's own id, sent from elsewhere, is drawn on the user's side.
        reply.rowType = replyRowType(reply.messageType, reply.userId.toString() == myUserId)
        val strings = FormatStringUtil.FormatString.getFormattedString(reply.message)
        reply.alteredMessage = strings[0]
        reply.formattedMessage = strings[1]
        // The caller waits until the row is in the list before going on.
        onUiThreadAndWait { addToList(reply) }
    }

    /**
     * Runs block at once on the main thread; from any other thread it posts block and waits up to
     * 2 s, with the latch released in finally so a throwing block does not hold the caller for the
     * full wait, and after 2 s the caller goes on whether or not block has run.
     */
    private fun onUiThreadAndWait(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val latch = CountDownLatch(1)
        runOnUiThread {
            try {
                block()
            } finally {
                latch.countDown()
            }
        }
        latch.await(2, TimeUnit.SECONDS)
    }

    /** A reaction on the parent (isThreadReply false) or on the reply clickedEmojiMuid. */
    fun emojiReceived(emoji: String, isToBePublished: Boolean, userId: String, fullName: String, isThreadReply: Boolean) {
        // The elvis applies only to the parent branch: with an empty list a parent reaction
        // returns, while a reply reaction uses clickedEmojiMuid as set.
        val target = if (isThreadReply) clickedEmojiMuid else fuguThreadMessageList.getOrNull(0)?.muid ?: return
        onUiThreadAndWait {
            EmojiReceived().emojiReceived(target, fuguThreadMessageList, emoji, isToBePublished, userId, fullName,
                object : EmojiReceived.UpdateAndPublishEmoji {
                    override fun updateAndPublishEmoji(emoji: String, selectedPos: Int, messageList: ArrayList<Message>,
                                                       isToBePublished: Boolean, sentEmpty: Boolean) {
                        runOnUiThread {
                            fuguMessageAdapter?.updateThreadMessageList(fuguThreadMessageList)
                            fuguMessageAdapter?.notifyItemChanged(selectedPos)
                        }
                        // When the callback reports sentEmpty, an empty emoji is published in
                        // place of the chosen one.
                        if (isToBePublished) publishEmoji(if (sentEmpty) "" else emoji, isThreadReply)
                    }
                })
        }
    }

    private fun publishEmoji(emoji: String, isThreadReply: Boolean) {
        val json = JSONObject()
        json.put("channel_id", channelId)
        json.put("muid", muid)
        // Only reactions on replies carry thread_muid; a parent reaction is identified by muid
        // alone.
        if (isThreadReply) json.put("thread_muid", clickedEmojiMuid)
        json.put("user_reaction_emoji", emoji)
        json.put("user_id", myUserId.toLong())
        json.put("full_name", myName)
        SocketConnection.sendReaction(json)
    }

    /**
     * Long press on a row: react with an emoji, copy a text, star or unstar it. The user's own sent text can
     * be edited, and the user's own parent deleted (within the workspace's rule).
     */
    fun openBottomSheet(muid: String?, messageType: Int, isSelf: Boolean, isMessageDeleted: Boolean, messageStatus: Int?,
                        sentAtUtc: String?, messageState: Int, isStarred: Int, location: IntArray) {
        // No sheet for a missing muid, a row whose messageState is 0, or a deleted parent.
        if (muid == null || messageState == 0 || (isMessageDeleted && muid == this.muid)) return
        val row = fuguThreadMessageList.firstOrNull { it.muid == muid } ?: return
        // The parent is drawn as a thread row, which the adapter never hands as the user's own.
        val own = isSelf || muid == this.muid && row.userId.toString() == myUserId
        val options = LinkedHashMap<String, () -> Unit>()
        // Each reaction targets the pressed row, as a reply reaction unless that row is the
        // parent.
        for (emoji in REACTIONS) options[emoji] = {
            clickedEmojiMuid = muid
            emojiReceived(emoji, true, myUserId, myName, muid != this.muid)
        }
        if (messageType == FuguAppConstant.TEXT_MESSAGE) options[getString(R.string.chat_copy)] = {
            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("message", row.message))
        }
        // Star, edit and delete are offered only for rows ChatActivity.onServer accepts by status.
        if (ChatActivity.onServer(messageStatus)) {
            // 1 - isStarred flips 0 to 1 and 1 to 0; starring a reply adds its thread_muid to the
            // request.
            options[getString(if (isStarred == 1) R.string.chat_unstar else R.string.chat_star)] = {
                val params = hashMapOf("channel_id" to channelId.toString(), "muid" to this.muid, "en_user_id" to enUserId)
                if (muid != this.muid) params["thread_muid"] = muid
                ChatActivity.starMessage(this, accessToken, appSecretKey, params, row, 1 - isStarred) { fuguMessageAdapter?.updateThreadMessageList(fuguThreadMessageList) }
            }
            // Edit mode puts the text in the box with the cursor at its end; the next send
            // delivers it as an edit.
            if (own && messageType == FuguAppConstant.TEXT_MESSAGE) options[getString(R.string.chat_edit)] = {
                isMessageInEditMode = true
                firstEditMuid = muid
                ivSend!!.setImageResource(android.R.drawable.ic_menu_save)
                ivCancelEdit!!.visibility = View.VISIBLE
                ivAttachment!!.visibility = View.GONE
                etMsg!!.setText(row.message)
                etMsg!!.setSelection(etMsg!!.text.length)
            }
            // Delete is offered only for the user's own parent, and only when
            // ChatActivity.mayDelete accepts its send time.
            if (own && muid == this.muid && ChatActivity.mayDelete(sentAtUtc)) options[getString(R.string.chat_delete)] = {
                SocketConnection.deleteMessage(JSONObject().put("channel_id", channelId).put("muid", muid).put("user_id", myUserId.toLong()))
            }
        }
        // The dialog lists the keys in insertion order, so the tapped index picks the matching
        // action from values.
        AlertDialog.Builder(this).setItems(options.keys.toTypedArray()) { _, which -> options.values.elementAt(which)() }.show()
    }


    private fun onComposerChanged() {
        val text = etMsg!!.text.toString()
        val cursor = etMsg!!.selectionEnd.coerceAtLeast(0)
        val at = text.lastIndexOf('@', cursor - 1)
        if (cursor == 0 || at < 0 || (at > 0 && !text[at - 1].isWhitespace()) || text.substring(at, cursor).contains('\n')) {
            showMentionsList(false)
            return
        }
        countDownTimer?.cancel()
        // The query is the text between '@' and the cursor.
        countDownTimer = FuguInnerChatActivityQueryTimer(this, text.substring(at + 1, cursor), isApiBeingHit, 300, 300).start()
    }

    fun showMentionsList(show: Boolean) {
        lvMentions.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun addMention(member: Member) {
        val text = etMsg!!.text.toString()
        val cursor = etMsg!!.selectionEnd
        val at = text.lastIndexOf('@', cursor - 1)
        if (at < 0) return
        isMentionSelected = true
        etMsg!!.setText(text.substring(0, at) + "@" + member.name + " " + text.substring(cursor))
        etMsg!!.setSelection(at + member.name.length + 2)
        // A member without a user id is named in the text but not tagged.
        if (member.userId != null) taggedUsers.add(member.userId)
        showMentionsList(false)
    }

    /** Loads the channel's members to mention, then offers them for the current query. */
    fun fetchMembers() {
        val params = hashMapOf("channel_id" to channelId.toString(), "en_user_id" to enUserId)
        RestClient.getApiInterface().getGroupInfo(accessToken, appSecretKey, DEVICE_TYPE, APP_VERSION, params)
            .enqueue(object : ResponseResolver<MediaResponse>() {
                override fun success(response: MediaResponse?) {
                    val data = response?.data ?: return
                    userCount = data.userCount ?: 0
                    userPageSize = data.userPageSize ?: 0
                    val members = ArrayList<Member>()
                    for (m in data.chatMembers ?: emptyList()) {
                        // Null entries, entries without a user id and the user are left out.
                        if (m == null || m.userId == null || m.userId.toString() == myUserId) continue
                        members.add(Member(m.fullName, m.userId, m.email, m.userImage, m.email, m.userType, m.status, m.leaveType))
                    }
                    membersList = members
                    // The current query is evaluated again, so members can be offered without
                    // another keystroke.
                    if (members.isNotEmpty()) onComposerChanged()
                }

                // On failure the previous member list stays.
                override fun failure(error: APIError?) {}
            })
    }

    fun apiUserSearch(query: String, callback: ChatActivity.UserSearchApi) {
        val params = hashMapOf("search_text" to query, "en_user_id" to enUserId)
        RestClient.getApiInterface().searchUsers(accessToken, appSecretKey, DEVICE_TYPE, APP_VERSION, params)
            .enqueue(object : ResponseResolver<AllMemberResponse>() {
                override fun success(response: AllMemberResponse?) {
                    val members = ArrayList<Member>()
                    for (m in response?.data?.allMemberResponse ?: emptyList()) {
                        if (m.fuguUserId == null || m.fuguUserId.toString() == myUserId) continue
                        members.add(Member(m.fullName, m.fuguUserId, m.email, m.userImage, m.email, 1, m.status, m.leaveType))
                    }
                    // An empty result stores the query as searchPrefix; a failure reports an empty
                    // list without storing it.
                    if (members.isEmpty()) searchPrefix = query
                    callback.onSuccess(members)
                }

                override fun failure(error: APIError?) {
                    callback.onSuccess(ArrayList())
                }
            })
    }


    private fun openAttachmentPicker() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_thread_attachment)
        val layout = dialog.findViewById<LinearLayout>(R.id.llAttachmentOptions)
        val pick = View.OnClickListener { v ->
            closeAttachmentPicker(dialog, layout, true)
            // Both buttons share this listener; the image button asks for images, the file button
            // for any type.
            val type = if (v.id == R.id.tvPickImage) "image/*" else "*/*"
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE), REQUEST_FILE)
        }
        dialog.findViewById<View>(R.id.tvPickImage).setOnClickListener(pick)
        dialog.findViewById<View>(R.id.tvPickFile).setOnClickListener(pick)
        dialog.findViewById<View>(R.id.tvPickCancel).setOnClickListener { closeAttachmentPicker(dialog, layout, false) }
        dialog.show()
    }

    /** Hides the picker with a circular reveal; the listener dismisses the dialog when it ends. */
    private fun closeAttachmentPicker(dialog: Dialog, layout: LinearLayout, picked: Boolean) {
        // The radius is the diagonal, e.g. 300 by 400 gives 500, at least the distance from the
        // bottom-centre start to any corner, so the circle starts over the whole view and shrinks
        // to 0.
        val radius = Math.hypot(layout.width.toDouble(), layout.height.toDouble()).toFloat()
        // Without a hardware renderer (a software window) no reveal can start, so the picker fades instead.
        val animator = try {
            ViewAnimationUtils.createCircularReveal(layout, layout.width / 2, layout.height, radius, 0f)
        } catch (e: IllegalStateException) {
            ObjectAnimator.ofFloat(layout, View.ALPHA, 1f, 0f)
        }
        // A picked close and a cancelled close get different listeners.
        animator.addListener(if (picked) FuguInnerChatActivityRevealListener(dialog, layout) else RevealAnimationListener(dialog, layout))
        animator.duration = 250
        animator.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Other requests, cancelled picks and results without a URI are ignored.
        if (requestCode != REQUEST_FILE || resultCode != RESULT_OK || uri == null) return
        // The content is copied into the cache so the upload, and any retry, can read a plain file
        // path.
        val file = copyToCache(uri) ?: return
        val mime = contentResolver.getType(uri) ?: ""
        // Images open the caption and text preview first; videos and other files upload at once
        // without text.
        when {
            mime.startsWith("image/") -> showImagePreview(file)
            mime.startsWith("video/") -> uploadFile(file, FuguAppConstant.VIDEO_MESSAGE, "", ArrayList<Int>())
            else -> uploadFile(file, FuguAppConstant.FILE_MESSAGE, "", ArrayList<Int>())
        }
    }

    private fun copyToCache(uri: Uri): File? {
        // A timestamped name is used when the provider gives no display name.
        var name = "file_" + System.currentTimeMillis()
        contentResolver.query(uri, null, null, null, null)?.use {
            val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && it.moveToFirst()) name = it.getString(index) ?: name
        }
        // A second file with the same display name replaces the earlier copy in the cache.
        val file = File(cacheDir, name)
        val input = contentResolver.openInputStream(uri) ?: return null
        input.use { i -> FileOutputStream(file).use { i.copyTo(it) } }
        return file
    }

    private fun showImagePreview(file: File) {
        imageFile = file
        llImagePreview.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivPreview).setImageBitmap(BitmapFactory.decodeFile(file.path))
        // Views left from an earlier preview are cleared before a new editor is made.
        mPhotoEditor?.clearAllViews()
        mPhotoEditor = PhotoEditor(findViewById<FrameLayout>(R.id.flImage))
    }

    private fun closeImagePreview() {
        llImagePreview.visibility = View.GONE
        mPhotoEditor?.clearAllViews()
        imageFile = null
    }

    private fun sendPreviewImage() {
        // The file is captured here because closeImagePreview below clears imageFile.
        val original = imageFile ?: return
        val file = mPhotoEditor?.withTexts(original, cacheDir) ?: original
        imageText = findViewById<EditText>(R.id.etImageCaption).text.toString()
        // inJustDecodeBounds reads only the size, without loading pixels; width and height then
        // travel with the upload.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        closeImagePreview()
        uploadFile(file, FuguAppConstant.IMAGE_MESSAGE, imageText, arrayListOf(options.outWidth, options.outHeight))
        imageText = ""
    }

    private fun uploadFile(file: File, messageType: Int, text: String, dimens: ArrayList<Int>) {
        val reply = newReply(text, messageType)
        reply.fileName = file.name
        reply.filePath = file.path
        reply.uploadStatus = FuguAppConstant.UploadStatus.UPLOAD_IN_PROGRESS.uploadStatus
        // Dimensions are set only when both are given, which only image uploads do.
        if (dimens.size == 2) {
            reply.imageWidth = dimens[0]
            reply.imageHeight = dimens[1]
        }
        addOwnReply(reply)
        upload(reply, file, dimens)
        taggedUsers.clear()
    }

    private fun upload(reply: Message, file: File, dimens: ArrayList<Int>) {
        val fileDetails = FuguFileDetails()
        fileDetails.fileName = file.name
        fileDetails.filePath = file.path
        // The size is given as the byte count followed by " B".
        fileDetails.fileSize = file.length().toString() + " B"
        val part = MultipartBody.Part.createFormData("file", file.name, RequestBody.create(MediaType.parse("application/octet-stream"), file))
        val plain = MediaType.parse("text/plain")
        val map = hashMapOf(
            "muid" to RequestBody.create(plain, reply.muid),
            "message_type" to RequestBody.create(plain, reply.messageType.toString()),
            "channel_id" to RequestBody.create(plain, channelId.toString()))
        RestClient.getApiInterface().uploadFile(accessToken, appSecretKey, DEVICE_TYPE, APP_VERSION, part, map)
            .enqueue(FuguUploadFileServerCall(this, reply.muid, mMessageIndices[reply.muid] ?: fuguThreadMessageList.size - 1, fileDetails,
                ArrayList(taggedUsers), reply.message ?: "", reply.messageType, dimens, this, false, false))
    }

    /** Retry of a failed image upload: the reply with this muid is uploaded again. */
    fun sendImage(messageType: Int, filePath: String?, muid: String) {
        val reply = fuguThreadMessageList.firstOrNull { it.muid == muid } ?: return
        val file = File(filePath ?: return)
        // Nothing is retried when the path is missing or the file is gone.
        if (!file.exists()) return
        reply.messageType = messageType
        reply.messageStatus = 0
        reply.uploadStatus = FuguAppConstant.UploadStatus.UPLOAD_IN_PROGRESS.uploadStatus
        // The row is redrawn as uploading, at position 0 when its muid has no index.
        fuguMessageAdapter?.notifyItemChanged(mMessageIndices[muid] ?: 0)
        val dimens = ArrayList<Int>()
        // Dimensions are sent only when both are known.
        if (reply.imageWidth != null && reply.imageHeight != null) dimens.addAll(listOf(reply.imageWidth, reply.imageHeight))
        upload(reply, file, dimens)
    }

    /** The socket message of an uploaded file reply. */
    fun createFileJson(taggedUsers: ArrayList<*>, messageText: String, messageType: Int, url: String?, thumbnailUrl: String?,
                       imageUrl100x100: String?, fileDetails: FuguFileDetails, muid: String, messageIndex: Int, myUserId: String,
                       myName: String, channelId: Long, uuid: String, dimens: ArrayList<*>): JSONObject? = try {
        val json = JSONObject()
        json.put("channel_id", channelId)
        json.put("muid", muid)
        // Laid out as replyJson: muid holds the muid argument and thread_muid the uuid argument.
        json.put("thread_muid", uuid)
        json.put("user_id", myUserId.toLong())
        json.put("full_name", myName)
        json.put("message", messageText)
        json.put("message_type", messageType)
        // The row's own send time is used when the index is valid, otherwise the current UTC time.
        json.put("date_time", fuguThreadMessageList.getOrNull(messageIndex)?.sentAtUtc ?: ChatActivity.utcNow())
        json.put("url", url)
        // The same URL is written as both url and image_url.
        json.put("image_url", url)
        json.put("thumbnail_url", thumbnailUrl)
        json.put("image_url_100x100", imageUrl100x100)
        json.put("file_name", fileDetails.fileName)
        json.put("file_size", fileDetails.fileSize)
        json.put("user_type", 1)
        json.put("is_thread_message", true)
        json.put("tagged_users", JSONArray(taggedUsers))
        if (dimens.size == 2) {
            json.put("image_width", dimens[0])
            json.put("image_height", dimens[1])
        }
        json
    } catch (e: Exception) {
        null
    }

    /** Folder of cached files with this extension. */
    fun getDirectory(extension: String): String {
        // App-specific external storage when available, internal files otherwise, in a subfolder
        // named by the lowercased extension; mkdirs leaves an existing folder as it is.
        val dir = File(getExternalFilesDir(null) ?: filesDir, extension.lowercase())
        dir.mkdirs()
        return dir.path
    }

    /** Downloads a reply's file into getDirectory(ext) and caches its path. */
    fun setupDownloadRequest(message: Message) {
        val url = message.url ?: message.image_url ?: return
        // Example: a URL ending "/a.PDF" gives extension "PDF", folder "pdf" and file name
        // "<fileName>_<muid>.PDF"; with no dot the extension is "file".
        val extension = url.substringAfterLast('.', "file")
        val file = File(getDirectory(extension), (message.fileName ?: "file") + "_" + message.muid + "." + extension)
        // The download runs on its own thread; only the row update goes back to the UI thread.
        Thread {
            val ok = try {
                URL(url).openStream().use { input -> FileOutputStream(file).use { input.copyTo(it) } }
                true
            } catch (e: Exception) {
                false
            }
            // The path is cached only after a complete copy.
            if (ok) com.belrolin.mvp.fugudatabase.CommonData.setCachedFilePath(url, message.muid, file.path)
            runOnUiThread {
                // A failed download keeps the row's previous file path and marks it failed.
                message.filePath = if (ok) file.path else message.filePath
                message.downloadStatus = (if (ok) FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED else FuguAppConstant.DownloadStatus.DOWNLOAD_FAILED).downloadStatus
                fuguMessageAdapter?.updateThreadMessageList(fuguThreadMessageList)
            }
        }.start()
    }

    companion object {
        /**
         * Request code of the picker, checked in onActivityResult.
         */
        const val REQUEST_FILE = 102
        /**
         * Each entry becomes one option in the long-press dialog, in this order.
         */
        private val REACTIONS = arrayOf("\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE2E")
    }
}
