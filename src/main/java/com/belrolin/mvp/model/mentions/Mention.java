package com.belrolin.mvp.model.mentions;

import com.google.gson.annotations.SerializedName;

// A member tagged in the text being written.
public class Mention {
    @SerializedName("user_id")
    public Long userId;
    @SerializedName("full_name")
    public String fullName;
}
