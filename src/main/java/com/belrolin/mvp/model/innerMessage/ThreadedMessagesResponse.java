/*
 * Gson reads a thread response into Data. It holds the current user's channel context (following
 * status, channel role, whether only admins may post), the parent message and the list of replies.
 * Parent and replies share the ThreadMessage shape, so which id pair is filled tells them apart.
 * Most numeric fields are boxed, so absent keys stay null instead of turning into 0.
 */
package com.belrolin.mvp.model.innerMessage;

import com.belrolin.mvp.model.UserReaction;
import com.google.gson.annotations.SerializedName;

import java.util.List;

// A message thread: the parent message and its replies.
public class ThreadedMessagesResponse {
    public int statusCode;
    public String message;
    public Data data;

    public static class Data {
        /**
         * The field name matches the JSON key directly, so it needs no annotation.
         */
        public Integer other_user_type;
        public String label;
        @SerializedName("user_following_status")
        public Integer userFollowingStatus;
        @SerializedName("user_channel_role")
        public String userChannelRole;
        /**
         * A boxed Boolean: when the key is absent it is null, which is distinct from false.
         */
        @SerializedName("only_admin_can_message")
        public Boolean isOnlyAdminsCanMessage;
        /**
         * The thread's parent, mapped from the key "message"; the replies come under
         * thread_message.
         */
        public ThreadMessage message;
        @SerializedName("thread_message")
        public List<ThreadMessage> threadMessage;
    }

    // The parent (id, muid) or a reply (threadMessageId, threadMuid)
    public static class ThreadMessage {
        /**
         * Boxed, so a reply that carries only thread_message_id leaves this null.
         */
        public Long id;
        public String muid;
        @SerializedName("thread_message_id")
        public Long threadMessageId;
        @SerializedName("thread_muid")
        public String threadMuid;
        @SerializedName("user_id")
        public Long userId;
        @SerializedName("full_name")
        public String fullName;
        public String email;
        @SerializedName("user_image")
        public String userImage;
        @SerializedName("user_type")
        public Integer userType;
        public String message;
        @SerializedName("date_time")
        public String dateTime;
        @SerializedName("message_type")
        public Integer messageType;
        @SerializedName("message_state")
        public Integer messageState;
        public String url;
        @SerializedName("image_url")
        public String imageUrl;
        @SerializedName("thumbnail_url")
        public String thumbnailUrl;
        @SerializedName("file_name")
        public String fileName;
        @SerializedName("file_size")
        public String fileSize;
        @SerializedName("image_width")
        public Integer imageWidth;
        @SerializedName("image_height")
        public Integer imageHeight;
        /**
         * Unlike the boxed fields around it, a missing is_starred reads as 0.
         */
        @SerializedName("is_starred")
        public int isStarred;
        @SerializedName("user_reaction")
        public UserReaction userReaction;
    }
}
