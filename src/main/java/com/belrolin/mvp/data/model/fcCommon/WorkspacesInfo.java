/*
 * Gson model of one workspace entry: its ids, the secret key that scopes requests and stored
 * conversations, the user's identity and role there, feature flags, rules in Config and the
 * attendance permissions. HomeFragment picks an entry by the stored signed-in position, then uses
 * fuguSecretKey, enUserId and userId from it.
 */
package com.belrolin.mvp.data.model.fcCommon;

import com.google.gson.annotations.SerializedName;

// A workspace the user belongs to, with the user's identity and role in it.
public class WorkspacesInfo {
    @SerializedName("workspace_id")
    public String workspaceId;
    @SerializedName("workspace_name")
    public String workspaceName;
    @SerializedName("business_id")
    public Integer businessId;
    /**
     * Scopes requests, and ChatDatabase also uses it to name the stored conversation map of this
     * workspace.
     */
    @SerializedName("fugu_secret_key")
    public String fuguSecretKey;
    @SerializedName("user_id")
    public Long userId;
    @SerializedName("en_user_id")
    public String enUserId;
    @SerializedName("full_name")
    public String fullName;
    @SerializedName("user_image")
    public String userImage;
    public String role;
    /**
     * An int flag rather than a boolean, so it defaults to 0 when the key is absent.
     */
    @SerializedName("is_conferencing_enabled")
    public int isConferencingEnabled;
    // True once the workspace's trial period is over.
    @SerializedName("trial_expired")
    public boolean trialExpired;
    public Config config;
    /**
     * A primitive, so an absent key reads as 0.
     */
    @SerializedName("members_count")
    public int membersCount;
    @SerializedName("user_attendance_config")
    public UserAttendanceConfig userAttendanceConfig;

    public void setUserAttendanceConfig(UserAttendanceConfig userAttendanceConfig) {
        this.userAttendanceConfig = userAttendanceConfig;
    }

    // Workspace rules; role lists are JSON-array strings such as ["ADMIN","OWNER"]
    public static class Config {
        @SerializedName("delete_message")
        public int deleteMessage;
        @SerializedName("delete_message_duration")
        public int deleteMessageDuration;
        @SerializedName("delete_message_role")
        public String deleteMessageRole;
        @SerializedName("live_stream_permission_roles")
        public String liveStreamPermissionRoles;
        @SerializedName("create_meet_permission")
        public String createMeetPermission;
    }
}
