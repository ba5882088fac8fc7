package com.belrolin.mvp.data.model.creategroup;

import com.google.gson.annotations.SerializedName;

// A member shown with a conversation (avatar and name).
public class MembersInfo {
    @SerializedName("user_id")
    public Long userId;
    @SerializedName("full_name")
    public String fullName;
    @SerializedName("user_image")
    public String userImage;
}
