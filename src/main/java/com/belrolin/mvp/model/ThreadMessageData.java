/*
 * Holds the name, picture and id of one thread participant. Gson reads it from a Message's
 * thread_message_data list, or the constructor builds it directly.
 */
package com.belrolin.mvp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

// Avatar of a thread replier shown under the parent message.
public class ThreadMessageData implements Serializable {
    @SerializedName("full_name")
    public String fullName;
    @SerializedName("user_image")
    public String userImage;
    /**
     * A primitive long, so a missing user_id reads as 0 rather than null.
     */
    @SerializedName("user_id")
    public long userId;

    public ThreadMessageData(String fullName, String userImage, long userId) {
        this.fullName = fullName;
        this.userImage = userImage;
        this.userId = userId;
    }
}
