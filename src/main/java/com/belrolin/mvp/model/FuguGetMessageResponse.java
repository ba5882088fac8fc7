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
    }
}
