/*
 * Gson model for one entry of the all_members list. The user_id key lands in fuguUserId, and
 * status and leave_type come through as raw strings.
 */
package com.belrolin.mvp.model.getAllMembers;

import com.google.gson.annotations.SerializedName;

// A workspace member.
public class AllMember {
    @SerializedName("user_id")
    public Long fuguUserId;
    @SerializedName("full_name")
    public String fullName;
    public String email;
    @SerializedName("user_image")
    public String userImage;
    public String status;
    @SerializedName("leave_type")
    public String leaveType;
}
