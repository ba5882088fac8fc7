/*
 * Saves a finished image download's paths, reached from a DownloadCompleteThread through its
 * runnable and that runnable's listener. It writes the message's url, uuid and filePath into
 * CommonData, then stores the adapter's whole message list for its channel in ChatDatabase.
 */
package com.belrolin.mvp.adapter

import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.fugudatabase.CommonData

class DownloadCompleteDbRunnable(private val thread: DownloadCompleteThread) : Runnable {
    override fun run() {
        CommonData.setCachedFilePath(
            thread.runnable.listener.currentOrderItem.url,
            thread.runnable.listener.currentOrderItem.uuid,
            thread.runnable.listener.currentOrderItem.filePath
        )
        CommonData.setFileLocalPath(
            thread.runnable.listener.currentOrderItem.uuid,
            thread.runnable.listener.currentOrderItem.filePath
        )
        // The path built from dirPath and fileName matches the filePath that
        // DownloadCompleteRunnable sets before starting this work.
        CommonData.setFilesMap(
            thread.runnable.listener.currentOrderItem.uuid,
            thread.runnable.listener.currentOrderItem.url,
            thread.runnable.listener.dirPath+"/"+thread.runnable.listener.currentOrderItem.fileName
        )
        ChatDatabase.setMessageList(
            thread.runnable.listener.adapter.messageList,
            thread.runnable.listener.adapter.channelId
        )
    }
}
