package com.belrolin.mvp.model;

import com.google.gson.annotations.SerializedName;

// A member picked in a members list.
public class GetAllMembers {
    @SerializedName("user_id")
    public Long userId;
    @SerializedName("full_name")
    public String fullName;
    public String email;
    @SerializedName("user_image")
    public String userImage;
}
