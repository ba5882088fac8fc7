/*
 * Gson target for one conversation-list response. statusCode and message use their Java names as
 * keys, and the conversations sit under data.conversation_list.
 */
package com.belrolin.mvp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

// One page of the conversation list.
public class FuguGetConversationsResponse {
    public int statusCode;
    public String message;
    public Data data;

    public static class Data {
        @SerializedName("page_size")
        public Integer pageSize;
        @SerializedName("conversation_list")
        public ArrayList<FuguConversation> conversationList;
    }
}
