/*
 * Carries one chat message in two forms: the annotated fields mirror the server JSON, and the
 * block below them holds row type, list position, transfer progress and file paths that only the
 * app fills. Because it is Serializable, a whole message can be put into an Intent or Bundle. That
 * works because its nested PollDetail, UserReaction and ThreadMessageData are Serializable too.
 * clone gives a shallow copy whose scalar fields can change independently of the original.
 */
package com.belrolin.mvp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

// One chat or thread row: a server message plus local list/transfer state. uuid is the muid.
public class Message implements Serializable, Cloneable {
    /**
     * Gson accepts either "id" or "message_id" for this field; if neither key is present it stays
     * 0.
     */
    @SerializedName(value = "id", alternate = {"message_id"})
    public long id;
    @SerializedName("user_id")
    public Long userId;
    @SerializedName("full_name")
    public String fromName;
    public String email;
    @SerializedName("user_image")
    public String userImage;
    public String message;
    @SerializedName("date_time")
    public String sentAtUtc;
    @SerializedName("message_type")
    public int messageType;
    public String muid;
    @SerializedName("thread_muid")
    public String threadMuid;
    /**
     * Gson builds Message through its no-argument constructor, so this initializer runs. A reply
     * that lacks message_state therefore keeps 1 instead of 0.
     */
    @SerializedName("message_state")
    public int messageState = 1;
    /**
     * Boxed, so a missing message_status stays null; the full constructor always sets it from an
     * int.
     */
    @SerializedName("message_status")
    public Integer messageStatus;
    @SerializedName("user_type")
    public int userType;
    @SerializedName("chat_type")
    public int chatType;
    public String url;
    public String image_url;
    @SerializedName("thumbnail_url")
    public String thumbnailUrl;
    public String image_url_100x100;
    @SerializedName("file_name")
    public String fileName;
    @SerializedName("file_size")
    public String fileSize;
    @SerializedName("image_width")
    public Integer imageWidth;
    @SerializedName("image_height")
    public Integer imageHeight;
    @SerializedName("thread_message")
    public boolean threadMessage;
    @SerializedName("thread_message_count")
    public int threadMessageCount;
    /**
     * With no annotation, Gson matches this field to the literal key thread_message_data.
     */
    public ArrayList<ThreadMessageData> thread_message_data;
    @SerializedName("user_reaction")
    public UserReaction userReaction;
    @SerializedName("poll_detail")
    public PollDetail pollDetail;
    @SerializedName("is_starred")
    public int isStarred;

    // Local state
    public int rowType;
    /**
     * Boxed, so null means no position has been set yet; the full constructor always stores one.
     */
    public Integer messageIndex;
    public int count;
    public int downloadStatus;
    public int uploadStatus;
    public int currentprogress;
    public int downloadId;
    public String filePath;
    public String sentFilePath;
    public String unsentFilePath;
    public String fileExtension;
    public String alteredMessage;
    public String formattedMessage;
    public String sharableImage_url;
    public String sharableThumbnailUrl;
    public String sharableImage_url_100x100;
    // The members tagged in the text when it was written; a queued message is sent with them.
    public ArrayList<Long> taggedUsers;
    // True for a reply inside a thread, which is sent with the thread event.
    public boolean isThreadMessage;
    public boolean threadMessageClick;
    public boolean animate;

    /**
     * Gson uses this constructor, which lets field initializers such as messageState apply to
     * parsed messages.
     */
    public Message() {
    }

    /**
     * Builds a row created on the device. Every field not listed, for example messageState,
     * url-derived sharable fields and taggedUsers, keeps its default.
     */
    public Message(long id, String fromName, Long userId, String message, String sentAtUtc, int rowType,
                   int messageStatus, int messageIndex, String image_url, String thumbnailUrl, int messageType,
                   boolean isThreadMessage, String muid, int downloadStatus, String email, String url) {
        this.id = id;
        this.fromName = fromName;
        this.userId = userId;
        this.message = message;
        this.sentAtUtc = sentAtUtc;
        this.rowType = rowType;
        this.messageStatus = messageStatus;
        this.messageIndex = messageIndex;
        this.image_url = image_url;
        this.thumbnailUrl = thumbnailUrl;
        this.messageType = messageType;
        this.isThreadMessage = isThreadMessage;
        this.muid = muid;
        this.downloadStatus = downloadStatus;
        this.email = email;
        this.url = url;
    }

    public String getMuid() {
        return muid;
    }

    /**
     * Returns the same value as getMuid, since the uuid is the muid.
     */
    public String getUuid() {
        return muid;
    }

    public Integer getMessageIndex() {
        return messageIndex;
    }

    public void setMessageIndex(Integer messageIndex) {
        this.messageIndex = messageIndex;
    }

    public int getRowType() {
        return rowType;
    }

    public boolean getThreadMessage() {
        return threadMessage;
    }

    public void setThreadMessage(boolean threadMessage) {
        this.threadMessage = threadMessage;
    }

    public int getThreadMessageCount() {
        return threadMessageCount;
    }

    public void setThreadMessageCount(int threadMessageCount) {
        this.threadMessageCount = threadMessageCount;
    }

    public ArrayList<ThreadMessageData> getThread_message_data() {
        return thread_message_data;
    }

    public void setThread_message_data(ArrayList<ThreadMessageData> thread_message_data) {
        this.thread_message_data = thread_message_data;
    }

    public void setIsStarred(int isStarred) {
        this.isStarred = isStarred;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    /**
     * Shallow copy: thread_message_data, userReaction, pollDetail and taggedUsers stay shared with
     * the original, so a change to their contents shows in both objects.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable, so it is raised as an
            // AssertionError rather than a checked exception.
            throw new AssertionError(e);
        }
    }
}
