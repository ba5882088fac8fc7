/*
 * Gson model of the response that lists the user's joined group channels and one-to-one channels,
 * each reduced to a channel id and a label; JSON keys map to fields through SerializedName.
 */
package com.belrolin.mvp.data.model.allgroups;

import com.google.gson.annotations.SerializedName;

import java.util.List;

// The user's groups and one-to-one channels, for search suggestions.
public class AllGroupsResponse {
    public int statusCode;
    public String message;
    public Data data;

    public static class Data {
        @SerializedName("joined_channels")
        public List<Channel> joinedChannels;
        @SerializedName("o2o_channels")
        public List<Channel> o2oChannels;
    }

    public static class Channel {
        @SerializedName("channel_id")
        public Long channelId;
        public String label;
    }
}
