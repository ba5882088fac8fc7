package com.belrolin.mvp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

// One page of a channel's messages.
public class FuguGetMessageResponse {
    public int statusCode;
    public String message;
    public Data data;

    public static class Data {
        @SerializedName("page_size")
        public Integer pageSize;
        public ArrayList<Message> messages;
        // The user's role in the channel, whether only admins may send, and the user's notification level.
        @SerializedName("user_channel_role")
        public String userChannelRole;
        @SerializedName("only_admin_can_message")
        public boolean onlyAdminCanMessage;
        public String notification;
    }
}
