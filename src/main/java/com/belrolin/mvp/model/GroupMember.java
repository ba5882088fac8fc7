/*
 * Gson model for one row of the group information member list: the annotated fields take the
 * server's snake_case keys, while the constructor builds rows directly, including the separator
 * row the class comment describes.
 */
package com.belrolin.mvp.model;

import com.google.gson.annotations.SerializedName;

// A member row of the group information screen; userId -1 marks the separator row.
public class GroupMember {
    @SerializedName("full_name")
    public String name;
    @SerializedName("user_id")
    public Long userId;
    public String email;
    @SerializedName("user_image")
    public String userImage;
    public String role;
    public String status;
    @SerializedName("user_type")
    public int userType;

    public GroupMember(String name, Long userId, String email, String userImage, String role, String status, int userType) {
        // A null name is stored as empty, so rows built here never hold a null name; Gson may skip
        // this constructor and keep whatever the JSON held.
        this.name = name == null ? "" : name;
        this.userId = userId;
        this.email = email;
        this.userImage = userImage;
        this.role = role;
        this.status = status;
        this.userType = userType;
    }
}
