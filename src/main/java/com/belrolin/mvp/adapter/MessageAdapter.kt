/*
 * Binds the rows of a chat or thread RecyclerView from messageList. Each row's rowType picks
 * either the info layout (date header, unread marker, public note) or the shared message layout
 * under a typed holder. bindMessage builds each message row and hands image, file and video rows
 * to bindAttachment, which shows download, upload and open controls. Downloads run through
 * PRDownloader in the companion's download(), and a receiver for ACTION_UPLOAD_PROGRESS is
 * registered only while the adapter is attached. messageMap and imageFiles are derived from
 * messageList and rebuilt whenever the list is replaced.
 */
package com.belrolin.mvp.adapter

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.text.Html
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.R
import com.belrolin.mvp.activity.ChatActivity
import com.belrolin.mvp.activity.FuguInnerChatActivity
import com.belrolin.mvp.activity.VideoPlayerActivity
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.constant.FuguAppConstant.DownloadStatus
import com.belrolin.mvp.model.ImageItem
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.socket.SocketConnection
import com.belrolin.mvp.util.FormatStringUtil
import com.belrolin.mvp.util.GeneralFunctions
import com.belrolin.mvp.utils.beatAnimation.AVLoadingIndicatorViewFugu
import com.bumptech.glide.Glide
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref

/** Rows of a chat (ChatActivity) or of a thread (FuguInnerChatActivity, parent message at row 0). */
class MessageAdapter(
    messageList: ArrayList<Message>,
    activity: Activity,
    val label: String?,
    val channelId: Long?,
    val recyclerView: RecyclerView,
    val chatType: Int,
    var userType: Int,
    myName: String?,
    userImage: String?,
    val muid: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var messageList = messageList
    val mContext: Context = activity
    /**
     * Fixed at construction and true only for a ChatActivity host. It selects the download
     * directory source, the reply link behaviour and the rule for when the reply count shows.
     */
    val isChatActivity = activity is ChatActivity
    val chatActivity = activity as? ChatActivity
    /**
     * Assigned in init only for a FuguInnerChatActivity host; directory() reads it whenever
     * isChatActivity is false.
     */
    lateinit var fuguInnerChatActivity: FuguInnerChatActivity
    /**
     * Maps each muid to its message and is rebuilt with the list; addToGallery takes the message
     * for a new image item from here.
     */
    val messageMap = HashMap<String, Message>()
    /**
     * Holds the locally stored images, sorted by a comparator and then reversed. rebuildImages,
     * addToGallery and deleteImageFromImageList change it.
     */
    val imageFiles = ArrayList<ImageItem>()
    var onLinkLongClick = false
    var onLongClick = false
    /**
     * Set by messageDeleted; while true, every thread-type row renders as deleted.
     */
    var isMessageDeleted = false
    var mLastClickTime = 0L
    var downloadIdVideo = 0
    var onlyAdminCanReply = false
    var performClickCount = 0
    /**
     * When false, bindMessage starts no blink, and setAnimationPlaying clears blinks already
     * running.
     */
    private var animationPlaying = true
    /**
     * When set, the download button calls this instead of starting a download; a paused download
     * still resumes first.
     */
    private var onRetry: ((Message, Int) -> Unit)? = null
    private val uploadReceiver = MessageAdapterInitializeReceiver(this)
    /**
     * Records the uuids whose local path has already been handed to a save thread, so each sent
     * file or video starts that thread once per adapter; a null uuid shares the empty key.
     */
    private val storedUploads = HashSet<String>()

    init {
        if (activity is FuguInnerChatActivity) fuguInnerChatActivity = activity
        // The derived muid map and image list are filled before the first bind can read them.
        rebuildImages()
    }

    /**
     * The isChatActivity property already has a JVM getter named isChatActivity(), so this
     * function takes a different JVM name to avoid a signature clash; Kotlin callers still write
     * isChatActivity().
     */
    @JvmName("isChatActivityFn")
    fun isChatActivity() = isChatActivity

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        // The receiver is tied to attach and detach, so progress broadcasts reach the adapter only
        // while a RecyclerView shows it.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(uploadReceiver, IntentFilter(ACTION_UPLOAD_PROGRESS))
    }

    override fun onDetachedFromRecyclerView(rv: RecyclerView) {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(uploadReceiver)
    }

    /** Progress broadcast for a row; the download listeners send it when a download ends. */
    fun getIntentExtraData(position: Int, downloadId: Int, uuid: String?, status: Int): Intent =
        Intent(ACTION_UPLOAD_PROGRESS).putExtra("position", position).putExtra("muid", uuid)
            .putExtra("progress", downloadId).putExtra("statusUpload", status)

    fun updateMessageList(list: ArrayList<Message>) {
        messageList = list
        // The muid map and image list are rebuilt before the full refresh, so the next binds see
        // data that matches the new list.
        rebuildImages()
        notifyDataSetChanged()
    }

    fun updateThreadMessageList(list: ArrayList<Message>) = updateMessageList(list)

    fun updateUserType(userType: Int) {
        this.userType = userType
        notifyDataSetChanged()
    }

    /** The thread's parent message was deleted. */
    fun messageDeleted() {
        isMessageDeleted = true
        // Only position 0 is refreshed; other thread rows pick up the flag on their next bind.
        notifyItemChanged(0)
    }

    fun setOnRetryListener(listener: (Message, Int) -> Unit) {
        onRetry = listener
    }

    fun setAnimationPlaying(playing: Boolean) {
        animationPlaying = playing
        // Only children attached now are cleared; rows bound later check animationPlaying in
        // bindMessage.
        if (!playing) for (i in 0 until recyclerView.childCount) recyclerView.getChildAt(i).clearAnimation()
    }

    fun deleteImageFromImageList(id: String) {
        imageFiles.removeAll { it.messageId == id }
        // The remaining items are sorted by DeleteImageComparator and then reversed, so they end
        // up in that comparator's order backwards.
        Collections.sort(imageFiles, DeleteImageComparator)
        Collections.reverse(imageFiles)
    }

    override fun getItemCount() = messageList.size

    /**
     * The row type doubles as the view type, so each rowType value gets its own holder pool.
     */
    override fun getItemViewType(position: Int) = messageList[position].rowType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // These three types share the info layout; every other type inflates the message layout,
        // with the typed holder chosen below.
        if (viewType == FuguAppConstant.HEADER_ITEM || viewType == FuguAppConstant.PUBLIC_NOTE || viewType == FuguAppConstant.UNREAD_ITEM)
            return InfoViewHolder(inflater.inflate(R.layout.fugu_item_info, parent, false))
        val v = inflater.inflate(R.layout.fugu_item_message, parent, false)
        return when (viewType) {
            FuguAppConstant.IMAGE_MESSAGE_SELF -> SelfImageMessageViewHolder(v)
            FuguAppConstant.IMAGE_MESSAGE_OTHER -> OtherImageMessageViewHolder(v)
            FuguAppConstant.IMAGE_MESSAGE_THREAD -> ThreadImageMessageViewHolder(v)
            FuguAppConstant.FILE_MESSAGE_SELF -> SelfFileMessageViewHolder(v)
            FuguAppConstant.FILE_MESSAGE_OTHER -> OtherFileMessageViewHolder(v)
            FuguAppConstant.FILE_MESSAGE_THREAD -> ThreadFileMessageViewHolder(v)
            FuguAppConstant.VIDEO_MESSAGE_SELF -> SelfVideoMessageViewHolder(v)
            FuguAppConstant.VIDEO_MESSAGE_OTHER -> OtherVideoMessageViewHolder(v)
            FuguAppConstant.VIDEO_MESSAGE_THREAD -> ThreadVideoMessageViewHolder(v)
            else -> MessageViewHolder(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val m = messageList[position]
        when (holder) {
            is InfoViewHolder -> holder.tvInfo.text = when (m.rowType) {
                // Header rows carry their label in sentAtUtc, which is shown as is.
                FuguAppConstant.HEADER_ITEM -> m.sentAtUtc
                // A count of 1 reads "1 unread message", and 3 reads "3 unread messages".
                FuguAppConstant.UNREAD_ITEM -> "${m.count} unread message" + if (m.count == 1) "" else "s"
                else -> m.message
            }
            is MessageViewHolder -> bindMessage(holder, m, position)
        }
    }

    private fun bindMessage(h: MessageViewHolder, m: Message, position: Int) {
        val type = m.rowType
        val thread = type in THREAD_ROWS
        val self = type in SELF_ROWS
        // Once isMessageDeleted is set, every thread-type row counts as deleted, not just row 0.
        val deleted = type == FuguAppConstant.MESSAGE_DELETED_SELF || type == FuguAppConstant.MESSAGE_DELETED_OTHER ||
                (thread && isMessageDeleted)
        (h.itemView as LinearLayout).gravity = if (self) Gravity.END else Gravity.START
        h.llBubble.layoutParams.width = if (thread) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        h.llBubble.setBackgroundResource(if (self) R.drawable.fugu_bubble_self else R.drawable.fugu_bubble_other)
        // Names show on other people's messages and on every thread row, including the user's own.
        h.tvUserName.visibility = visible(!self || thread)
        h.tvUserName.text = m.fromName
        h.tvTime.text = time(m.sentAtUtc)
        // Ticks show only on the user's own messages that are not deleted.
        h.tvStatus.visibility = visible(self && !deleted)
        // READ shows a double tick and SENT a single one. A failed file or a local-only image
        // shows "!", and any other status shows a clock.
        h.tvStatus.text = when (m.messageStatus) {
            FuguAppConstant.SendingStatus.READ -> "✓✓"
            FuguAppConstant.SendingStatus.SENT -> "✓"
            FuguAppConstant.SendingStatus.FILE_FAILED, FuguAppConstant.SendingStatus.LOCAL_IMAGE_CHAT -> "!"
            else -> "◷"
        }
        h.tvStatus.setTextColor(if (m.messageStatus == FuguAppConstant.SendingStatus.READ) 0xFF1E88E5.toInt() else Color.GRAY)

        if (deleted) {
            // A text stored on the deleted message takes precedence over the local wording.
            h.tvMessage.text = m.message ?: if (self) "You deleted this message" else "This message was deleted"
            h.tvMessage.setTypeface(null, Typeface.ITALIC)
            h.tvMessage.visibility = View.VISIBLE
        } else {
            h.tvMessage.setTypeface(null, Typeface.NORMAL)
            // alteredMessage is used as is when present; otherwise the first element of the
            // formatted message is shown.
            manipulateAndSetText(h.tvMessage, m.alteredMessage ?: FormatStringUtil.FormatString.getFormattedString(m.message)[0])
        }
        // A deleted row is treated as text, which hides its media frame and skips bindAttachment.
        val mt = if (deleted) FuguAppConstant.TEXT_MESSAGE else m.messageType
        val attachment = mt == FuguAppConstant.IMAGE_MESSAGE || mt == FuguAppConstant.FILE_MESSAGE || mt == FuguAppConstant.VIDEO_MESSAGE
        h.flMedia.visibility = visible(attachment)
        if (attachment) bindAttachment(h, m, mt, self)
        h.tvStar.visibility = visible(m.isStarred == 1 && !deleted)
        // Reactions with their counts, and a poll's answers with their votes (a tap on an answer votes).
        val reactions = if (deleted) emptyList() else m.userReaction?.reaction ?: emptyList()
        // Each chip shows the reaction followed by its count, so a reaction X with totalCount 3
        // reads "X 3".
        fill(h.llReactions, reactions.map { chip(it.reaction + " " + it.totalCount) })
        val answers = if (deleted) emptyList() else m.pollDetail?.pollAnswerCount ?: emptyList()
        // The chip index i is the index passed to vote, and a tick prefix marks the user's current
        // answer.
        fill(h.llPoll, answers.mapIndexed { i, a ->
            chip((if (a.isSelected) "✓ " else "") + a.answer + "   " + a.count).apply { setOnClickListener { vote(m, i) } }
        })

        // A long press or the arrow opens the options sheet, except on a deleted chat row.
        val menu = !deleted || thread
        // A null listener clears any listener a recycled holder still carries from an earlier row.
        val longClick = if (menu) ItemLongClickListener(this, h.tvTime, m, self) else null
        h.llBubble.setOnLongClickListener(longClick)
        h.tvMessage.setOnLongClickListener(longClick)
        h.flMedia.setOnLongClickListener(longClick)
        h.tvArrow.visibility = visible(menu)
        h.tvArrow.setOnClickListener(if (menu) ArrowClickListener(this, m, h.tvTime, self) else null)

        val count = m.threadMessageCount
        // In a chat, the count shows on non-thread rows that have a muid, except deleted rows with
        // no replies. In a thread, only thread rows with at least one reply show it.
        h.tvReplies.visibility = visible(if (isChatActivity) !thread && !TextUtils.isEmpty(m.muid) && (count > 0 || !deleted) else thread && count > 0)
        // A count of 0 reads "Reply", 1 reads "1 reply", and 4 reads "4 replies".
        h.tvReplies.text = when (count) {
            0 -> "Reply"
            1 -> "1 reply"
            else -> "$count replies"
        }
        // In a thread the listener is cleared, so a recycled holder keeps no chat reply handler.
        h.tvReplies.setOnClickListener(if (isChatActivity) ReplyClickListener(this, m, h.tvMessage, h.tvReplies, deleted) else null)
        // The pictures of the thread's latest repliers stand before the reply count.
        val repliers = if (count > 0 && h.tvReplies.visibility == View.VISIBLE) m.thread_message_data ?: emptyList() else emptyList()
        fill(h.llRepliers, repliers.map { d ->
            ImageView(mContext).apply {
                // Each replier picture is 20dp square and circle-cropped, with the replier's name
                // as its content description.
                layoutParams = LinearLayout.LayoutParams(dp(20), dp(20))
                contentDescription = d.fullName
                Glide.with(mContext).load(d.userImage).placeholder(R.drawable.fugu_circle).circleCrop().into(this)
            }
        })

        // Each 400ms fade runs from full to 30% opacity; repeatCount 3 in reverse gives four legs,
        // about 1.6s in all. Otherwise the animation is cleared so a recycled holder stops
        // blinking.
        if (m.animate && animationPlaying) {
            val blink = AlphaAnimation(1f, .3f)
            blink.duration = 400
            blink.repeatCount = 3
            blink.repeatMode = Animation.REVERSE
            h.llBubble.startAnimation(blink)
        } else h.llBubble.clearAnimation()
    }

    private fun bindAttachment(h: MessageViewHolder, m: Message, mt: Int, self: Boolean) {
        val isFile = mt == FuguAppConstant.FILE_MESSAGE
        // local is the attachment's copy on disk, or null, and it decides whether the row can
        // count as done.
        val local = localFile(m, ::directory)
        h.ivImage.visibility = visible(!isFile)
        h.llFile.visibility = visible(isFile)
        (h.flControls.layoutParams as FrameLayout.LayoutParams).gravity =
            if (isFile) Gravity.END or Gravity.CENTER_VERTICAL else Gravity.CENTER
        // A sent file or video remembers where its local copy lives.
        if (self && mt != FuguAppConstant.IMAGE_MESSAGE && m.uploadStatus == FuguAppConstant.UploadStatus.UPLOAD_COMPLETED.uploadStatus &&
            !TextUtils.isEmpty(m.filePath) && storedUploads.add(m.uuid ?: "")
        ) Thread(if (isFile) FileUploadStatusRunnable(m) else VideoUploadStatusRunnable(m)).start()

        // A failed own send is neither busy nor done; it offers the retry mark instead.
        val failedSend = self && (m.messageStatus == FuguAppConstant.SendingStatus.FILE_FAILED ||
                m.messageStatus == FuguAppConstant.SendingStatus.LOCAL_IMAGE_CHAT)
        // A row is busy while a download runs or while the user's own upload runs.
        val busy = !failedSend && (m.downloadStatus == DownloadStatus.DOWNLOAD_IN_PROGRESS.downloadStatus ||
                self && m.uploadStatus == FuguAppConstant.UploadStatus.UPLOAD_IN_PROGRESS.uploadStatus)
        // Done needs a local copy with no transfer or failure pending; an image on disk whose
        // download is still marked in progress shows the ring, not the full-screen tap.
        val done = local != null && !busy && !failedSend
        if (isFile) {
            h.tvFileName.text = m.fileName
            h.tvFileSize.text = m.fileSize
            h.pbLoading.visibility = View.GONE
        } else {
            // A finished image loads from disk. Otherwise the thumbnail, then image_url, then any
            // local copy is used, and pbLoading is shown only when there is something to load.
            val source: Any? = if (mt == FuguAppConstant.IMAGE_MESSAGE && done) local
            else m.thumbnailUrl ?: m.image_url ?: local
            h.pbLoading.visibility = visible(source != null)
            Glide.with(mContext).asBitmap().load(source).listener(ImageLoadListener(h.pbLoading)).into(h.ivImage)
        }
        // Only finished images enter imageFiles, and the comparator pair depends on the holder
        // kind and on whether the file name ends in .jpeg.
        if (mt == FuguAppConstant.IMAGE_MESSAGE && done && local != null) {
            val jpeg = local.name.endsWith(".jpeg")
            addToGallery(m, local, when (h) {
                is SelfImageMessageViewHolder -> if (jpeg) ImageMessageSelfComparator1 else ImageMessageSelfComparator2
                is ThreadImageMessageViewHolder -> if (jpeg) ImageMessageThreadComparator1 else ImageMessageThreadComparator2
                else -> if (jpeg) ImageMessageOtherComparator1 else ImageMessageOtherComparator2
            })
        }
        h.circleProgress.visibility = visible(busy)
        h.circleProgress.progress = m.currentprogress
        // The cross shows only while busy with a known download id, so a running upload gets no
        // cancel.
        h.ivCrossCancel.visibility = visible(busy && m.downloadId != 0)
        // The download button shows when the row is neither busy nor done, that is, when the copy
        // is missing or the send failed.
        h.llDownload.visibility = visible(!busy && !done)
        h.tvDownload.text = if (failedSend) "↻" else "↓"
        h.ivFilePlay.visibility = visible(done && mt != FuguAppConstant.IMAGE_MESSAGE)
        // Files show their extension upper-cased and cut to four characters, so report.docx shows
        // DOCX and a name without a dot shows nothing; images and videos show a play sign.
        h.ivFilePlay.text = if (isFile) extension(m.fileName).uppercase(Locale.ENGLISH).take(4) else "▶"

        // bindingAdapterPosition is read at tap time; a removed row gives -1, which
        // onDownloadClick ignores.
        h.llDownload.setOnClickListener { onDownloadClick(m, h.bindingAdapterPosition, failedSend) }
        h.circleProgress.setOnClickListener {
            // Tapping the ring pauses a running download.
            if (m.downloadId != 0 && m.downloadStatus == DownloadStatus.DOWNLOAD_IN_PROGRESS.downloadStatus) {
                PRDownloader.pause(m.downloadId)
                val p = h.bindingAdapterPosition
                // The redraw is posted to the RecyclerView and skipped when the row has left the
                // adapter, that is, when p is below 0.
                recyclerView.post { if (p >= 0) notifyItemChanged(p) }
            }
        }
        h.ivCrossCancel.setOnClickListener {
            // Cancelling resets the id and progress and marks the download failed, so the row
            // falls back to the download button.
            PRDownloader.cancel(m.downloadId)
            m.downloadId = 0
            m.currentprogress = 0
            m.downloadStatus = DownloadStatus.DOWNLOAD_FAILED.downloadStatus
            if (h.bindingAdapterPosition >= 0) notifyItemChanged(h.bindingAdapterPosition)
        }
        // Taps do nothing until the row is done. Then images open full screen, videos open
        // VideoPlayerActivity by local path, and files go to FileClickListener; done implies local
        // is non-null here.
        h.flMedia.setOnClickListener(when {
            !done -> NoOpClickListener
            mt == FuguAppConstant.IMAGE_MESSAGE -> View.OnClickListener { showImage(local!!) }
            mt == FuguAppConstant.VIDEO_MESSAGE -> View.OnClickListener {
                mContext.startActivity(Intent(mContext, VideoPlayerActivity::class.java).putExtra("url", local!!.path))
            }
            else -> FileClickListener(this, m)
        })
    }

    private fun onDownloadClick(m: Message, position: Int, failedSend: Boolean) {
        // The branches are tried in order. A paused download with an id resumes first; otherwise a
        // set retry listener takes the tap. A new download starts only when the send did not fail,
        // so a failed send with no retry listener just redraws.
        if (position < 0) return
        val retry = onRetry
        when {
            m.downloadStatus == DownloadStatus.DOWNLOAD_PAUSED.downloadStatus && m.downloadId != 0 -> {
                PRDownloader.resume(m.downloadId)
                m.downloadStatus = DownloadStatus.DOWNLOAD_IN_PROGRESS.downloadStatus
            }
            retry != null -> retry(m, position)
            !failedSend -> startDownload(m, position)
        }
        notifyItemChanged(position)
    }

    /** Downloads the row's image, file or video into the app's folder for its extension. */
    fun startDownload(m: Message, position: Int) {
        download(m, ::directory, {
            // The row is looked up by the message's current index, not the position bound at click
            // time. A pause rebinds the whole row; any other progress repaints only the ring.
            val holder = recyclerView.findViewHolderForAdapterPosition(messageList.indexOf(m))
            if (m.downloadStatus == DownloadStatus.DOWNLOAD_PAUSED.downloadStatus) notifyItemChanged(messageList.indexOf(m))
            else if (holder is MessageViewHolder) holder.circleProgress.progress = m.currentprogress
        }) { dirRef, nameRef, dir -> DownloadListener(this, m, dirRef, nameRef, position, dir) }
        // Keeps the id of the most recent video download started here; the id is set synchronously
        // by download().
        if (m.messageType == FuguAppConstant.VIDEO_MESSAGE) downloadIdVideo = m.downloadId
    }

    private fun showImage(file: File) {
        // Opens a full-screen dialog showing only the image; ImageDialogDismissListener handles
        // taps on it.
        val dialog = Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val image = ImageView(mContext)
        image.setOnClickListener(ImageDialogDismissListener(dialog))
        dialog.setContentView(image)
        Glide.with(mContext).load(file).into(image)
        dialog.show()
    }

    /** A poll answer tapped: the user's vote moves to it (or is taken back from it) here and on the server. */
    private fun vote(m: Message, index: Int) {
        // With answers A (2, selected) and B (5), tapping B drops A to 1 and lifts B to 6, total
        // 7. Tapping A instead drops it to 1 and selects nothing, total 6.
        val answers = m.pollDetail.pollAnswerCount
        val taken = answers[index].isSelected
        for (a in answers) if (a.isSelected) {
            a.isSelected = false
            a.count--
        }
        if (!taken) {
            answers[index].isSelected = true
            answers[index].count++
        }
        m.pollDetail.setAnswersCount(answers.sumOf { it.count })
        // The server receives the tapped index whether the vote was added or taken back.
        SocketConnection.pollVote(JSONObject().put("channel_id", channelId).put("muid", m.muid).put("answer_index", index))
        // The row is redrawn at the message's current index, since its bound position may have
        // shifted.
        notifyItemChanged(messageList.indexOf(m))
    }

    private fun chip(text: String) = TextView(mContext).apply {
        this.text = text
        setBackgroundResource(R.drawable.fugu_chip)
        setPadding(dp(8), dp(2), dp(8), dp(2))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /** Puts [views] into [ll], a little apart, and hides [ll] when there are none. */
    private fun fill(ll: LinearLayout, views: List<View>) {
        // Old views are removed first, so rebinding a recycled holder never stacks chips or
        // pictures.
        ll.removeAllViews()
        for (v in views) {
            (v.layoutParams as LinearLayout.LayoutParams).setMargins(0, dp(2), dp(4), 0)
            ll.addView(v)
        }
        ll.visibility = visible(views.isNotEmpty())
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, 20dp gives 55px and 8dp gives 22px.
     */
    private fun dp(n: Int) = (n * mContext.resources.displayMetrics.density).toInt()

    /** Links and @mentions are coloured and not underlined; html is the formatted text (bold, italic). */
    private fun manipulateAndSetText(tv: TextView, html: String) {
        // Empty formatted text hides the view entirely.
        tv.visibility = visible(html.isNotEmpty())
        val s = SpannableString(Html.fromHtml(html))
        // Web, email and phone links become URLSpans, and each one then gets a
        // MessageAdapterManipulateAndSetText span over the same range.
        Linkify.addLinks(s, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
        for (link in s.getSpans(0, s.length, URLSpan::class.java))
            s.setSpan(MessageAdapterManipulateAndSetText(), s.getSpanStart(link), s.getSpanEnd(link), 0)
        // MENTION matches "@" plus word characters only where no word character comes before, so
        // "mail@host" is skipped while " @team" is coloured.
        val mention = MENTION.matcher(s)
        while (mention.find()) {
            s.setSpan(ForegroundColorSpan(0xFF1E88E5.toInt()), mention.start(), mention.end(), 0)
            s.setSpan(NoUnderlineSpan(), mention.start(), mention.end(), 0)
        }
        tv.text = s
        // LinkMovementMethod makes the link spans respond to taps.
        tv.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun addToGallery(m: Message, file: File, comparator: Comparator<ImageItem>) {
        // Duplicates are detected by absolute path, so binding the same row again adds nothing.
        if (imageFiles.any { it.imagePath == file.absolutePath }) return
        imageFiles.add(ImageItem(file.absolutePath, m.muid, m.id.toString(), m.sentAtUtc, messageMap[m.muid]))
        // The list is re-sorted and reversed on every add, like rebuildImages but with the
        // comparator for this row's kind.
        Collections.sort(imageFiles, comparator)
        Collections.reverse(imageFiles)
    }

    /** Refills the gallery from the images already on local storage. */
    private fun rebuildImages() {
        messageMap.clear()
        imageFiles.clear()
        for (m in messageList) {
            if (m.muid != null) messageMap[m.muid] = m
            // Images still marked as downloading are left out, as are images with no file on disk.
            if (m.messageType == FuguAppConstant.IMAGE_MESSAGE && m.downloadStatus != DownloadStatus.DOWNLOAD_IN_PROGRESS.downloadStatus)
                localImage(m, ::directory)?.let {
                    imageFiles.add(ImageItem(it.absolutePath, m.muid, m.id.toString(), m.sentAtUtc, m))
                }
        }
        Collections.sort(imageFiles, SdcardImageComparator)
        Collections.reverse(imageFiles)
    }

    /**
     * Chat hosts resolve the folder through GeneralFunctions with the current workspace; thread
     * hosts ask the activity.
     */
    private fun directory(ext: String): String =
        if (isChatActivity) GeneralFunctions().getDirectory(ext, chatActivity!!.workspaceInfoList, chatActivity.currentPosition).toString()
        else fuguInnerChatActivity.getDirectory(ext)

    /** Views of a message row (fugu_item_message); the typed holders below tell the row kinds apart. */
    open class MessageViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val llBubble: LinearLayout = v.findViewById(R.id.llBubble)
        val tvUserName: TextView = v.findViewById(R.id.tvUserName)
        val tvArrow: TextView = v.findViewById(R.id.tvArrow)
        val flMedia: FrameLayout = v.findViewById(R.id.flMedia)
        val ivImage: ImageView = v.findViewById(R.id.ivImage)
        val pbLoading: AVLoadingIndicatorViewFugu = v.findViewById(R.id.pbLoading)
        val llFile: LinearLayout = v.findViewById(R.id.llFile)
        val tvFileName: TextView = v.findViewById(R.id.tvFileName)
        val tvFileSize: TextView = v.findViewById(R.id.tvFileSize)
        val flControls: FrameLayout = v.findViewById(R.id.flControls)
        val circleProgress: CircleProgressView = v.findViewById(R.id.circleProgress)
        val ivFilePlay: TextView = v.findViewById(R.id.ivFilePlay)
        val ivCrossCancel: TextView = v.findViewById(R.id.ivCrossCancel)
        val llDownload: LinearLayout = v.findViewById(R.id.llDownload)
        val tvDownload: TextView = v.findViewById(R.id.tvDownload)
        val tvMessage: TextView = v.findViewById(R.id.tvMessage)
        val tvTime: AppCompatTextView = v.findViewById(R.id.tvTime)
        val tvStatus: TextView = v.findViewById(R.id.tvStatus)
        val tvReplies: TextView = v.findViewById(R.id.tvReplies)
        val tvStar: TextView = v.findViewById(R.id.tvStar)
        val llReactions: LinearLayout = v.findViewById(R.id.llReactions)
        val llPoll: LinearLayout = v.findViewById(R.id.llPoll)
        val llRepliers: LinearLayout = v.findViewById(R.id.llRepliers)
    }

    /**
     * These holders add no views; within this adapter only addToGallery tells the image kinds
     * apart to pick a comparator.
     */
    class SelfImageMessageViewHolder(v: View) : MessageViewHolder(v)
    class OtherImageMessageViewHolder(v: View) : MessageViewHolder(v)
    class ThreadImageMessageViewHolder(v: View) : MessageViewHolder(v)
    class SelfFileMessageViewHolder(v: View) : MessageViewHolder(v)
    class OtherFileMessageViewHolder(v: View) : MessageViewHolder(v)
    class ThreadFileMessageViewHolder(v: View) : MessageViewHolder(v)
    class SelfVideoMessageViewHolder(v: View) : MessageViewHolder(v)
    class OtherVideoMessageViewHolder(v: View) : MessageViewHolder(v)
    class ThreadVideoMessageViewHolder(v: View) : MessageViewHolder(v)

    /** Date header, unread marker and public note rows. */
    class InfoViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvInfo: TextView = v.findViewById(R.id.tvInfo)
    }

    /** Opens a local file in a viewer app through the FileProvider. */
    object FileOpen {
        fun openFile(context: Context, file: File) {
            if (!file.exists()) {
                Toast.makeText(context, "File not found", Toast.LENGTH_SHORT).show()
                return
            }
            val uri = FileProvider.getUriForFile(context, "com.officechat.provider", file)
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase(Locale.ENGLISH)) ?: "*/*"
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // If no app can open the file, the user gets a toast instead of a crash.
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "No app found to open this file", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        /** Upload/download progress of a row: extras position, muid, progress, statusUpload. */
        const val ACTION_UPLOAD_PROGRESS = "fugu_upload_progress"
        private val MENTION = Pattern.compile("\\B@\\w+")
        /**
         * These row types lay out at the end side as the user's own; deleted own rows count too.
         */
        private val SELF_ROWS = setOf(FuguAppConstant.TEXT_MESSAGE_SELF, FuguAppConstant.IMAGE_MESSAGE_SELF,
            FuguAppConstant.FILE_MESSAGE_SELF, FuguAppConstant.VIDEO_MESSAGE_SELF, FuguAppConstant.MESSAGE_DELETED_SELF)
        /**
         * In a thread these row types span the full width and always show the sender.
         */
        private val THREAD_ROWS = setOf(FuguAppConstant.TEXT_MESSAGE_THREAD, FuguAppConstant.IMAGE_MESSAGE_THREAD,
            FuguAppConstant.FILE_MESSAGE_THREAD, FuguAppConstant.VIDEO_MESSAGE_THREAD)

        /** Downloads the message's attachment into directory(ext); image files are named fileName_muid.ext; onProgress also runs on pause. */
        internal fun download(
            m: Message, directory: (String) -> String, onProgress: () -> Unit,
            listener: (Ref.ObjectRef<String>, Ref.ObjectRef<String>, String) -> OnDownloadListener
        ) {
            // Images download from image_url and everything else from url; with no url the call
            // returns without touching any status.
            val image = m.messageType == FuguAppConstant.IMAGE_MESSAGE
            val url = (if (image) m.image_url else m.url) ?: return
            val ext = if (image) imageExtension(m) else extension(m.fileName ?: url)
            val dir = directory(ext)
            val dirRef = Ref.ObjectRef<String>()
            dirRef.element = dir
            val nameRef = Ref.ObjectRef<String>()
            // Images are saved as fileName_muid.ext, the same pattern localImage looks for. A
            // fileName of "photo", muid "m1" and a url ending in .png give photo_m1.jpg. Other
            // files keep their fileName or, without one, the url's last path segment.
            nameRef.element = if (image) m.fileName + "_" + m.muid + "." + ext else m.fileName ?: url.substringAfterLast('/')
            // Progress and status are reset before the request, so the row turns busy straight
            // away.
            m.currentprogress = 0
            m.downloadStatus = DownloadStatus.DOWNLOAD_IN_PROGRESS.downloadStatus
            m.downloadId = PRDownloader.download(url, dir, nameRef.element).build()
                .setOnStartOrResumeListener(DownloadStartListener)
                .setOnPauseListener { DownloadPauseListener(m).onPause(); onProgress() } // The row then shows the pause.
                .setOnCancelListener(DownloadCancelListener)
                .setOnProgressListener { p ->
                    if (p.totalBytes > 0) m.currentprogress = (p.currentBytes * 100 / p.totalBytes).toInt()
                    onProgress()
                }
                .start(listener(dirRef, nameRef, dir))
        }

        /**
         * Any error while building the path yields null, which callers treat as not downloaded.
         */
        internal fun localImage(m: Message, directory: (String) -> String): File? = try {
            if (TextUtils.isEmpty(m.image_url)) null
            else File(directory(imageExtension(m)) + "/" + m.fileName + "_" + m.muid + "." + imageExtension(m)).takeIf { it.exists() }
        } catch (e: Exception) {
            null
        }

        /** The attachment's local copy, if there is one. */
        internal fun localFile(m: Message, directory: (String) -> String): File? =
            (if (m.messageType == FuguAppConstant.IMAGE_MESSAGE) localImage(m, directory) else null)
                ?: listOf(m.sentFilePath, m.filePath).filter { !TextUtils.isEmpty(it) }.map { File(it) }.firstOrNull { it.isFile }

        /**
         * PNG images are saved with a jpg extension; a url without a dot returns the whole url.
         */
        internal fun imageExtension(m: Message): String {
            val ext = m.image_url.substringAfterLast('.')
            return if (ext.equals("png", true)) "jpg" else ext
        }

        /**
         * Only the text after the last dot counts, so "a.tar.gz" gives "gz" and a name without a
         * dot gives "".
         */
        internal fun extension(name: String?) = (name ?: "").substringAfterLast('.', "")

        internal fun visible(show: Boolean) = if (show) View.VISIBLE else View.GONE

        /**
         * The input is parsed as UTC and printed in the device's zone, and a space in place of T
         * is accepted; a null or unparsable value gives "".
         */
        internal fun time(utc: String?): String = try {
            val parse = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
            parse.timeZone = TimeZone.getTimeZone("UTC")
            SimpleDateFormat("h:mm aa", Locale.ENGLISH).format(parse.parse(utc!!.replace(' ', 'T'))!!)
        } catch (e: Exception) {
            ""
        }
    }
}
