package com.belrolin.mvp.data.model.live;

import com.google.gson.annotations.SerializedName;

// A live stream participant: the stream to play or publish and the role ("PUBLISH" or "PLAY").
public class LiveStreamUser {
    @SerializedName("stream_id")
    public String streamId;
    @SerializedName("stream_token")
    public String streamToken;
    public String role;
    @SerializedName("full_name")
    public String fullName;
    @SerializedName("user_thumbnail_image")
    public String userThumbnailImage;
}
