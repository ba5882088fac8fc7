package com.belrolin.mvp.model.mentions;

import com.google.gson.annotations.SerializedName;

// A message in which the user was mentioned.
public class Mention {
    @SerializedName("channel_id")
    public Long channelId;
    public String muid;
    @SerializedName("full_name")
    public String fullName;
    public String message;
    @SerializedName("date_time")
    public String dateTime;
}
