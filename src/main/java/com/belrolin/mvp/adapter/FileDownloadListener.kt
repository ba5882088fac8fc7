/*
 * Handles the end of one chat message's file download. On success it marks the message completed,
 * sets its file paths to dirPath/fileName, asks the adapter to redraw and saves the paths and a
 * copy of the message list on a background thread. On failure it resets the download id and
 * progress and marks the download failed. Image messages go through a posted block that first
 * rewrites the file as JPEG and writes EXIF make, model and datetime from the channel, the message
 * id and the send time. The directory and fileName holders are read only when that block runs, not
 * at construction.
 */
package com.belrolin.mvp.adapter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.downloader.OnDownloadListener
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.fugudatabase.CommonData
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

/**
 * Holds one message, its adapter and the path pieces for a single download; position is the index
 * in adapter.messageList that the non-image branch writes back.
 */
internal class FileDownloadListener(private val adapter: MessageInformationAdapter, private val currentOrderItem: Message, private val directory: Ref.ObjectRef<String>, private val fileName: Ref.ObjectRef<String>, private val dirPath: String?, private val position: Int) : OnDownloadListener {


    override fun onDownloadComplete() {
        Log.e("Progress", "Completed")
        // Type 10 files are re-encoded as JPEG and tagged with EXIF data
        if (currentOrderItem.messageType == FuguAppConstant.IMAGE_MESSAGE) {
            // Handler() binds to the calling thread's Looper, so with a delay of 0 this block runs
            // on that thread after the current callback returns.
            Handler().postDelayed({
                try {
                    // Reads the Ref holders now, so whatever values they hold when the block runs
                    // decide the path.
                    val file = File(directory.element + File.separator + fileName.element)
                    // A failed decode returns null, and !! turns it into an exception; the catch
                    // below takes it and none of the message updates run.
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)!!
                    val input = adapter.mContext.contentResolver.openInputStream(FileProvider.getUriForFile(adapter.mContext,
                            "com.officechat.provider", File(file.absolutePath)))!!
                    // FileOutputStream truncates the file, which is then refilled with the bitmap
                    // as JPEG at quality 100.
                    val out = FileOutputStream(file)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    val buff = ByteArray(1024)
                    var read = input.read(buff)
                    while (read > -1) {
                        read = input.read(buff)
                        out.write(buff, 0, 0)
                    }
                    out.close()
                    input.close()
                    // Example: fileName "pic" and muid "m1" give "pic_m1.jpg"; if that file is
                    // missing, the EXIF tags go to "pic_m1.jpeg" instead.
                    val bestQualityFile = File(directory.element + File.separator + currentOrderItem.fileName + "_" + currentOrderItem.muid + ".jpg")
                    if (!bestQualityFile.exists()) {
                        val temp = File(directory.element + File.separator + currentOrderItem.fileName + "_" + currentOrderItem.muid + ".jpeg")
                        val exif = ExifInterface(temp.absolutePath)
                        // Thread messages append muid to the channel id, e.g. channel 12 and muid
                        // "m1" give "12m1"; other messages store just "12".
                        if (!currentOrderItem.threadMessage) exif.setAttribute(ExifInterface.TAG_MAKE, adapter.channelId.toString() + "") else exif.setAttribute(ExifInterface.TAG_MAKE, adapter.channelId.toString() + currentOrderItem.muid)
                        exif.setAttribute(ExifInterface.TAG_MODEL, currentOrderItem.id.toLong().toString())
                        exif.setAttribute(ExifInterface.TAG_DATETIME, currentOrderItem.sentAtUtc)
                        exif.saveAttributes()
                    } else {
                        val exif = ExifInterface(bestQualityFile.absolutePath)
                        if (!currentOrderItem.threadMessage) exif.setAttribute(ExifInterface.TAG_MAKE, adapter.channelId.toString() + "") else exif.setAttribute(ExifInterface.TAG_MAKE, adapter.channelId.toString() + currentOrderItem.muid)
                        exif.setAttribute(ExifInterface.TAG_DATETIME, currentOrderItem.sentAtUtc)
                        exif.setAttribute(ExifInterface.TAG_MODEL, currentOrderItem.id.toLong().toString())
                        exif.saveAttributes()
                    }
                    currentOrderItem.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus

                    // After this step and the next two, filePath, unsentFilePath and sentFilePath
                    // all hold the same dirPath/fileName string.
                    currentOrderItem.filePath = dirPath + "/" + currentOrderItem.fileName
                    currentOrderItem.unsentFilePath = currentOrderItem.filePath
                    currentOrderItem.sentFilePath = currentOrderItem.filePath
                    currentOrderItem.currentprogress = 100
                    currentOrderItem.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus

                    adapter.notifyItemChanged(0)
                    // This copies the list, so the background save keeps the elements present now
                    // even if adapter.messageList changes later.
                    val storeList: MutableList<Message> = ArrayList()
                    storeList.addAll(adapter.messageList)
                    // Cache and database writes run off the calling thread and store the copy of
                    // adapter.messageList taken above.
                    object : Thread() {
                        override fun run() {
                            super.run()
                            // The outer thread only starts this inner thread and then ends; the
                            // three cache writes and the database save run here in order.
                            Thread(Runnable {
                                CommonData.setCachedFilePath(currentOrderItem.url, currentOrderItem.uuid,
                                        currentOrderItem.filePath)
                                CommonData.setFileLocalPath(currentOrderItem.uuid, currentOrderItem.filePath)
                                CommonData.setFilesMap(currentOrderItem.uuid, currentOrderItem.url,
                                        dirPath + "/" + currentOrderItem.fileName)
                                // The whole snapshot is stored under the adapter's current
                                // channelId.
                                ChatDatabase.setMessageList(storeList, adapter.channelId)
                            }).start()
                        }
                    }.start()
                } catch (e: Exception) {
                    // Any failure, whether a null from !!, an I/O error or an EXIF error, is only
                    // printed, and every step after the failing one is skipped.
                    e.printStackTrace()
                }
            }, 0)
        } else {
            // Non-image messages are updated straight away on the callback thread, with no
            // re-encoding and no EXIF tags.
            currentOrderItem.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus
            currentOrderItem.filePath = dirPath + "/" + currentOrderItem.fileName
            currentOrderItem.unsentFilePath = currentOrderItem.filePath
            currentOrderItem.sentFilePath = currentOrderItem.filePath
            if (currentOrderItem.messageType == FuguAppConstant.VIDEO_MESSAGE) {
                // For videos, the share URL, the thumbnail URL and the 100x100 URL all point at
                // the downloaded file's url.
                currentOrderItem.sharableImage_url = currentOrderItem.url
                currentOrderItem.sharableThumbnailUrl = currentOrderItem.url
                currentOrderItem.sharableImage_url_100x100 = currentOrderItem.url
            }
            // This call sits outside any try, so a position outside messageList's bounds throws
            // here.
            adapter.messageList.set(position, currentOrderItem)
            currentOrderItem.currentprogress = 100
            currentOrderItem.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus
            adapter.notifyItemChanged(0)
            val storeList: MutableList<Message> = ArrayList()
            storeList.addAll(adapter.messageList)
            object : Thread() {
                override fun run() {
                    super.run()
                    Thread(Runnable {
                        CommonData.setCachedFilePath(currentOrderItem.url, currentOrderItem.uuid,
                                currentOrderItem.filePath)
                        CommonData.setFileLocalPath(currentOrderItem.uuid, currentOrderItem.filePath)
                        CommonData.setFilesMap(currentOrderItem.uuid, currentOrderItem.url,
                                dirPath + "/" + currentOrderItem.fileName)
                        ChatDatabase.setMessageList(storeList, adapter.channelId)
                    }).start()
                }
            }.start()
        }
    }

    /**
     * On failure, filePath and the cache are left alone and nothing is saved; only the download
     * id, the progress and the status are reset before the redraw.
     */
    override fun onError(error: com.downloader.Error) {
        Log.e("Progress", "onError")
        currentOrderItem.downloadId = 0
        currentOrderItem.currentprogress = 0
        currentOrderItem.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_FAILED.downloadStatus
        adapter.notifyItemChanged(0)
    }

}
