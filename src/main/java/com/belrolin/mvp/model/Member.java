/*
 * Holds one candidate for an @-mention. Gson fills it from the server's snake_case keys, or the
 * constructor fills it directly. Unlike GroupMember, userType is a boxed Integer, so an absent
 * user_type stays null rather than becoming 0.
 */
package com.belrolin.mvp.model;

import com.google.gson.annotations.SerializedName;

// A chat member offered for @-mentions.
public class Member {
    @SerializedName("full_name")
    public String name;
    @SerializedName("user_id")
    public Long userId;
    public String email;
    @SerializedName("user_image")
    public String userImage;
    // The secondary line shown under the name; the callers pass the email.
    public String subtitle;
    @SerializedName("user_type")
    public Integer userType;
    public String status;
    @SerializedName("leave_type")
    public String leaveType;

    public Member(String name, Long userId, String email, String userImage, String subtitle, Integer userType,
                  String status, String leaveType) {
        // A null name becomes empty, so name matching and display never see null on objects built
        // here; Gson-built instances bypass this line.
        this.name = name == null ? "" : name;
        this.userId = userId;
        this.email = email;
        this.userImage = userImage;
        this.subtitle = subtitle;
        this.userType = userType;
        this.status = status;
        this.leaveType = leaveType;
    }
}
