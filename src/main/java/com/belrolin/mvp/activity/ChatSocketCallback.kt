/*
 * Receives socket events for one ChatActivity and applies those for its channel to the activity's
 * shared state. That state is messagesMap, keyed by muid, and diffUtilMessageList, where each
 * message's messageIndex must equal its list position because updates write through that index.
 * Handlers change the lists in place and post adapter refreshes and view changes through
 * runOnUiThread, often as small Runnable classes. Connect, subscribe and each send acknowledgement
 * retry the queue in unsentMessageMap. The non-empty handlers parse the payload, check the channel
 * with isMyChannelId, usually skip the current user's own events, and mostly print and swallow
 * exceptions.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.constant.FuguAppConstant
import com.belrolin.mvp.model.Message
import com.belrolin.mvp.model.ThreadMessageData
import com.belrolin.mvp.socket.SocketConnection
import com.belrolin.mvp.util.EmojiReceived
import com.belrolin.mvp.util.GeMessageObject
import com.belrolin.mvp.util.GeneralFunctions
import com.belrolin.mvp.util.Log

import io.socket.client.Socket

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Holds only the activity; every piece of state it reads or writes lives on ChatActivity.
 */
class ChatSocketCallback(val activity: ChatActivity): SocketConnection.SocketClientCallback {
    /**
     * Applies a reaction from another user to a message already in messagesMap; the current user's
     * own reactions and unknown muids are ignored. EmojiReceived updates diffUtilMessageList and
     * reports back through ReactionUpdate.
     */
    override fun onReactionReceived(messageJson: String) {

        try {
            val jsonObject = JSONObject(messageJson)
            if (GeneralFunctions().isMyChannelId(activity.channelId, jsonObject)) {

                if (activity.messagesMap.get(jsonObject.getString("muid")) != null) {
                    if (jsonObject.has("muid") && jsonObject.getString("user_id") != activity.userId.toString()) {
                        // Stored on the activity, as for a reaction the user picks.
                        activity.clickedEmojiMuid = jsonObject.getString("muid")
                        val emojiReceived = EmojiReceived()
                        emojiReceived.emojiReceived(activity.clickedEmojiMuid, activity.diffUtilMessageList, jsonObject.getString("user_reaction_emoji"), false, jsonObject.get("user_id").toString(), jsonObject.getString("full_name"),
                                ReactionUpdate(this))
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onCalling(messageJson: String) {

    }

    override fun onConnectError(socket: Socket, message: String) {
    }

    override fun onUpdateNotificationCount(messageJson: String) {
    }

    /**
     * Ignores the current user's own votes. The `as Message` cast throws when the muid is not in
     * messagesMap, and the catch drops such votes.
     */
    override fun onPollVoteReceived(messageJson: String) {
        try {

            val jsonObject = JSONObject(messageJson)
            if (GeneralFunctions().isMyChannelId(activity.channelId, jsonObject)) {
                if (jsonObject.getLong("user_id") != activity.userId) {
                    val message = activity.messagesMap[jsonObject.getString("muid")] as Message

                    // PollVoteUpdate runs later on the main thread, outside the surrounding try.
                    activity.runOnUiThread(PollVoteUpdate(this, jsonObject, message))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }

    }

    override fun onDisconnect() {

    }

    /**
     * Subscribes to otherUserId on every connect, then starts sending any messages still queued in
     * unsentMessageMap.
     */
    override fun onConnect() {
        SocketConnection.subscribe(activity.otherUserId)
        try {
            if (activity.unsentMessageMap.size > 0) activity.sendFirstUnsentMessageOfList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handles the server's acknowledgement of a message this client sent.
     */
    override fun onMessageSent(messageJson: String) {
        try {
            val jsonObject = JSONObject(messageJson)
            if (GeneralFunctions().isMyChannelId(activity.channelId, jsonObject)) {
                val muid = jsonObject.getString("muid")
                if (activity.messagesMap.get(muid) != null) {
                    // Marks the message sent, with upload and download complete, then stores the
                    // same object in the map and in the list slot at messageIndex, so both show
                    // the new status.
                    val messageObject = activity.messagesMap.get(muid)!!
                    messageObject.messageStatus = FuguAppConstant.SendingStatus.SENT
                    messageObject.uploadStatus = FuguAppConstant.UploadStatus.UPLOAD_COMPLETED.uploadStatus
                    messageObject.downloadStatus = FuguAppConstant.DownloadStatus.DOWNLOAD_COMPLETED.downloadStatus
                    activity.messagesMap[muid] = messageObject
                    activity.diffUtilMessageList[messageObject.messageIndex] = messageObject
                    // Dropping the muid keeps it from being resent. The database copy of unsent
                    // messages is cleared on a background thread, keeping disk work off this
                    // callback.
                    activity.unsentMessageMap.remove(jsonObject.getString("muid"))
                    Thread  { activity.DeleteUnsentMessagesFromDb() }.start()
                    activity.runOnUiThread {
                        // SetDiffUtil gets a copy, so later in-place changes to
                        // diffUtilMessageList do not alter the list handed over.
                        val updatedBeans = ArrayList(activity.diffUtilMessageList) // create a new ArrayList
                        activity.SetDiffUtil(updatedBeans, true, 4)
                    }
                }
                // Runs for any acknowledgement on this channel, even an unknown muid, so another
                // queued send starts after every acknowledgement while entries remain.
                if (activity.unsentMessageMap.size > 0) activity.sendFirstUnsentMessageOfList()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onThreadMessageSent(messageJson: String){

    }

    /**
     * Updates a parent message's thread summary when a reply arrives: the reply count and the list
     * of replier avatars.
     */
    override fun onThreadMessageReceived(messageJson: String) {
        val jsonObject = JSONObject(messageJson)

        if (GeneralFunctions().isMyChannelId(activity.channelId, jsonObject)) {
            try {
                if (activity.messagesMap.get(jsonObject.getString("muid")) != null) {
                    val message = activity.messagesMap.get(jsonObject.getString("muid"))

                    val index = message?.messageIndex
                    // A parent already marked as a thread has its count incremented; otherwise it
                    // becomes a thread with a count of one.
                    if (activity.diffUtilMessageList[index!!].getThreadMessage()) {
                        activity.diffUtilMessageList[index].setThreadMessageCount(activity.diffUtilMessageList[index].getThreadMessageCount() + 1)
                    } else {
                        activity.diffUtilMessageList[index].setThreadMessage(true)
                        activity.diffUtilMessageList[index].setThreadMessageCount(1)
                    }
                    // If the avatar list is absent, an empty list is set instead and this reply's
                    // author is not added on this event.
                    if(activity.diffUtilMessageList[index].getThread_message_data()==null)
                    { activity.diffUtilMessageList[index].setThread_message_data(ArrayList())
                    }else {
                        val dataList = activity.diffUtilMessageList[index].getThread_message_data()
                        // The list changes only while it holds three or fewer entries. Three
                        // entries from other users become four, and a list of four or more is left
                        // as it is.
                        if(dataList!!.size<=3)
                        {
                            // keep a single avatar per user, refreshed with the latest reply
                            for (data in dataList)
                            {
                              if(data.userId == jsonObject.getLong("user_id"))
                              {
                                  dataList.remove(data)
                                  // Breaking right after remove ends the loop before the iterator
                                  // can step over the changed list.
                                  break
                              }
                            }
                            // Without a user_image_50x50 field, the entry gets an empty image
                            // string.
                            if(jsonObject.has("user_image_50x50"))
                                dataList.add(ThreadMessageData(jsonObject.getString("full_name"), jsonObject.getString("user_image_50x50"),jsonObject.getLong("user_id")))
                           else
                            dataList.add(ThreadMessageData(jsonObject.getString("full_name"), "",jsonObject.getLong("user_id")))

                        }
                        activity.diffUtilMessageList[index].setThread_message_data(dataList)
                    }
                      // Posted even when the avatar list was left unchanged, so the count change
                      // still reaches the view.
                      activity.runOnUiThread(ThreadMessageRefresh(this))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles a new or echoed chat message. While the app is foregrounded, a read-all notice for
     * this channel is sent first, before the payload's channel is checked.
     */
    override fun onMessageReceived(messageJson: String) {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("channel_id", activity.channelId)
            jsonObject.put("notification_type", 6)
            jsonObject.put("user_id", activity.userId)
            if (GeneralFunctions().foregrounded()) SocketConnection.readAll(jsonObject)
            val message = JSONObject(messageJson)
            if (GeneralFunctions().isMyChannelId(activity.channelId, message)) {
                val muid = message.getString("muid")
                // A muid already in messagesMap updates that message in place. It takes the
                // server's message_id and gets an empty thread list if it has none, then the whole
                // adapter is refreshed.
                if (activity.messagesMap.get(muid) != null) {

                    val messageObject = activity.messagesMap.get(muid)!!
                    if (message.has("message_id")) messageObject.id = message.getLong("message_id")

                        if ((messageObject.getThread_message_data()==null))
                         messageObject.setThread_message_data(ArrayList())
                    activity.messagesMap[muid] = messageObject
                    activity.diffUtilMessageList[messageObject.messageIndex] = messageObject
                    activity.runOnUiThread {
                        activity.messageAdapter!!.notifyDataSetChanged()
                    }
                } else {
                    // Otherwise a new message is built against the current list and stored by muid
                    // before being appended at the end.
                    val chatMessage = GeMessageObject().createMessageObject(message, activity.diffUtilMessageList, activity.userId)
                    val messg_id = chatMessage!!.muid
                    activity.messagesMap[messg_id] = chatMessage

                    val user_id = message.getLong("user_id")
                    // When the current user sent it, the unread row at positionToBeInserted is
                    // removed only if the index lies strictly inside the list and that row is an
                    // UNREAD_ITEM. Position 0 is excluded.
                    if (activity.userId == user_id) {
                        if ((activity.positionToBeInserted > 0 && activity.positionToBeInserted < activity.diffUtilMessageList.size) && activity.diffUtilMessageList[activity.positionToBeInserted].getRowType() == FuguAppConstant.UNREAD_ITEM) {
                            activity.messagesMap.remove(activity.diffUtilMessageList[activity.positionToBeInserted].getMuid())
                            activity.diffUtilMessageList.removeAt(activity.positionToBeInserted)
                            // Removal shifts later rows down by one. For example, removing row 5
                            // of ten moves rows 6–9 into 5–8, so every messageIndex is rewritten
                            // to match its position; otherwise writes through messageIndex would
                            // hit the wrong row.
                            for (i in activity.diffUtilMessageList.indices) {
                                activity.diffUtilMessageList[i].messageIndex = i
                                activity.messagesMap.get(activity.diffUtilMessageList[i].muid)?.setMessageIndex(i)
                                activity.messagesMap.put( activity.diffUtilMessageList[i].muid,
                                    activity.messagesMap.get(activity.diffUtilMessageList[i].muid)!!
                                )

                            }
                            // With the position reset to 0, later messages from the current user
                            // skip this removal, because 0 fails the range check.
                            activity.positionToBeInserted = 0
                        }
                    } else {
                        try {
                            // A message from another user increments the count on the unread row
                            // (type 8) at positionToBeInserted. An out-of-range index is caught,
                            // and the message is still appended.
                            val chatMessage = activity.diffUtilMessageList[activity.positionToBeInserted]
                            if (chatMessage.getRowType() == FuguAppConstant.UNREAD_ITEM) chatMessage!!.count  = chatMessage!!.count +1
                            activity.diffUtilMessageList[activity.positionToBeInserted]=chatMessage
                        } catch (j: java.lang.Exception) {
                            try {
                                j.printStackTrace()
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                                return
                            }
                        }
                    }
                    try {
                        // Appends the message and posts SetDiffUtil with the live list; a failure
                        // here returns before readAll runs.
                        activity.diffUtilMessageList.add(chatMessage)
                        activity.runOnUiThread {
                            activity.SetDiffUtil(activity.diffUtilMessageList, true, 1)
                        }
                    } catch (k: java.lang.Exception) {
                        k.printStackTrace()
                        return
                    }
                }
                try {
                    // Failures from readAll are ignored.
                    activity.readAll(message)
                } catch (e: java.lang.Exception) {

                }
            }
        } catch (j: java.lang.Exception) {
            j.printStackTrace()
        }




    }

    override fun onMeetScheduled(messageJson: String) {

    }

    override fun onTaskAssigned(messageJson: String) {

    }

    override fun onErrorReceived(messageJson: String) {

    }

    override fun onAudioCallReceived(messageJson: String) {

    }

    override fun onVideoCallReceived(messageJson: String) {

    }

    /**
     * Shows the typing indicator only for other users on this channel whose full_name is not
     * empty.
     */
    override fun onTypingStarted(messageJson: String) {

        try {
            val jsonObject = JSONObject(messageJson)

            if (GeneralFunctions().isMyChannelId(activity.channelId, jsonObject)) {
                if (jsonObject.getLong("user_id") != activity.userId) {

                        val fullName = jsonObject.getString("full_name")
                        if (fullName != null && fullName != "") {
                            activity.runOnUiThread(TypingStarted(this, jsonObject))
                     }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops the typing animation for any other user on this channel. Unlike onTypingStarted, it
     * does not check the name.
     */
    override fun onTypingStopped(messageJson: String) {

        try {
            val jsonObject = JSONObject(messageJson)
            if (GeneralFunctions().isMyChannelId(activity.channelId, jsonObject)) {
                if (jsonObject.getLong("user_id") != activity.userId) {

                    activity.runOnUiThread {

                        activity.stopAnim()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passes read receipts for this channel to the activity's readAll.
     */
    override fun onReadAll(messageJson: String) {

        try {
            val message = JSONObject(messageJson)
            if (GeneralFunctions().isMyChannelId(activity.channelId, message)) {

                activity.readAll(message)
            }
        } catch (j: java.lang.Exception) {
            j.printStackTrace()
        }
    }

    /**
     * Once the subscription completes, retries queued messages just as onConnect does.
     */
    override fun onChannelSubscribed() {
        try {
            if (activity.unsentMessageMap.size > 0)activity.sendFirstUnsentMessageOfList()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPinChat(messageJson: String) {
    }

    override fun onUnpinChat(messageJson: String) {
    }

    /**
     * Tracks presence only when chatType is 2 and the event's user_id equals otherUserId. Type
     * values other than available and unavailable are ignored.
     */
    override fun onPresent(messageJson: String) {
        val jsonObject = JSONObject(messageJson)
        if (activity.chatType == 2 && activity.otherUserId == jsonObject.getLong("user_id")) {

            Log.d("onPresentType", jsonObject.getString("type").toString())
            if (jsonObject.getString("type").equals("available")) {
                activity.runOnUiThread(PresentOnline(this))
            } else {
                if (jsonObject.getString("type").equals("unavailable")) {
                    // The timestamp is read as epoch milliseconds and formatted twice with an
                    // English locale: as a date (MMM d, yyyy) and as a 12-hour time (h:mm aa). The
                    // last-seen text joins them as date, " at ", time, and the time alone is
                    // passed as well.
                    val dateFormat1 = SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH)
                    val date = dateFormat1.format(
                        Date(
                            jsonObject.getString("timestamp").toLong()
                        )
                    )
                    val dateFormat = SimpleDateFormat("h:mm aa", Locale.ENGLISH)
                    val formatTime: String = dateFormat.format(
                        Date(
                            jsonObject.getString("timestamp").toLong())
                    )
                    Log.d("currentTime",System.currentTimeMillis().toString())
                    Log.d("timestamp", jsonObject.getLong("timestamp").toString())
                    activity.runOnUiThread(PresentLastSeen(this, jsonObject, formatTime, date + " at " + formatTime))
                }
            }
        }
    }
}
