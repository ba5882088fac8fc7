/*
 * Shows one chat message, picked by the fixed position index, as a single row that reuses the chat
 * screen's layout and view holder. Binding fills the name, text and time. For file, image and
 * video messages it also fills a media area whose controls depend on whether a local copy exists
 * and whether a download is running. Clicks start, resume, pause or cancel downloads through
 * PRDownloader and then rebind row 0, and a tap on the media opens the local file. Download state
 * is kept on the Message itself, which FileDownloadListener also receives.
 */
package com.belrolin.mvp.adapter

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.belrolin.mvp.R
import com.belrolin.mvp.adapter.MessageAdapter.Companion.visible
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.util.GeneralFunctions
import com.bumptech.glide.Glide
import com.downloader.PRDownloader

/**
 * Message-information screen: row 0 is messageList[position] of the chat, whose attachment can be
 * downloaded (FileDownloadListener) and opened here.
 */
class MessageInformationAdapter(
    val mContext: Context,
    val messageList: ArrayList<Message>,
    private val position: Int,
    val channelId: Long?
) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

    /**
     * The count is 1 only when position is a valid index, so an out-of-range index gives an empty
     * list instead of failing in onBindViewHolder.
     */
    override fun getItemCount() = if (position in messageList.indices) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MessageAdapter.MessageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.fugu_item_message, parent, false)
    )

    override fun onBindViewHolder(h: MessageAdapter.MessageViewHolder, row: Int) {
        // The row argument is ignored, so every bind reads the same message at position.
        val m = messageList[position]
        h.llBubble.setBackgroundResource(R.drawable.fugu_bubble_other)
        h.llBubble.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        h.tvUserName.text = m.fromName
        h.tvArrow.visibility = View.GONE
        h.tvStatus.visibility = View.GONE
        h.tvReplies.visibility = View.GONE
        h.tvMessage.text = m.message
        h.tvMessage.visibility = visible(!TextUtils.isEmpty(m.message))
        h.tvTime.text = MessageAdapter.time(m.sentAtUtc)
        val mt = m.messageType
        val isFile = mt == FuguAppConstant.FILE_MESSAGE
        h.flMedia.visibility = visible(isFile || mt == FuguAppConstant.IMAGE_MESSAGE || mt == FuguAppConstant.VIDEO_MESSAGE)
        // Text-only messages stop here, so no media state or click listeners are set for them.
        if (h.flMedia.visibility == View.GONE) return

        val local = MessageAdapter.localFile(m, ::directory)
        // This bind-time snapshot is captured by the listeners below, so they need a rebind
        // through notifyItemChanged to see fresh state.
        val busy = m.downloadStatus == FuguAppConstant.DownloadStatus.DOWNLOAD_IN_PROGRESS.downloadStatus
        h.ivImage.visibility = visible(!isFile)
        h.llFile.visibility = visible(isFile)
        h.pbLoading.visibility = View.GONE
        (h.flControls.layoutParams as FrameLayout.LayoutParams).gravity =
            if (isFile) Gravity.END or Gravity.CENTER_VERTICAL else Gravity.CENTER
        h.tvFileName.text = m.fileName
        h.tvFileSize.text = m.fileSize
        // Images with a local copy load from disk. Videos, and images without a local copy, use
        // thumbnailUrl, or image_url when it is null.
        if (!isFile) Glide.with(mContext).load(if (mt == FuguAppConstant.IMAGE_MESSAGE && local != null) local
            else m.thumbnailUrl ?: m.image_url).into(h.ivImage)
        h.circleProgress.visibility = visible(busy)
        h.circleProgress.progress = m.currentprogress
        h.ivCrossCancel.visibility = visible(busy)
        // When busy, progress and cancel show. When idle without a local file, download shows.
        // When idle with a local file, play shows, except for images, which show no control.
        h.llDownload.visibility = visible(!busy && local == null)
        h.ivFilePlay.visibility = visible(!busy && local != null && mt != FuguAppConstant.IMAGE_MESSAGE)
        // File messages show at most four characters of the uppercased extension, and media
        // messages show a play glyph.
        h.ivFilePlay.text = if (isFile) MessageAdapter.extension(m.fileName).uppercase().take(4) else "▶"
        h.llDownload.setOnClickListener {
            // A paused download with a nonzero id is resumed. Otherwise a new download starts,
            // with a factory that builds a FileDownloadListener tied to this adapter and position.
            if (m.downloadStatus == FuguAppConstant.DownloadStatus.DOWNLOAD_PAUSED.downloadStatus && m.downloadId != 0) {
                PRDownloader.resume(m.downloadId)
                m.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_IN_PROGRESS.downloadStatus
            } else MessageAdapter.download(m, ::directory, { notifyItemChanged(0) }) { dirRef, nameRef, dir ->
                FileDownloadListener(this, m, dirRef, nameRef, dir, position)
            }
            // Rebinding at once swaps the download button for the progress controls.
            notifyItemChanged(0)
        }
        h.circleProgress.setOnClickListener {
            PRDownloader.pause(m.downloadId)
            // The rebind is posted to run after this click handler returns.
            h.itemView.post { notifyItemChanged(0) }
        }
        h.ivCrossCancel.setOnClickListener {
            PRDownloader.cancel(m.downloadId)
            // Resetting the id to 0 makes the next download click start fresh instead of resuming.
            m.downloadId = 0
            m.currentprogress = 0
            m.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_FAILED.downloadStatus
            notifyItemChanged(0)
        }
        // Opening relies on the bind-time snapshots, so a finished download needs a rebind first.
        h.flMedia.setOnClickListener { if (!busy && local != null) MessageAdapter.FileOpen.openFile(mContext, local) }
    }

    /**
     * Resolves the storage directory for an extension from the signed-in workspace's info; it is
     * passed as a function reference to the shared download helpers.
     */
    private fun directory(ext: String): String = GeneralFunctions().getDirectory(
        ext, ArrayList(CommonData.getCommonResponse().data.workspacesInfo), CommonData.getCurrentSignedInPosition()
    ).toString()
}
