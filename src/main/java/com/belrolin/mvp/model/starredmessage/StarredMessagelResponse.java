package com.belrolin.mvp.model.starredmessage;

import com.google.gson.annotations.SerializedName;

import java.util.List;

// The muids the user starred in a channel.
public class StarredMessagelResponse {
    public int statusCode;
    public String message;
    public Data data;

    public static class Data {
        @SerializedName("starred_muids")
        public List<String> starredMuids;
    }
}
