package com.belrolin.mvp.model;

// A downloaded chat image for the gallery; its transition name is the message's muid.
public class ImageItem {
    public String imagePath;
    public String muid;
    public String messageId;
    public String sentAtUtc;
    public Message message;

    public ImageItem(String imagePath, String muid, String messageId, String sentAtUtc, Message message) {
        this.imagePath = imagePath;
        this.muid = muid;
        this.messageId = messageId;
        this.sentAtUtc = sentAtUtc;
        this.message = message;
    }

    public String getTransitionName() {
        return muid;
    }
}
