/*
 * Handles chat socket events for a thread screen of FuguInnerChatActivity, acting on only a few of
 * them; the rest are empty. Reactions set the activity's clickedEmojiMuid and call emojiReceived.
 * Incoming thread messages are either added to the list or, if their muid is already listed, given
 * their server id. A sent confirmation removes the message from unsentMessageMap, saves that map
 * through ChatDatabase and marks the row as sent. Both channel subscription and a sent
 * confirmation call sendFirstUnsentMessageOfList while the map is non-empty, and scrolling and the
 * sent-row refresh run on the UI thread.
 */
package com.belrolin.mvp.activity

import androidx.recyclerview.widget.LinearLayoutManager
import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.socket.SocketConnection
import io.socket.client.Socket
import org.json.JSONObject

/**
 * Holds the activity and reads and writes its fields and lists directly, so every handler depends
 * on the activity's current state.
 */
class FuguInnerChatActivitySocketListener(internal val activity: FuguInnerChatActivity) : SocketConnection.SocketClientCallback {

    override fun onConnect() {

    }

    override fun onDisconnect() {

    }

    override fun onConnectError(socket: Socket, error: String) {

    }

    override fun onUpdateNotificationCount(count: String) {

    }

    override fun onMessageSent(message: String) {}

    override fun onMessageReceived(message: String) {

    }

    override fun onReadAll(message: String) {

    }

    override fun onTypingStarted(message: String) {

    }

    override fun onTypingStopped(message: String) {

    }

    override fun onReactionReceived(message: String) {
        try {
            val messageJson = JSONObject(message)
            // Only reactions for this channel and thread from another user are applied; the
            // user_id check compares the JSON value read as a string.
            if (activity.isMyChannelIdAndThread(messageJson) && activity.myUserId != messageJson.getString("user_id")) {
                if (messageJson.has("thread_muid")) {
                    activity.clickedEmojiMuid = messageJson.getString("thread_muid")
                    // The last emojiReceived argument is false when the reacted thread message is
                    // the list's first item and true otherwise; an empty list throws here and is
                    // only logged.
                    if (activity.clickedEmojiMuid == activity.fuguThreadMessageList[0].uuid) {
                        activity.emojiReceived(messageJson.getString("user_reaction_emoji"), false, messageJson.get("user_id")
                                .toString(), messageJson.getString("full_name"), false)
                    } else {
                        activity.emojiReceived(messageJson.getString("user_reaction_emoji"), false, messageJson.get("user_id")
                                .toString(), messageJson.getString("full_name"), true)
                    }
                } else {
                    // Without thread_muid, the reaction is keyed by muid and always passes false
                    // as the last argument.
                    activity.clickedEmojiMuid = messageJson.getString("muid")
                    activity.emojiReceived(messageJson.getString("user_reaction_emoji"), false, messageJson.get("user_id")
                            .toString(), messageJson.getString("full_name"), false)
                }
            }
        } catch (e: Exception) {
            // Malformed JSON or a missing key stops the handler, and the error is only printed.
            e.printStackTrace()
        }

    }

    override fun onErrorReceived(message: String) {

    }

    override fun onPollVoteReceived(message: String) {

    }

    override fun onChannelSubscribed() {
        // Resumes sending queued unsent messages once the channel subscription is confirmed.
        if (activity.unsentMessageMap.size > 0) activity.sendFirstUnsentMessageOfList()
    }

    override fun onCalling(message: String) {

    }

    override fun onVideoCallReceived(message: String) {

    }

    override fun onAudioCallReceived(message: String) {

    }

    override fun onMeetScheduled(message: String) {

    }

    override fun onTaskAssigned(message: String) {

    }

    override fun onPresent(message: String) {

    }

    override fun onPinChat(message: String) {

    }

    override fun onUnpinChat(message: String) {

    }

    override fun onThreadMessageReceived(message: String) {
        try {
            val messageJson = JSONObject(message)
            var threadMessageIdExists = false
            var pos = 0
            // Search newest first for a thread message with the same muid
            for (i in activity.fuguThreadMessageList.indices.reversed()) {
                if (activity.fuguThreadMessageList[i].muid != null) {
                    // Rows with a null muid are skipped, so they can never match an incoming
                    // thread_muid.
                    if (activity.fuguThreadMessageList[i].muid == messageJson.getString("thread_muid")) {
                        threadMessageIdExists = true
                        pos = i
                        break
                    }
                }
            }
            // A new row is added only for this channel and thread when no row has the same muid.
            // This prevents duplicates.
            if (activity.isMyChannelIdAndThread(messageJson) && !threadMessageIdExists) {
                activity.createMessageObjectAndAddToList(messageJson)
            } else if (threadMessageIdExists) {
                // For an already listed muid, only the id is updated, and the channel check is not
                // applied.
                activity.fuguThreadMessageList[pos].id = messageJson.getLong("thread_message_id")
            }
            // Auto-scroll only if the user was at the bottom. For example, with 10 rows, the last
            // visible row is 8. The list's layout is read on the UI thread, where it is not changing.
            activity.runOnUiThread {
                if ((activity.rvMessages.layoutManager as LinearLayoutManager?)!!.findLastVisibleItemPosition() == activity.rvMessages.layoutManager!!.itemCount - 2) {
                    // Already on the UI thread, so the runnable is called directly to scroll to
                    // the last item.
                    ThreadMessageReceivedRunnable(this).run()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onThreadMessageSent(message: String) {
        try {
            val messageJson = JSONObject(message)
            if (activity.isMyChannelIdAndThread(messageJson)) {
                // A confirmation removes the message from the unsent map before it is saved, so
                // the saved map no longer holds it.
                activity.unsentMessageMap
                        .remove(messageJson.getString("thread_muid"))
                ChatDatabase.setUnsentMessageMapByChannel(activity.channelId, activity.unsentMessageMap)
                // A thread_muid missing from mMessageIndices throws here, which skips the row
                // update and the later resend call.
                val pos = activity.mMessageIndices[messageJson.getString("thread_muid")]!!
                activity.fuguThreadMessageList[pos].messageStatus = FuguAppConstant.SendingStatus.SENT
                activity.fuguThreadMessageList[pos].uploadStatus = FuguAppConstant.UploadStatus.UPLOAD_COMPLETED.uploadStatus
                activity.fuguThreadMessageList[pos].downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus
                ChatDatabase.setUnsentMessageMapByChannel(activity.channelId, activity.unsentMessageMap)
                // The adapter and toolbar must be touched on the UI thread, so the refresh is
                // posted there with the row position.
                activity.runOnUiThread(ThreadMessageSentRunnable(this, pos, messageJson))
            }
            // This runs even when the confirmation is for another channel, so any queued message
            // is still sent.
            if (activity.unsentMessageMap.size > 0) activity.sendFirstUnsentMessageOfList()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
