/*
 * Handles the server's reply to one chat file upload and applies it to the thread screen that
 * started it. On success it finds the uploaded message by muid and formats the reported size into
 * fileDetails. It stores the returned URLs and local path in CommonData, marks the row completed
 * and refreshes it. When a channel exists, it also sends the message over the socket and persists
 * the unsent-message map. On failure it finds the row by uuid and marks it failed according to
 * messageType. All shared state lives in the activity passed in: its message list, adapter, unsent
 * map and channel fields.
 */
package com.belrolin.mvp.activity

import android.app.Activity
import android.text.TextUtils
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.fugudatabase.CommonData
import com.belrolin.mvp.model.FuguFileDetails
import com.belrolin.mvp.model.FuguUploadImageResponse
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver
import com.belrolin.mvp.socket.SocketConnection
import org.json.JSONObject

/**
 * Callback bound to one upload: uuid identifies the message, messageIndex is the row it occupied
 * when the upload began, and taggedUsers, messageText, messageType and dimens are passed through
 * to createFileJson; the last three arguments go to ResponseResolver.
 */
class FuguUploadFileServerCall(private val activity: FuguInnerChatActivity, private val uuid: String, private val messageIndex: Int, private val fileDetails: FuguFileDetails, private val taggedUsers: ArrayList<*>, private val messageText: String, private val messageType: Int, private val dimens: ArrayList<*>, context: Activity?, showProgress: Boolean?, cancelable: Boolean?) : ResponseResolver<FuguUploadImageResponse>(context, showProgress, cancelable) {
    override fun success(fuguUploadImageResponse: FuguUploadImageResponse) {
        // When the server returns no muid, the local uuid is written in so the position lookup
        // below still matches the message.
        if (fuguUploadImageResponse.data.muid == null) {
            fuguUploadImageResponse.data.muid = uuid
        }

        // Prefer the original index; otherwise search from the end for the uploaded message, -1 if absent
        if (messageIndex < activity.fuguThreadMessageList.size && activity.fuguThreadMessageList[messageIndex].muid == fuguUploadImageResponse.data.muid) {
            activity.messagePosition = messageIndex
        } else {
            var index = activity.fuguThreadMessageList.size - 1
            while (index >= 0 && activity.fuguThreadMessageList[index].muid != fuguUploadImageResponse.data.muid) {
                index--
            }
            activity.messagePosition = index
        }

        // Picks a unit from the byte count, for example 512 gives "512B", 2097152 gives
        // 2097152/1024 = 2048 > 1024 and so "2MB", while 1048576 gives exactly 1024, which is not
        // above 1024, so "1024KB".
        if (fuguUploadImageResponse.data.imageSize != null && !TextUtils.isEmpty(fuguUploadImageResponse.data.imageSize.toString())) {
            if (fuguUploadImageResponse.data.imageSize!! < 1024) {
                fileDetails.fileSize = fuguUploadImageResponse.data.imageSize.toString() + "B"
            } else {
                if ((fuguUploadImageResponse.data.imageSize!! / 1024).toInt() > 1024) {
                    fileDetails.fileSize = (fuguUploadImageResponse.data.imageSize!! / (1024 * 1024)).toString() + "MB"
                } else {
                    fileDetails.fileSize = (fuguUploadImageResponse.data.imageSize!! / 1024).toString() + "KB"
                }
            }
        }

        // A position of -1 means the message is no longer in the list, so nothing is updated,
        // refreshed or sent.
        if (activity.messagePosition != -1) {
            // Shadows the constructor's messageIndex with the position actually found.
            val messageIndex = activity.messagePosition
            try {
                // Both CommonData calls key the uploaded URL and the local file path by uuid,
                // tying the server copy to the file on the device.
                CommonData.setFilesMap(uuid, fuguUploadImageResponse.data.url, fileDetails.filePath)
                CommonData.setCachedFilePath(fuguUploadImageResponse.data.url, uuid, fileDetails.filePath)

                activity.fuguThreadMessageList[messageIndex].filePath = fileDetails.filePath
                activity.fuguThreadMessageList[messageIndex].sentFilePath = fileDetails.filePath
                CommonData.setFileLocalPath(uuid, fileDetails.filePath)

                activity.fuguThreadMessageList[messageIndex].uploadStatus = FuguAppConstant.UploadStatus.UPLOAD_COMPLETED.uploadStatus
                activity.fuguThreadMessageList[messageIndex].downloadStatus = FuguAppConstant.UploadStatus.UPLOAD_COMPLETED.uploadStatus
                activity.fuguThreadMessageList[messageIndex].thumbnailUrl = fuguUploadImageResponse.data.thumbnailUrl
                activity.fuguThreadMessageList[messageIndex].image_url_100x100 = fuguUploadImageResponse.data.image_url_100x100
            } catch (e: Exception) {
                e.printStackTrace()
            }

            activity.fuguMessageAdapter!!.notifyItemChanged(messageIndex)
            // Only with a channel id above -1 is the message sent and the unsent map updated;
            // otherwise the upload result stays local to the list.
            if (activity.channelId > -1) {
                activity.fuguThreadMessageList[messageIndex].sharableThumbnailUrl = fuguUploadImageResponse.data.thumbnailUrl
                activity.fuguThreadMessageList[messageIndex].sharableImage_url = fuguUploadImageResponse.data.url
                activity.fuguThreadMessageList[messageIndex].sharableImage_url_100x100 = fuguUploadImageResponse.data.image_url_100x100

                // createFileJson receives the resolved position, not the original index; a null
                // result sends nothing, yet the unsent-map update below still runs.
                val fileJson: JSONObject? = activity.createFileJson(taggedUsers, messageText, messageType, fuguUploadImageResponse.data.url, fuguUploadImageResponse.data.thumbnailUrl, fuguUploadImageResponse.data.image_url_100x100, fileDetails, activity.muid, messageIndex, activity.myUserId, activity.myName, activity.channelId, uuid, dimens)
                if (fileJson != null) {
                    SocketConnection.sendThreadMessage(fileJson)
                }

                try {
                    // Only image, file and video messages update their unsent entry; a missing
                    // uuid in the map makes the !! throw, which is caught, and the map is then not
                    // persisted.
                    if (messageType == FuguAppConstant.IMAGE_MESSAGE || messageType == FuguAppConstant.FILE_MESSAGE || messageType == FuguAppConstant.VIDEO_MESSAGE) {
                        activity.unsentMessageMap[uuid]!!.messageStatus = FuguAppConstant.SendingStatus.SENT
                        activity.unsentMessageMap[uuid]!!.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus
                        activity.unsentMessageMap[uuid]!!.uploadStatus = FuguAppConstant.UploadStatus.UPLOAD_COMPLETED.uploadStatus
                        activity.unsentMessageMap[uuid]!!.thumbnailUrl = fuguUploadImageResponse.data.thumbnailUrl
                        ChatDatabase.setUnsentMessageMapByChannel(activity.channelId, activity.unsentMessageMap)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun failure(error: APIError) {
        // indexOfFirst yields -1 when no row has this uuid; indexing with -1 throws, the catch
        // swallows it, and no row is changed or refreshed.
        val messageIndex = activity.fuguThreadMessageList.indexOfFirst { it.muid == uuid }
        try {
            when (messageType) {
                FuguAppConstant.IMAGE_MESSAGE -> {
                    // Images fall back to LOCAL_IMAGE_THREAD, while file and video messages use
                    // FILE_FAILED; any other messageType changes no field, but its row is still
                    // refreshed.
                    activity.fuguThreadMessageList[messageIndex].messageStatus = FuguAppConstant.SendingStatus.LOCAL_IMAGE_THREAD
                    activity.fuguThreadMessageList[messageIndex].uploadStatus = FuguAppConstant.UploadStatus.UPLOAD_FAILED.uploadStatus
                }
                FuguAppConstant.FILE_MESSAGE -> {
                    activity.fuguThreadMessageList[messageIndex].messageStatus = FuguAppConstant.SendingStatus.FILE_FAILED
                    activity.fuguThreadMessageList[messageIndex].uploadStatus = FuguAppConstant.UploadStatus.UPLOAD_FAILED.uploadStatus
                }
                FuguAppConstant.VIDEO_MESSAGE -> {
                    activity.fuguThreadMessageList[messageIndex].messageStatus = FuguAppConstant.SendingStatus.FILE_FAILED
                    activity.fuguThreadMessageList[messageIndex].uploadStatus = FuguAppConstant.UploadStatus.UPLOAD_FAILED.uploadStatus
                }
            }
            activity.fuguMessageAdapter!!.notifyItemChanged(messageIndex)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
