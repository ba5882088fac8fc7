/*
 * Turns a socket message JSON into a Message ready to append. It parses the JSON with Gson, then
 * sets a normalised time, the row type, a default status and thread list, and both formatted forms
 * of the text. Transfer states are set to complete for the signed-in user's own messages.
 */
package com.belrolin.mvp.util

import com.belrolin.mvp.activity.ApiGetMessagesCallback
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.model.Message
import com.google.gson.Gson
import org.json.JSONObject

class GeMessageObject {
    // A socket "message" event as a chat row for the end of messageList.
    fun createMessageObject(json: JSONObject, messageList: ArrayList<Message>, userId: Long): Message? {
        val message = Gson().fromJson(json.toString(), Message::class.java) ?: return null
        // A "+00:00" suffix becomes ".000Z", so "T10:00:00+00:00" ends as "T10:00:00.000Z", the
        // UTC form DateUtils reads.
        message.sentAtUtc = message.sentAtUtc?.replace("+00:00", ".000Z")
        message.rowType = ApiGetMessagesCallback.rowType(message, userId)
        // The index is the list size before adding, which is the new row's position once it is
        // appended.
        message.messageIndex = messageList.size
        if (message.messageStatus == null) message.messageStatus = FuguAppConstant.SendingStatus.SENT
        if (message.thread_message_data == null) message.thread_message_data = ArrayList()
        // Index 0 holds the HTML with tags and index 1 the text with the markup removed.
        val strings = FormatStringUtil.FormatString.getFormattedString(message.message)
        message.alteredMessage = strings[0]
        message.formattedMessage = strings[1]
        // For the user's own messages, upload and download are marked complete instead of keeping
        // their parsed values.
        if (message.userId == userId) {
            message.uploadStatus = FuguAppConstant.UploadStatus.UPLOAD_COMPLETED.uploadStatus
            message.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus
        }
        return message
    }

    interface UpdateChatData {
        fun deleteMessageFromLocal(id: String)
    }
}
