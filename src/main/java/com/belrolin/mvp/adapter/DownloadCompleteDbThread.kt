/*
 * Saves a completed non-image download, started from DownloadListener.onDownloadComplete. Its run
 * starts one more thread, which writes url, uuid and path into CommonData, puts the message back
 * at its list position, then stores the channel's message list in ChatDatabase and reads it again.
 */
package com.belrolin.mvp.adapter

import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.fugudatabase.CommonData

class DownloadCompleteDbThread(private val listener: DownloadListener) : Thread() {
    override fun run() {
        super.run()
        Thread(object : Runnable {
            override fun run() {
                try {
                    CommonData.setCachedFilePath(
                        listener.currentOrderItem.url,
                        listener.currentOrderItem.uuid,
                        listener.currentOrderItem.filePath
                    )
                    CommonData.setFileLocalPath(
                        listener.currentOrderItem.uuid,
                        listener.currentOrderItem.filePath
                    )
                    CommonData.setFilesMap(
                        listener.currentOrderItem.uuid,
                        listener.currentOrderItem.url,
                        listener.dirPath + "/" + listener.currentOrderItem.fileName
                    )
                    // Unlike the check in DownloadListener, this set has no range check, so an
                    // out-of-range position throws and the catch below skips the database save.
                    listener.adapter.messageList.set(listener.position, listener.currentOrderItem)
                    ChatDatabase.setMessageList(listener.adapter.messageList, listener.adapter.channelId)
                    ChatDatabase.getMessageList(listener.adapter.channelId)
                } catch (e: Exception) {
                    // Any failure is only printed; a failure in an earlier step skips the later
                    // steps.
                    e.printStackTrace()
                }
            }
        }).start()
    }
}
