/*
 * Handles chat socket events for MainActivity, keeping the stored conversation list and the
 * unsent-message queue in step with the server. An incoming message for the signed-in user updates
 * its channel's cached conversation on a background thread, saves the map and broadcasts
 * "channel_intent"; for an unknown channel it asks the activity to fetch channel info instead.
 * Each send acknowledgement removes the message from activity.unsentMessageMap, saves that
 * channel's queue and sends the next one, so messages go out one at a time. A read-all event
 * zeroes a channel's unread count, and most other callbacks do nothing.
 */
package com.belrolin.mvp.activity

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.data.model.creategroup.MembersInfo
import com.belrolin.mvp.fragment.HomeFragment
import com.belrolin.mvp.socket.SocketConnection
import com.belrolin.mvp.util.FormatStringUtil
import io.socket.client.Socket
import org.json.JSONObject

/**
 * Holds no state of its own; every read and write goes through the activity's fields and the
 * ChatDatabase store.
 */
class SocketListener(private val activity: MainActivity) : SocketConnection.SocketClientCallback {

    override fun onMessageReceived(messageJson: String) {
        try {
            // The user id is re-read from the current workspace on each message, and events
            // addressed to any other user are ignored.
            activity.userId =
                activity.workspacesInfoList!![activity.currentSignedInPosition].userId.toLong()
            val json = JSONObject(messageJson)
            if (activity.userId == json.getLong("user_id")) {
                try {

                    // The lookup, update and reordering run on a new thread rather than in the
                    // callback itself.
                    val thread = Thread {
                        val appSecretKey = json.getString("app_secret_key")
                        val conversationMap = ChatDatabase.getConversationMap(appSecretKey)
                        val conversationObj = conversationMap.get(json.getLong("channel_id"))
                        if (conversationObj != null) {
                            // A missing "message" key becomes an empty string before formatting.
                            val message = if (json.has("message")) json.getString("message") else ""
                            conversationObj.message = message
                            // The stored preview is element 1 of the array that getFormattedString
                            // returns.
                            conversationObj.message = FormatStringUtil.FormatString.getFormattedString(message)[1]
                            // The UTC offset is rewritten in place, e.g. "10:15:30+00:00" becomes
                            // "10:15:30.000Z"; other offsets are left as they are.
                            conversationObj.dateTime = json.getString("date_time").replace("+00:00", ".000Z")
                            conversationObj.message_type = json.getInt("message_type")
                            conversationObj.chat_type = json.getInt("chat_type")
                            // On this path the unread count is reset to zero and the message state
                            // set to 1, whoever sent the message.
                            conversationObj.unreadCount = 0
                            conversationObj.last_sent_by_id = json.getLong("last_sent_by_id")
                            conversationObj.last_sent_by_full_name = json.getString("last_sent_by_full_name")
                            conversationObj.setMessageState(1)
                            conversationObj.muid = json.optString("muid")
                            // Put the last sender first in the members list, adding them if absent
                            val membersInfoList = conversationObj.membersInfo
                            if (membersInfoList != null && membersInfoList.size > 0) {
                                var senderFound = false
                                val size = membersInfoList.size
                                // Each member whose id matches the sender is swapped into slot 0,
                                // e.g. [A, B, S] becomes [S, B, A]; the loop does not stop at the
                                // first match.
                                for (i in 0 until size) {
                                    if (membersInfoList[i].userId == json.getLong("last_sent_by_id")) {
                                        val tmp = membersInfoList[i]
                                        membersInfoList[i] = membersInfoList[0]
                                        membersInfoList[0] = tmp
                                        senderFound = true
                                    }
                                }
                                // A missing sender is only added to lists of two or three entries:
                                // the others shift one slot right, the last one drops off and the
                                // size stays the same, e.g. [A, B] becomes [S, A] and [A, B, C]
                                // becomes [S, A, B]. Lists of any other size are left unchanged.
                                if (!senderFound) {
                                    when (membersInfoList.size) {
                                        2 -> {
                                            membersInfoList[1] = membersInfoList[0]
                                            val memberTemp = MembersInfo()
                                            memberTemp.userId = json.getLong("last_sent_by_id")
                                            memberTemp.fullName = json.getString("last_sent_by_full_name")
                                            memberTemp.userImage = json.optString("user_thumbnail_image")
                                            membersInfoList[0] = memberTemp
                                        }
                                        3 -> {
                                            membersInfoList[2] = membersInfoList[1]
                                            membersInfoList[1] = membersInfoList[0]
                                            val memberTemp = MembersInfo()
                                            memberTemp.userId = json.getLong("last_sent_by_id")
                                            memberTemp.fullName = json.getString("last_sent_by_full_name")
                                            memberTemp.userImage = json.optString("user_thumbnail_image")
                                            membersInfoList[0] = memberTemp
                                        }
                                    }
                                }
                            }

                            // A second thread writes the conversation back, saves the whole map
                            // under this app secret key and then broadcasts the channel id.
                            val thread = Thread {
                                conversationMap[json.getLong("channel_id")] = conversationObj
                                ChatDatabase.setConversationMap(conversationMap, json.getString("app_secret_key"))
                                val intent = Intent("channel_intent")
                                try {
                                    intent.putExtra("channel_id", json.getLong("channel_id"))
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                // The broadcast is still sent if the channel id could not be added
                                // to it.
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                            }
                            thread.start()
                        } else {
                            // An unknown channel is only fetched when the common response, its
                            // data, the current workspace and that workspace's enUserId are all
                            // present; otherwise nothing else happens for this message.
                            if (CommonData.getCommonResponse() != null && CommonData.getCommonResponse().data != null
                                    && CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()] != null &&
                                    CommonData.getCommonResponse().data.workspacesInfo[CommonData.getCurrentSignedInPosition()].enUserId != null) {
                                activity.apiGetUserChannelInfo(activity.getChannelInfoRequestParams(json), json, activity)
                            }
                        }
                    }
                    thread.start()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The callbacks below with empty bodies are required by SocketClientCallback but do nothing
     * here.
     */
    override fun onPresent(messageJson: String) {}

    override fun onTypingStarted(messageJson: String) {}

    override fun onTypingStopped(messageJson: String) {}

    override fun onTaskAssigned(messageJson: String) {}

    override fun onPollVoteReceived(messageJson: String) {}

    override fun onCalling(messageJson: String) {}

    override fun onAudioCallReceived(messageJson: String) {}

    override fun onVideoCallReceived(messageJson: String) {}

    public override fun onUpdateNotificationCount(messageJson: String) {}

    override fun onReactionReceived(messageJson: String) {}

    override fun onMeetScheduled(messageJson: String) {}

    override fun onConnect() {
        // Every connect hands off to the activity's initiateMessageAutoSending; disconnects and
        // connection errors are not handled here.
        activity.initiateMessageAutoSending()
    }

    override fun onDisconnect() {}

    override fun onErrorReceived(messageJson: String) {}

    override fun onConnectError(socket: Socket, message: String) {}

    override fun onThreadMessageReceived(messageJson: String) {}

    /**
     * Confirms a plain message: its muid is removed from its channel's queue, the shorter queue is
     * saved, and the next send uses whichever channel comes first in unsentMessageMap. The check
     * is on the number of channel keys, not the length of any queue. When the map has no keys,
     * fragment 0 of the pager, cast to HomeFragment, is told that background sending is done. A
     * missing channel entry throws on !!, is printed below, and no further message is sent from
     * this call.
     */
    override fun onMessageSent(messageJson: String) {
        try {
            val json = JSONObject(messageJson)
            (activity.unsentMessageMap[json.getLong("channel_id")]!!).remove(json.getString("muid"))
            ChatDatabase.setUnsentMessageMapByChannel(json.getLong("channel_id"), activity.unsentMessageMap[json.getLong("channel_id")]!!)
            if (activity.unsentMessageMap.size > 0) {
                activity.sendFirstUnsentMessageOfList(
                        activity.unsentMessageMap.keys.first(),
                        activity.unsentMessageMap[activity.unsentMessageMap.keys.first()]!!)
            } else {
                (activity.pagerAdapter!!.fragments[0] as HomeFragment).backgroundSendingDone()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Thread replies use the same flow, keyed by "thread_muid", except that the next send uses
     * this same channel and not the first one in the map.
     */
    override fun onThreadMessageSent(messageJson: String) {
        try {
            val json = JSONObject(messageJson)
            (activity.unsentMessageMap[json.getLong("channel_id")]!!).remove(json.getString("thread_muid"))
            ChatDatabase.setUnsentMessageMapByChannel(json.getLong("channel_id"), activity.unsentMessageMap[json.getLong("channel_id")]!!)
            if (activity.unsentMessageMap.size > 0) {
                activity.sendFirstUnsentMessageOfList(json.getLong("channel_id"),
                        activity.unsentMessageMap[json.getLong("channel_id")]!!)
            } else {
                (activity.pagerAdapter!!.fragments[0] as HomeFragment).backgroundSendingDone()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPinChat(messageJson: String) {
    }

    override fun onUnpinChat(messageJson: String) {
    }

    /**
     * A read-all event is only used when it has app_secret_key and targets the signed-in user. The
     * channel's unread count is zeroed, the map saved and the home list refreshed, and any
     * exception is caught without output.
     */
    override fun onReadAll(messageJson: String) {
        try {
            val json = JSONObject(messageJson)
            if (json.has("app_secret_key")) {
                if (json.getLong("user_id") == activity.workspacesInfoList!![activity.currentSignedInPosition].userId.toLong()) {
                    val appSecretKey = json.getString("app_secret_key")
                    val conversationMap = ChatDatabase.getConversationMap(appSecretKey)
                    val conversationObj = conversationMap.get(json.getLong("channel_id"))
                    if (conversationObj != null)
                        conversationObj.unreadCount = 0
                    conversationMap.put(json.getLong("channel_id"), conversationObj!!)
                    ChatDatabase.setConversationMap(conversationMap, json.getString("app_secret_key"))
                    (activity.pagerAdapter!!.fragments[0] as HomeFragment).updateList()
                }
            }
        } catch (e: Exception) {
        }
    }

    override fun onChannelSubscribed() {
    }
}
