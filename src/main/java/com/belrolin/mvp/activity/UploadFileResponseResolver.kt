/*
 * Handles the server's reply to a chat file, image or video upload and updates the matching row in
 * ChatActivity. On success, a background thread formats the returned size into fileDetails and
 * records the uuid, URL and local path through CommonData. It then switches to the UI thread to
 * find the row by muid, copy the upload results into it, hand the adapter a fresh list of clones
 * and publish the message on the socket. On failure, one exact error text removes the row after a
 * dialog; any other error marks the row as failed. Both paths edit the activity's
 * diffUtilMessageList and rebuild messageList from it.
 */
package com.belrolin.mvp.activity

import android.app.AlertDialog
import android.text.TextUtils

import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.fugudatabase.CommonData
import com.belrolin.mvp.model.FuguFileDetails
import com.belrolin.mvp.model.FuguUploadImageResponse
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.retrofit.APIError
import com.belrolin.mvp.retrofit.ResponseResolver

import java.util.ArrayList

/**
 * Captures the upload's context when the upload starts. messageIndex is the row's position at that
 * time and serves only as a first guess, since the list may shift before the reply arrives; uuid
 * is the muid used to find the row again.
 */
class UploadFileResponseResolver internal constructor(private val activity: ChatActivity, private val fileDetails: FuguFileDetails?, private val uuid: String, private val messageIndex: Int, private val taggedUsers: ArrayList<*>, private val textMessage: String, private val messageType: Int, private val dimens: ArrayList<*>) : ResponseResolver<FuguUploadImageResponse>() {


    override fun success(fuguUploadImageResponse: FuguUploadImageResponse?) {
        // The size formatting and CommonData writes run off the main thread. Every change to the
        // activity's lists is posted back through runOnUiThread.
        Thread {
            if (fileDetails != null) {
                // A null response, data or imageSize throws at the !! and is only printed here, so
                // fileSize stays as it was and the CommonData calls below still run.
                try {
                    if (!TextUtils.isEmpty(fuguUploadImageResponse!!.data!!.imageSize!!.toString() + "")) {
                        // Sizes under 1024 are shown in bytes. Larger sizes go to MB only when the
                        // KB count exceeds 1024. For example, exactly 1024*1024 bytes gives 1024
                        // KB, which stays in the KB branch, while 3*1024*1024 gives 3072 KB and
                        // takes the MB branch.
                        if (fuguUploadImageResponse.data!!.imageSize!! < 1024) {
                            fileDetails.fileSize =
                                fuguUploadImageResponse.data!!.imageSize!!.toString() + " B"
                        } else if ((fuguUploadImageResponse.data!!.imageSize!! / 1024).toInt() > 1024) {
                            fileDetails.fileSize =
                                (fuguUploadImageResponse.data!!.imageSize!! / (1024 * 1024)).toString() + " MB"
                        } else {
                            fileDetails.fileSize =
                                (fuguUploadImageResponse.data!!.imageSize!! / 1024).toString() + " KB"
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The same uuid, URL and local path are stored in three CommonData lookups, so a
                // file can later be resolved from either its uuid or its URL.
                CommonData.setFilesMap(
                    uuid,
                    fuguUploadImageResponse?.data?.url,
                    fileDetails.filePath
                )
                CommonData.setFileLocalPath(uuid, fileDetails.filePath)
                CommonData.setCachedFilePath(
                    fuguUploadImageResponse?.data?.url,
                    uuid,
                    fileDetails.filePath
                )
            }
            activity.runOnUiThread {
                // A reply without a muid takes the upload's uuid, so the lookup below and the
                // socket publish still have an id to match.
                if (fuguUploadImageResponse?.data?.muid == null) {
                    fuguUploadImageResponse?.data?.muid = uuid
                }
                // Find the uploaded message by muid, checking its original index first
                if (messageIndex < activity.diffUtilMessageList.size
                    && activity.diffUtilMessageList[messageIndex].muid.equals(fuguUploadImageResponse?.data?.muid)
                ) {
                    activity.messagePosition = messageIndex
                } else {
                    // Scans from the newest row backwards. If no row matches, the loop ends at -1,
                    // and the check below then skips every update.
                    var i = activity.diffUtilMessageList.size - 1
                    while (i >= 0) {
                        if (activity.diffUtilMessageList[i].muid == fuguUploadImageResponse?.data?.muid) {
                            break
                        }
                        i--
                    }
                    activity.messagePosition = i
                }

                if (activity.messagePosition != -1) {
                    // Copies the local path, completed statuses, thumbnail, 100x100 image and URL
                    // from the reply into the row. Both sharable fields take the same values as
                    // their plain counterparts.
                    activity.diffUtilMessageList[activity.messagePosition].filePath =
                        fileDetails?.filePath
                    activity.diffUtilMessageList[activity.messagePosition].sentFilePath =
                        fileDetails?.filePath
                    activity.diffUtilMessageList[activity.messagePosition].uploadStatus =
                        FuguAppConstant.UploadStatus.UPLOAD_COMPLETED.uploadStatus
                    activity.diffUtilMessageList[activity.messagePosition].downloadStatus =
                        FuguAppConstant.UploadStatus.UPLOAD_COMPLETED.uploadStatus

                    activity.diffUtilMessageList[activity.messagePosition].thumbnailUrl =
                        fuguUploadImageResponse?.data?.thumbnailUrl

                    activity.diffUtilMessageList[activity.messagePosition].sharableImage_url =
                        fuguUploadImageResponse?.data?.thumbnailUrl

                    activity.diffUtilMessageList[activity.messagePosition].image_url_100x100 =
                        fuguUploadImageResponse?.data?.image_url_100x100
                    activity.diffUtilMessageList[activity.messagePosition].sharableImage_url_100x100 =
                        fuguUploadImageResponse?.data?.image_url_100x100

                    activity.diffUtilMessageList[activity.messagePosition].fileName =
                        fileDetails?.fileName
                    activity.diffUtilMessageList[activity.messagePosition].url =
                        fuguUploadImageResponse?.data?.url

                    // Keeps messagesMap pointing at the updated row under its muid.
                    activity.messagesMap[activity.diffUtilMessageList[activity.messagePosition].muid] =
                        activity.diffUtilMessageList[activity.messagePosition]

                    // The adapter receives a new list of clone() results, not diffUtilMessageList
                    // itself, which remains the list this class edits.
                    activity.messageList = ArrayList()
                    for (message in activity.diffUtilMessageList) {
                        activity.messageList.add(message.clone() as Message)
                    }
                    activity.messageAdapter?.updateMessageList(activity.messageList)

                    // The message is published only when the chat has a channel id. Any exception
                    // from publishing, including a null reply hitting the !!, is silently dropped.
                    if (activity.channelId > -1 && activity.messagePosition != -1) {
                        try {
                            activity.publishImageOrFileOnSocket(
                                taggedUsers,
                                textMessage,
                                activity.messagePosition,
                                fuguUploadImageResponse!!,
                                messageType,
                                fileDetails,
                                dimens,
                                fuguUploadImageResponse.data?.muid!!
                            )
                        } catch (ignored: Exception) {
                        }

                    }

                }

            }
        }.start()
    }

    override fun failure(error: APIError?) {
        // Only this exact message text shows the dialog and drops the message. Any other error
        // keeps the message and resets its status fields. The message is found by its muid, as
        // rows may have been added or loaded since the upload started.
        val messageIndex = activity.diffUtilMessageList.indexOfFirst { it.muid == uuid }
        // If no row has this uuid, messageIndex is -1. In that case removeAt or the indexing below
        // throws, the catch prints it, and the list is left unchanged.
        if (error?.message.equals("Something went wrong. Please try again later")) {
            try {
                val builder =
                    AlertDialog.Builder(activity)
                builder.setMessage(error?.message)
                builder.setPositiveButton("Ok", null)
                builder.setCancelable(false)
                builder.show()
                // By this point the dialog is already showing. The uuid is also removed from
                // unsentMessageMap before the row is taken out.
                activity.unsentMessageMap.remove(uuid)
                activity.diffUtilMessageList.removeAt(messageIndex)
                // Renumbers the rows so each stored messageIndex matches its new position. Without
                // this, the index-first check in success could match the wrong row.
                activity.diffUtilMessageList.forEachIndexed { i, message -> message.messageIndex = i }
                activity.messageList = ArrayList()
                for (message in activity.diffUtilMessageList) {
                    activity.messageList.add(message.clone() as Message)
                }
                activity.messageAdapter?.updateMessageList(activity.messageList)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            try {
                // Images go back to the LOCAL_IMAGE_CHAT status, while files and videos become
                // FILE_FAILED. Any other message type keeps its current status and only gets the
                // reset below.
                when (messageType) {
                    FuguAppConstant.IMAGE_MESSAGE -> activity.diffUtilMessageList[messageIndex].messageStatus = FuguAppConstant.SendingStatus.LOCAL_IMAGE_CHAT
                    FuguAppConstant.FILE_MESSAGE -> activity.diffUtilMessageList[messageIndex].messageStatus = FuguAppConstant.SendingStatus.FILE_FAILED
                    FuguAppConstant.VIDEO_MESSAGE -> activity.diffUtilMessageList[messageIndex].messageStatus = FuguAppConstant.SendingStatus.FILE_FAILED
                }
                // Setting both upload and download status to 0 clears the in-progress state before
                // the adapter is refreshed.
                activity.diffUtilMessageList[messageIndex].uploadStatus = 0
                activity.diffUtilMessageList[messageIndex].downloadStatus = 0
                activity.messageList = ArrayList()
                for (message in activity.diffUtilMessageList) {
                    activity.messageList.add(message.clone() as Message)
                }
                activity.messageAdapter?.updateMessageList(activity.messageList)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
