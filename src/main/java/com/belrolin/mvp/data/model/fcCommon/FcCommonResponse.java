/*
 * Gson model of the session response: the signed-in user's token and identity, the workspaces they
 * belong to, and open workspaces they could join. The data CommonData stores and returns is this
 * type. HomeFragment reads data.userInfo.accessToken for its requests and data.workspacesInfo for
 * its workspace list.
 */
package com.belrolin.mvp.data.model.fcCommon;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

// The signed-in session: the user and the workspaces they belong to.
public class FcCommonResponse {
    public int statusCode;
    public String message;
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("user_info")
        public UserInfo userInfo;
        @SerializedName("workspaces_info")
        public List<WorkspacesInfo> workspacesInfo = new ArrayList<>();
        /**
         * Named after its JSON key, so it needs no SerializedName; being boxed, it is null when
         * the key is absent.
         */
        public Integer unread_notification_count;
        // Open workspaces the user may join, sent with their members_count.
        @SerializedName("open_workspaces")
        public List<WorkspacesInfo> openWorkspaces = new ArrayList<>();

        public List<WorkspacesInfo> getWorkspacesInfo() {
            return workspacesInfo;
        }

        public void setWorkspacesInfo(List<WorkspacesInfo> workspacesInfo) {
            this.workspacesInfo = workspacesInfo;
        }
    }

    public static class UserInfo {
        @SerializedName("access_token")
        public String accessToken;
        @SerializedName("user_id")
        public Long userId;
        @SerializedName("full_name")
        public String fullName;
        public String email;
        @SerializedName("user_channel")
        public String userChannel;
        @SerializedName("push_token")
        public String pushToken;
    }
}
