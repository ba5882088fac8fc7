package com.belrolin.mvp.data.model.fcCommon;

import com.google.gson.annotations.SerializedName;

// Whether the user may punch in / out through the attendance bot.
public class UserAttendanceConfig {
    @SerializedName("punch_in_permission")
    public String punchInPermission;
    @SerializedName("punch_out_permission")
    public String punchOutPermission;

    public UserAttendanceConfig(String punchInPermission, String punchOutPermission) {
        this.punchInPermission = punchInPermission;
        this.punchOutPermission = punchOutPermission;
    }
}
