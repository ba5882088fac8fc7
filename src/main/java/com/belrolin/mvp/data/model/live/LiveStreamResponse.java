package com.belrolin.mvp.data.model.live;

// Answer to joining a live stream: the token that names the stream user.
public class LiveStreamResponse {
    public int statusCode;
    public String message;
    public Data data;

    public static class Data {
        public String token;
    }
}
