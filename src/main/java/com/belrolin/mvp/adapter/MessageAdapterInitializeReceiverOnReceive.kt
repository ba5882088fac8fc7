/*
 * Pushes each upload-progress broadcast into the matching chat message and its visible row; it
 * runs on the UI thread. run() reads "position" and "muid" from the Intent and resolves which list
 * entry to update. checkHolderAndUpdateProgress records the muid and position in CommonData and
 * copies progress and status into the Message. It then picks one setter by the runtime type of the
 * row's view holder. Each setter adjusts that holder's progress views or download status and calls
 * notifyItemChanged so the row rebinds from the updated Message.
 */
package com.belrolin.mvp.adapter

import android.content.Intent
import android.view.View
import com.belrolin.mvp.adapter.MessageAdapter.OtherFileMessageViewHolder
import com.belrolin.mvp.adapter.MessageAdapter.OtherImageMessageViewHolder
import com.belrolin.mvp.adapter.MessageAdapter.OtherVideoMessageViewHolder
import com.belrolin.mvp.adapter.MessageAdapter.SelfFileMessageViewHolder
import com.belrolin.mvp.adapter.MessageAdapter.SelfImageMessageViewHolder
import com.belrolin.mvp.adapter.MessageAdapter.SelfVideoMessageViewHolder
import com.belrolin.mvp.adapter.MessageAdapter.ThreadFileMessageViewHolder
import com.belrolin.mvp.adapter.MessageAdapter.ThreadImageMessageViewHolder
import com.belrolin.mvp.adapter.MessageAdapter.ThreadVideoMessageViewHolder
import com.belrolin.mvp.fugudatabase.CommonData
import com.belrolin.mvp.model.Message

/**
 * abstraction: runnable used to show progress bar on attachment while uploading.
 * @param intent
 */
class MessageAdapterInitializeReceiverOnReceive(private val receiver: MessageAdapterInitializeReceiver, private val intent: Intent) : Runnable {

    override fun run() {
        try {
            // position defaults to 0 when the extra is missing; an index outside messageList
            // throws, and the empty catch below drops the broadcast silently.
            val position = intent.getIntExtra("position", 0)
            val muid = intent.getStringExtra("muid")
            val currentOrderItem = receiver.adapter.messageList[position]
            // When the entry at the given index has a different muid, the list is scanned from the
            // end for an entry whose uuid equals the broadcast muid. For example, with 5 messages
            // it checks indices 4, 3, 2, 1, 0 and stops at the first match. With no match, nothing
            // is updated.
            if (currentOrderItem.muid != muid) {
                for (i in receiver.adapter.messageList.size - 1 downTo 0) {
                    if (receiver.adapter.messageList[i].uuid == muid) {
                        checkHolderAndUpdateProgress(receiver.adapter.messageList[i], i)
                        break
                    }
                }
                // Returning here keeps the mismatched entry at the original position from ever
                // being changed.
                return
            }

            // This is reached only when the muid at the given position matches, so that index is
            // used directly.
            checkHolderAndUpdateProgress(receiver.adapter.messageList[position], position)
        } catch (ex: Exception) {

        }
    }

    /**
     * handle progress bar for attachment in the chat message according to its type
     * @param currentOrderItem
     * @param position
     */
    private fun checkHolderAndUpdateProgress(currentOrderItem: Message, position: Int) {
        // The map entry is written before any type check, so it is stored even when the row has no
        // view holder on screen.
        CommonData.updateDownloadMap(intent.getStringExtra("muid"), position)
        currentOrderItem.currentprogress = intent.getIntExtra("progress", 0)
        // A missing "statusUpload" extra counts as 1, and the setters below copy the same value
        // into downloadStatus.
        currentOrderItem.uploadStatus = intent.getIntExtra("statusUpload", 1)
        // findViewHolderForAdapterPosition returns null for a row that is not laid out. Null fails
        // every is-check, so only the Message fields set above change and no rebind is requested.
        // The first matching branch wins.
        when {
            // image message from receiver side
            receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) is OtherImageMessageViewHolder -> setOtherHolderImageProgress(currentOrderItem, position)
            // file message from receiver side
            receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) is OtherFileMessageViewHolder -> setOtherHolderFileProgress(currentOrderItem, position)
            // image message from sender side
            receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) is SelfImageMessageViewHolder -> setSelfHolderImageProgress(currentOrderItem, position)
            // file message from sender side
            receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) is SelfFileMessageViewHolder -> setSelfHolderFileProgress(currentOrderItem, position)
            // video message from sender side
            receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) is SelfVideoMessageViewHolder -> setSelfHolderVideoProgress(currentOrderItem, position)
            // video message from receiver side
            receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) is OtherVideoMessageViewHolder -> setOtherHolderVideoProgress(currentOrderItem, position)

            // thread message
            receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) is ThreadImageMessageViewHolder -> setThreadHolderImageProgress(currentOrderItem, position)
            receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) is ThreadVideoMessageViewHolder -> setThreadHolderVideoProgress(currentOrderItem, position)
            receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) is ThreadFileMessageViewHolder -> setThreadHolderFileProgress(currentOrderItem, position)
        }
    }

    /**
     * The thread file row shows the circle with the progress already stored on the Message and
     * hides the play icon; downloadStatus is left as it was.
     */
    private fun setThreadHolderFileProgress(currentOrderItem: Message, position: Int) {
        val holder = receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) as ThreadFileMessageViewHolder
        holder.circleProgress.visibility = View.VISIBLE
        holder.circleProgress.progress = currentOrderItem.currentprogress
        holder.circleProgress.textSize = 0f
        holder.ivFilePlay.visibility = View.GONE
        // This rebinds the row, so the adapter's bind code reads the Message fields updated here.
        receiver.adapter.recyclerView.adapter?.notifyItemChanged(position)
    }

    private fun setThreadHolderVideoProgress(currentOrderItem: Message, position: Int) {

        // Thread video rows also show the cancel cross and hide the download layout while progress
        // is shown.
        val holder = receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) as ThreadVideoMessageViewHolder

        holder.circleProgress.visibility = View.VISIBLE
        holder.ivCrossCancel.visibility = View.VISIBLE
        holder.llDownload.visibility = View.GONE

        holder.circleProgress.progress = currentOrderItem.currentprogress
        holder.circleProgress.textSize = 0f
        currentOrderItem.downloadStatus = intent.getIntExtra("statusUpload", 1)
        receiver.adapter.recyclerView.adapter?.notifyItemChanged(position)
    }

    /**
     * Thread image rows touch no views here; only downloadStatus changes before the rebind.
     */
    private fun setThreadHolderImageProgress(currentOrderItem: Message, position: Int) {
        currentOrderItem.downloadStatus = intent.getIntExtra("statusUpload", 1)
        receiver.adapter.recyclerView.adapter?.notifyItemChanged(position)
    }

    /**
     * Incoming image rows, like thread image rows, change no views directly; the status change
     * reaches the screen through the rebind.
     */
    private fun setOtherHolderImageProgress(currentOrderItem: Message, position: Int) {
        val holder = receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) as OtherImageMessageViewHolder
        currentOrderItem.downloadStatus = intent.getIntExtra("statusUpload", 1)
        receiver.adapter.recyclerView.adapter?.notifyItemChanged(position)
    }

    private fun setSelfHolderImageProgress(currentOrderItem: Message, position: Int) {
        val holder = receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) as SelfImageMessageViewHolder
        // Self setters read "progress" from the Intent again instead of relying only on the value
        // stored in checkHolderAndUpdateProgress.
        currentOrderItem.currentprogress = intent.getIntExtra("progress", 0)
        holder.circleProgress.visibility = View.VISIBLE
        holder.circleProgress.progress = currentOrderItem.currentprogress
        holder.circleProgress.textSize = 0f
        currentOrderItem.downloadStatus = intent.getIntExtra("statusUpload", 1)
        receiver.adapter.recyclerView.adapter?.notifyItemChanged(position)
    }

    /**
     * This matches the thread video setter: progress comes from the Message, the cross is shown
     * and the download layout is hidden.
     */
    private fun setOtherHolderVideoProgress(currentOrderItem: Message, position: Int) {
        val holder = receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) as OtherVideoMessageViewHolder
        holder.circleProgress.visibility = View.VISIBLE
        holder.ivCrossCancel.visibility = View.VISIBLE
        holder.llDownload.visibility = View.GONE

        holder.circleProgress.progress = currentOrderItem.currentprogress
        holder.circleProgress.textSize = 0f
        currentOrderItem.downloadStatus = intent.getIntExtra("statusUpload", 1)
        receiver.adapter.recyclerView.adapter?.notifyItemChanged(position)
    }

    private fun setSelfHolderVideoProgress(currentOrderItem: Message, position: Int) {
        val holder = receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) as SelfVideoMessageViewHolder
        currentOrderItem.currentprogress = intent.getIntExtra("progress", 0)
        holder.circleProgress.visibility = View.VISIBLE
        holder.circleProgress.progress = currentOrderItem.currentprogress
        holder.circleProgress.textSize = 0f
        currentOrderItem.downloadStatus = intent.getIntExtra("statusUpload", 1)
        receiver.adapter.recyclerView.adapter?.notifyItemChanged(position)
    }

    /**
     * Unlike the self file setter, this one leaves downloadStatus unchanged.
     */
    private fun setOtherHolderFileProgress(currentOrderItem: Message, position: Int) {
        val holder = receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) as OtherFileMessageViewHolder
        holder.circleProgress.visibility = View.VISIBLE
        holder.circleProgress.progress = currentOrderItem.currentprogress
        holder.circleProgress.textSize = 0f
        holder.ivFilePlay.visibility = View.GONE
        receiver.adapter.recyclerView.adapter?.notifyItemChanged(position)
    }

    /**
     * This is the only file setter that also writes downloadStatus from "statusUpload".
     */
    private fun setSelfHolderFileProgress(currentOrderItem: Message, position: Int) {
        val holder = receiver.adapter.recyclerView.findViewHolderForAdapterPosition(position) as SelfFileMessageViewHolder
        currentOrderItem.currentprogress = intent.getIntExtra("progress", 0)
        holder.circleProgress.visibility = View.VISIBLE
        holder.ivFilePlay.visibility = View.GONE
        holder.circleProgress.progress = currentOrderItem.currentprogress
        holder.circleProgress.textSize = 0f
        currentOrderItem.downloadStatus = intent.getIntExtra("statusUpload", 1)
        receiver.adapter.recyclerView.adapter?.notifyItemChanged(position)
    }

}
