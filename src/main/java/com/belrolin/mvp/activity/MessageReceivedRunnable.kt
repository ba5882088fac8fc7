/*
 * Applies an incoming message to the locally cached conversation list for its app_secret_key. When
 * the channel is cached, the conversation's last-message fields are overwritten from the JSON, the
 * last sender is moved to the front of its members list, and a ConversationBroadcastRunnable on a
 * new thread saves the map and broadcasts the change. When it is not cached, and the signed-in
 * workspace has an enUserId, the activity fetches the channel's info instead. A missing required
 * key makes the org.json getters throw JSONException out of run.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.data.db.ChatDatabase
import com.belrolin.mvp.data.db.CommonData
import com.belrolin.mvp.data.model.creategroup.MembersInfo
import com.belrolin.mvp.model.FuguConversation
import com.belrolin.mvp.util.FormatStringUtil

import org.json.JSONObject

class MessageReceivedRunnable(val activity: MainActivity, val messageJson:JSONObject) :Runnable{
    override fun run() {
        val conversationMap = ChatDatabase.getConversationMap(messageJson.getString("app_secret_key"))
        val currentConversation = conversationMap[messageJson.getLong("channel_id")]
        if (currentConversation != null) {
            if (messageJson.has("message")) {
                currentConversation.message = messageJson.getString("message")
            } else {
                currentConversation.message = ""
            }
            // Replaces the raw text with the second element of getFormattedString's result, cast
            // to String.
            currentConversation.message = FormatStringUtil.FormatString.getFormattedString(currentConversation.message)[1] as String
            // Example: "T10:15:30+00:00" becomes "T10:15:30.000Z"; a timestamp with any other
            // offset passes through unchanged.
            currentConversation.dateTime = messageJson.getString("date_time").replace("+00:00", ".000Z")
            currentConversation.message_type = messageJson.getInt("message_type")
            currentConversation.chat_type = messageJson.getInt("chat_type")
            currentConversation.unreadCount = 0
            currentConversation.last_sent_by_id = messageJson.getLong("last_sent_by_id")
            currentConversation.last_sent_by_full_name = messageJson.getString("last_sent_by_full_name")
            currentConversation.messageState = 1
            currentConversation.muid = messageJson.getString("muid")
            val membersInfo = currentConversation.membersInfo
            if (membersInfo != null && membersInfo.size > 0) {
                // Bring the last sender to the front; add them if not yet listed
                var senderFound = false
                // Every index whose userId matches is swapped with index 0. Example: [A, B, S]
                // becomes [S, B, A]; if S is already first, the swap changes nothing.
                for (i in membersInfo.indices) {
                    if (membersInfo[i].userId == messageJson.getLong("last_sent_by_id")) {
                        val temp = membersInfo[i]
                        membersInfo[i] = membersInfo[0]
                        membersInfo[0] = temp
                        senderFound = true
                    }
                }
                // Only lists of size 2 or 3 get the new sender, and the size stays fixed, so the
                // last member falls off: [A, B, C] becomes [S, A, B]. Lists of other sizes are
                // left as they are.
                if (!senderFound) {
                    when (membersInfo.size) {
                        2 -> {
                            membersInfo[1] = membersInfo[0]
                            val member = MembersInfo()
                            member.userId = messageJson.getLong("last_sent_by_id")
                            member.fullName = messageJson.getString("last_sent_by_full_name")
                            member.userImage = messageJson.getString("user_thumbnail_image")
                            membersInfo[0] = member
                        }
                        3 -> {
                            membersInfo[2] = membersInfo[1]
                            membersInfo[1] = membersInfo[0]
                            val member = MembersInfo()
                            member.userId = messageJson.getLong("last_sent_by_id")
                            member.fullName = messageJson.getString("last_sent_by_full_name")
                            member.userImage = messageJson.getString("user_thumbnail_image")
                            membersInfo[0] = member
                        }
                    }
                }
            }
            Thread(ConversationBroadcastRunnable(currentConversation,conversationMap,this)).start()

        } else if (CommonData.getCommonResponse() != null && CommonData.getCommonResponse().data != null && CommonData.getCommonResponse().data.workspacesInfo[CommonData.currentSignedInPosition] != null && CommonData.getCommonResponse().data.workspacesInfo[CommonData.currentSignedInPosition].enUserId != null) {
            activity.apiGetUserChannelInfo(activity.getChannelInfoRequestParams(messageJson), messageJson, activity)
        }

    }
}
