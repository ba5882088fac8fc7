/*
 * Handles the end of one message's file download, updating the message, the adapter's list, local
 * broadcast receivers and storage. Images go to DownloadCompleteRunnable through a Handler, which
 * re-encodes and tags the file before the same bookkeeping. Other types are finished inline and
 * saved by DownloadCompleteDbThread. A failure resets the message's download id to 0, marks it
 * failed and broadcasts that status.
 */
package com.belrolin.mvp.adapter

import android.os.Handler

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.util.Log

import kotlin.jvm.internal.Ref

/**
 * Tied to one message and its list position. directory and fileName are mutable holders that are
 * read when the download ends.
 */
class DownloadListener(
    val adapter: MessageAdapter,
    val currentOrderItem: Message,
    val directory: Ref.ObjectRef<String>,val fileName: Ref.ObjectRef<String>,
    val position: Int,
    val dirPath:String
) :
    OnDownloadListener {
    override fun onDownloadComplete() {
        Log.e("Progress","Completed")
        if (currentOrderItem.messageType == FuguAppConstant.IMAGE_MESSAGE) {
            // Handler() binds to the calling thread's Looper, so this callback needs a thread that
            // has one. The delay of 0 only queues the work there.
            Handler().postDelayed(DownloadCompleteRunnable(this), 0)
        } else {
            currentOrderItem.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus
            currentOrderItem.filePath =
                dirPath+"/"+currentOrderItem.fileName
            currentOrderItem.unsentFilePath = currentOrderItem.filePath
            currentOrderItem.sentFilePath = currentOrderItem.filePath
            // A downloaded video uses its remote url for all three sharable image fields.
            if (currentOrderItem.messageType == FuguAppConstant.VIDEO_MESSAGE) {
                currentOrderItem.sharableImage_url = currentOrderItem.url
                currentOrderItem.sharableThumbnailUrl = currentOrderItem.url
                currentOrderItem.sharableImage_url_100x100 = currentOrderItem.url
            }
            // Position 0 is excluded here, so a message at index 0 is not replaced in this step,
            // though DownloadCompleteDbThread still sets it.
            if (position>0&&position<adapter.messageList.size) {
                adapter.messageList[position] = currentOrderItem
            }
            val extras =
                adapter.getIntentExtraData(
                    position = position,
                    downloadId = 100,
                    uuid = currentOrderItem.uuid,
                    status = FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus
                )

            LocalBroadcastManager.getInstance(adapter.mContext)
                .sendBroadcast(extras)

            ArrayList<Message>().addAll(adapter.messageList)

            // Saving happens off this callback's thread, after receivers already have the
            // completed status.
            DownloadCompleteDbThread(this)
                .start()


        }
    }

    override fun onError(error: Error) {
        Log.e("Progress","onError"+error.isConnectionError+error.isServerError)

        // Id 0 goes into both the message and the broadcast, unlike the 100 sent on completion.
        currentOrderItem.downloadId = 0
        currentOrderItem.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_FAILED.downloadStatus

        val extras =
            adapter.getIntentExtraData(
                position = position,
                downloadId = 0,
                uuid = currentOrderItem.uuid,
                status = FuguAppConstant.DownloadStatus.DOWNLOAD_FAILED.downloadStatus
            )
        LocalBroadcastManager.getInstance(adapter.mContext)
            .sendBroadcast(extras)
    }
}
