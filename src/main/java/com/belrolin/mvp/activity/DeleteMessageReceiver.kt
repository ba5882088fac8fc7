/*
 * Marks one message as deleted when a broadcast for the open channel arrives. The list is searched
 * from its last index for the broadcast muid. The match becomes a deleted row, is mirrored into
 * messagesMap and pushed to the adapter as clones, and its cached image file is removed. Edit mode
 * is then reset, and the list and map are saved to ChatDatabase on a background thread.
 */
package com.belrolin.mvp.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View.GONE
import android.view.View.VISIBLE
import com.belrolin.mvp.R
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.util.GeneralFunctions
import java.io.File

class DeleteMessageReceiver(private val activity: ChatActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val channelId = intent.getLongExtra("channel_id", -1L)
        // Uses the same gate as ClearChatReceiver: app_secret_key must equal
        // activity.appSecretKey, and channel_id (-1 if missing) must equal the open channel.
        if (intent.hasExtra("app_secret_key") && intent.getStringExtra("app_secret_key") == activity.appSecretKey) {
            if (channelId == activity.channelId) {
                // The scan walks backwards from the last index. An exception while handling one
                // entry is swallowed, and the scan moves on to the earlier entry.
                for (i in activity.diffUtilMessageList.size - 1 downTo 0) {
                    try {
                        if (activity.diffUtilMessageList[i].muid == intent.getStringExtra("muid")) {
                            // Own rows (text, image, file, or already deleted by self) become
                            // MESSAGE_DELETED_SELF. Every other row type becomes
                            // MESSAGE_DELETED_OTHER, and messageState is reset to 0 in both cases.
                            if (activity.diffUtilMessageList[i].rowType == FuguAppConstant.TEXT_MESSAGE_SELF || activity.diffUtilMessageList[i].rowType == FuguAppConstant.IMAGE_MESSAGE_SELF || activity.diffUtilMessageList[i].rowType == FuguAppConstant.FILE_MESSAGE_SELF || activity.diffUtilMessageList[i].rowType == FuguAppConstant.MESSAGE_DELETED_SELF) {
                                activity.diffUtilMessageList[i].rowType = FuguAppConstant.MESSAGE_DELETED_SELF
                                activity.diffUtilMessageList[i].message = "You deleted this message "
                                activity.diffUtilMessageList[i].messageState = 0
                            } else {
                                activity.diffUtilMessageList[i].rowType = FuguAppConstant.MESSAGE_DELETED_OTHER
                                activity.diffUtilMessageList[i].message = "This message was deleted "
                                activity.diffUtilMessageList[i].messageState = 0
                            }
                            activity.messagesMap[activity.diffUtilMessageList[i].muid] = activity.diffUtilMessageList[i]

                            // The adapter receives a new list of clone() results, not the
                            // diffUtilMessageList objects themselves.
                            activity.messageList = ArrayList()
                            for (message in activity.diffUtilMessageList) activity.messageList.add(message.clone() as Message)
                            if (activity.messageAdapter != null) {
                                activity.messageAdapter!!.updateMessageList(activity.messageList)
                            }

                            if (activity.diffUtilMessageList[i].messageType == FuguAppConstant.IMAGE_MESSAGE && (activity.diffUtilMessageList[i].rowType == FuguAppConstant.MESSAGE_DELETED_SELF || activity.diffUtilMessageList[i].rowType == FuguAppConstant.MESSAGE_DELETED_OTHER)) {
                                try {
                                    // The extension is the text after the last dot of image_url,
                                    // and "png" in any letter case maps to "jpg". For example,
                                    // "x/pic.PNG" gives "jpg", so the file looked up is fileName +
                                    // "_" + muid + ".jpg" in the directory GeneralFunctions
                                    // returns for that extension.
                                    val imageExt =
                                            activity.diffUtilMessageList[i].image_url!!.split(".")[activity.diffUtilMessageList[i].image_url.split(".").size - 1]
                                    val finalImageExt: String
                                    finalImageExt = if (imageExt.lowercase() == "png") {
                                        "jpg"
                                    } else {
                                        imageExt
                                    }
                                    val imageFileName = activity.diffUtilMessageList[i].fileName + "_" + activity.diffUtilMessageList[i].muid + "." + finalImageExt
                                    val directory = File(
                                            GeneralFunctions().getDirectory(
                                                    finalImageExt, activity.workspaceInfoList, activity.currentPosition
                                            ).toString() + "/" + imageFileName
                                    )
                                    // The adapter's image entry, keyed by the message id as text,
                                    // is removed only when the file existed. Failures in this
                                    // block are printed and do not stop the rest of the update.
                                    if (directory.exists()) {
                                        directory.delete()
                                        if (activity.messageAdapter != null) activity.messageAdapter!!.deleteImageFromImageList(
                                                activity.diffUtilMessageList[i].id.toString()
                                        )
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            // Any edit in progress is abandoned: the send icon, cancel-edit and
                            // attachment buttons are restored and the first edit muid is cleared.
                            activity.setMessageInEditMode(false)
                            activity.ivSend.setImageResource(R.drawable.ivsend)
                            activity.ivCancelEdit.visibility = GONE
                            activity.ivAttachment.visibility = VISIBLE
                            activity.setFirstEditMuid("")
                            Thread {
                                // Saving is skipped while isSearchedMessage is true, so the list
                                // shown for a search is not written over the stored channel data.
                                if (activity.isSearchedMessage.not()) {
                                    ChatDatabase.setMessageList(activity.diffUtilMessageList, activity.channelId)
                                    ChatDatabase.setMessageMap(activity.messagesMap, activity.channelId)
                                }
                            }.start()
                            // Returning here ends the scan after the first matching muid.
                            return
                        }
                    } catch (e: Exception) {

                    }
                }
            }
        }
    }
}
