/*
 * Filled through its constructor, which sets every field except muid; muid stays null until it is
 * assigned directly.
 */
package com.belrolin.mvp.model;

import com.belrolin.mvp.data.model.creategroup.MembersInfo;

import java.util.ArrayList;

// A row of the home search screen: a conversation or a user.
public class FuguSearchResult {
    public String label;
    public Long channelId;
    public String thumbnailUrl;
    /**
     * MembersSearchFragment shows message as a result's second line, or email when message is
     * null.
     */
    public String message;
    public boolean isConversation;
    public boolean isJoined;
    public int chatType;
    /**
     * Results with isUser set are the ones MembersSearchFragment drops while sharing.
     */
    public boolean isUser;
    public ArrayList<MembersInfo> membersInfo;
    public String email;
    // The found message, for a message hit.
    public String muid;

    public FuguSearchResult(String label, Long channelId, String thumbnailUrl, String message, boolean isConversation,
                            boolean isJoined, int chatType, boolean isUser, ArrayList<MembersInfo> membersInfo, String email) {
        this.label = label;
        this.channelId = channelId;
        this.thumbnailUrl = thumbnailUrl;
        this.message = message;
        this.isConversation = isConversation;
        this.isJoined = isJoined;
        this.chatType = chatType;
        this.isUser = isUser;
        this.membersInfo = membersInfo;
        this.email = email;
    }
}
