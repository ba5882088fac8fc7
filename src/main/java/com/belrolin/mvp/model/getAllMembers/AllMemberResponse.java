/*
 * Wraps a paged member listing, used by both getAllMembers and searchUsers. user_count and
 * page_size come with each page, and allMemberResponse holds the members themselves.
 */
package com.belrolin.mvp.model.getAllMembers;

import com.google.gson.annotations.SerializedName;

import java.util.List;

// One page of the workspace's members.
public class AllMemberResponse {
    public int statusCode;
    public String message;
    public Data data;

    public static class Data {
        @SerializedName("user_count")
        public Integer userCount;
        @SerializedName("page_size")
        public Integer getAllMemberPageSize;
        @SerializedName("all_members")
        public List<AllMember> allMemberResponse;
    }
}
