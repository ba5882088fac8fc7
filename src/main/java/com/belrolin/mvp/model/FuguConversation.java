/*
 * Holds one conversation as Gson reads it from the server or from storage. @SerializedName maps
 * snake_case keys onto camelCase fields, while unannotated fields such as label, message, muid,
 * message_type and isOpenChat use their Java names as keys. Gson fills objects through the
 * no-argument constructor, which keeps defaults such as messageState 1. The long constructor is
 * for building an entry in code and leaves userName, businessName, enUserId, isPinned and
 * isOpenChat at their defaults.
 */
package com.belrolin.mvp.model;

import com.belrolin.mvp.data.model.creategroup.MembersInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

// A conversation (channel) of the home list, with its last message.
public class FuguConversation {
    /**
     * Boxed, so an absent channel_id reads as null rather than 0.
     */
    @SerializedName("channel_id")
    public Long channelId;
    @SerializedName("user_id")
    public Long userId;
    @SerializedName("en_user_id")
    public String enUserId;
    @SerializedName("user_name")
    public String userName;
    @SerializedName("business_name")
    public String businessName;
    public String label;
    @SerializedName("custom_label")
    public String customLabel;
    @SerializedName("channel_image")
    public String thumbnailUrl;
    public String message;
    @SerializedName("date_time")
    public String dateTime;
    public String muid;
    public int message_type;
    public int chat_type;
    public Long last_sent_by_id;
    public String last_sent_by_full_name;
    @SerializedName("message_state")
    public int messageState = 1;
    /**
     * Integer, so an absent status stays null, whereas an absent int field such as unreadCount
     * becomes 0.
     */
    public Integer last_message_status;
    @SerializedName("unread_count")
    public int unreadCount;
    // "MUTED" or "UNMUTED"
    public String notification;
    @SerializedName("members_info")
    public ArrayList<MembersInfo> membersInfo;
    @SerializedName("call_type")
    public String callType;
    @SerializedName("other_user_type")
    public Integer otherUserType;
    @SerializedName("is_pinned")
    public boolean isPinned;
    public boolean isOpenChat;

    public FuguConversation() {
    }

    public FuguConversation(Long channelId, Long userId, String last_sent_by_full_name, String dateTime, String message,
                            String label, String thumbnailUrl, int message_type, int chat_type, Long last_sent_by_id,
                            int messageState, int unreadCount, String muid, String notification,
                            ArrayList<MembersInfo> membersInfo, String customLabel, Integer last_message_status,
                            String callType, Integer otherUserType) {
        this.channelId = channelId;
        this.userId = userId;
        this.last_sent_by_full_name = last_sent_by_full_name;
        this.dateTime = dateTime;
        this.message = message;
        this.label = label;
        this.thumbnailUrl = thumbnailUrl;
        this.message_type = message_type;
        this.chat_type = chat_type;
        this.last_sent_by_id = last_sent_by_id;
        this.messageState = messageState;
        this.unreadCount = unreadCount;
        this.muid = muid;
        this.notification = notification;
        this.membersInfo = membersInfo;
        this.customLabel = customLabel;
        this.last_message_status = last_message_status;
        this.callType = callType;
        this.otherUserType = otherUserType;
    }

    /**
     * The getter's name differs from the field's; it returns notification.
     */
    public String getNotifications() {
        return notification;
    }

    public void setMessageState(int messageState) {
        this.messageState = messageState;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
