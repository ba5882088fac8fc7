/*
 * Finishes an image download after DownloadListener posts it through a Handler. The bitmap is
 * decoded and written back over the downloaded file as a JPEG. The channel, message id and send
 * time are written as EXIF tags on the matching .jpg or .jpeg file. That file is added to the
 * adapter's sorted image list. Then the message is marked complete, the new status is broadcast,
 * and DownloadCompleteThread is started to persist it. Any exception is printed and ends the step,
 * so a failure before the broadcast leaves the message status unchanged.
 */
package com.belrolin.mvp.adapter

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.model.ImageItem
import com.belrolin.mvp.model.Message

import java.io.File
import java.io.FileOutputStream
import java.util.Collections

class DownloadCompleteRunnable(val listener: DownloadListener) : Runnable {
    override fun run() {
        try {
            val file =
                File(listener.directory.element + File.separator + listener.fileName.element)
            // A file that does not decode gives a null bitmap, and the catch below ends the step
            // before the file is opened for writing.
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)!!
            // The same file is opened again as a content URI through the FileProvider authority. A
            // null stream becomes an exception through the !! operator.
            val input = listener.adapter.mContext.contentResolver.openInputStream(
                FileProvider.getUriForFile(
                    listener.adapter.mContext, "com.officechat.provider",
                    File(file.absolutePath)
                )
            )!!
            // Opening the output truncates the downloaded file, so the decode above must come
            // first; the in-memory bitmap then replaces it at JPEG quality 100.
            val out = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            val buf = ByteArray(1024)
            var len: Int = input.read(buf)
            while (len > -1) {
                len = input.read(buf)
                out.write(buf, 0, 0)
            }
            out.close()
            input.close()
            // The tagged file is named from the message, not from the downloaded fileName. For
            // example, fileName "photo" with muid "m1" is looked up as "photo_m1.jpg" first and
            // otherwise as "photo_m1.jpeg".
            val jpgFile = File(
                listener.directory.element + File.separator + listener.currentOrderItem.fileName +
                        "_" + listener.currentOrderItem.muid + ".jpg"
            )
            // Tag the saved image with channel, message id and send time
            if (!jpgFile.exists()) {
                val jpegFile = File(
                    listener.directory.element + File.separator + listener.currentOrderItem.fileName +
                            "_" + listener.currentOrderItem.muid + ".jpeg"
                )
                val exif = ExifInterface(jpegFile.absolutePath)
                // Outside the chat activity, position 0 gets the bare channel id. Every other case
                // appends the adapter's muid, so channel 42 with muid "ab" gives "42ab".
                if (!listener.adapter.isChatActivity() && listener.position == 0) exif.setAttribute(
                    ExifInterface.TAG_MAKE,
                    listener.adapter.channelId!!.toString()
                ) else exif.setAttribute(
                    ExifInterface.TAG_MAKE,
                    listener.adapter.channelId!!.toString() + listener.adapter.muid
                )
                exif.setAttribute(ExifInterface.TAG_MODEL, listener.currentOrderItem.id.toString())
                exif.setAttribute(
                    ExifInterface.TAG_DATETIME,
                    listener.currentOrderItem.sentAtUtc
                )
                exif.saveAttributes()
                listener.adapter.imageFiles.add(
                    ImageItem(
                        listener.directory.element + File.separator + listener.currentOrderItem.fileName +
                                "_" + listener.currentOrderItem.muid + ".jpeg",
                        listener.currentOrderItem.muid,
                        listener.currentOrderItem.id.toString(),
                        listener.currentOrderItem.sentAtUtc,
                        listener.adapter.messageMap[listener.currentOrderItem.muid]
                    )
                )
                // The comparator sorts descending and reverse then flips it, leaving names
                // ascending: "c", "a", "b" sort to c, b, a and end as a, b, c.
                Collections.sort(listener.adapter.imageFiles, DownloadCompleteComparator1)
                Collections.reverse(listener.adapter.imageFiles)
            } else {
                // The .jpg branch always appends the adapter's muid, with no check on activity or
                // position.
                val exif = ExifInterface(jpgFile.absolutePath)
                exif.setAttribute(
                    ExifInterface.TAG_MAKE,
                    listener.adapter.channelId!!.toString() + listener.adapter.muid
                )
                exif.setAttribute(
                    ExifInterface.TAG_DATETIME,
                    listener.currentOrderItem.sentAtUtc
                )
                exif.setAttribute(ExifInterface.TAG_MODEL, listener.currentOrderItem.id.toString())
                exif.saveAttributes()
                listener.adapter.imageFiles.add(
                    ImageItem(
                        listener.directory.element + File.separator + listener.currentOrderItem.fileName +
                                "_" + listener.currentOrderItem.muid + ".jpg",
                        listener.currentOrderItem.muid,
                        listener.currentOrderItem.id.toString(),
                        listener.currentOrderItem.sentAtUtc,
                        listener.adapter.messageMap[listener.currentOrderItem.muid]
                    )
                )
                // Same descending sort and reverse as the .jpeg branch, so names end ascending.
                Collections.sort(listener.adapter.imageFiles, DownloadCompleteComparator2)
                Collections.reverse(listener.adapter.imageFiles)
            }
            // These updates run only after the image steps succeed, because any earlier exception
            // jumps to the catch.
            listener.currentOrderItem.downloadStatus =
                FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus

            // The path uses the message's own fileName under dirPath, not the tagged "_muid" file
            // name.
            listener.currentOrderItem.filePath =
                listener.dirPath+"/"+listener.currentOrderItem.fileName
            listener.currentOrderItem.unsentFilePath = listener.currentOrderItem.filePath
            listener.currentOrderItem.sentFilePath = listener.currentOrderItem.filePath
            // Completion is broadcast with downloadId 100, the same value DownloadListener sends
            // for non-image completions.
            val extras = listener.adapter.getIntentExtraData(
                position = listener.position,
                downloadId = 100,
                uuid = listener.currentOrderItem.uuid,
                status = FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus
            )
            LocalBroadcastManager.getInstance(listener.adapter.mContext).sendBroadcast(extras)
            ArrayList<Message>().addAll(listener.adapter.messageList)
            // Persistence runs on separate threads, so the broadcast goes out before the message
            // is saved.
            DownloadCompleteThread(this).start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
