/*
 * Gson model for the group information reply, which getGroupInfo returns. Data holds the channel's
 * label and chat type plus one page of members, each with role, status and leave type.
 */
package com.belrolin.mvp.model.media;

import com.google.gson.annotations.SerializedName;

import java.util.List;

// A channel's information and one page of its members.
public class MediaResponse {
    public int statusCode;
    public String message;
    public Data data;

    public static class Data {
        @SerializedName("user_count")
        public Integer userCount;
        /**
         * The same page_size key that AllMemberResponse reads, named here for the member page.
         */
        @SerializedName("page_size")
        public Integer userPageSize;
        @SerializedName("chat_members")
        public List<ChatMember> chatMembers;
        @SerializedName("channel_info")
        public ChannelInfo channelInfo;
    }

    public static class ChannelInfo {
        public String label;
        /**
         * A primitive, so an absent chat_type reads as 0.
         */
        @SerializedName("chat_type")
        public int chatType;
    }

    /**
     * Has the fields of AllMember plus userType and role.
     */
    public static class ChatMember {
        @SerializedName("user_id")
        public Long userId;
        @SerializedName("full_name")
        public String fullName;
        public String email;
        @SerializedName("user_image")
        public String userImage;
        @SerializedName("user_type")
        public Integer userType;
        public String role;
        public String status;
        @SerializedName("leave_type")
        public String leaveType;
    }
}
