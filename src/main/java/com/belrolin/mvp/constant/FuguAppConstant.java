package com.belrolin.mvp.constant;

// Shared constants: message row types, message types, network states, transfer states.
public interface FuguAppConstant {
    // Row (view) types of the chat and thread lists
    int TEXT_MESSAGE_SELF = 0;
    int TEXT_MESSAGE_OTHER = 1;
    int IMAGE_MESSAGE_SELF = 2;
    int IMAGE_MESSAGE_OTHER = 3;
    int FILE_MESSAGE_SELF = 4;
    int FILE_MESSAGE_OTHER = 5;
    int HEADER_ITEM = 6;
    int PUBLIC_NOTE = 7;
    int UNREAD_ITEM = 8;
    int MESSAGE_DELETED_SELF = 9;
    int MESSAGE_DELETED_OTHER = 10;
    int VIDEO_MESSAGE_SELF = 11;
    int VIDEO_MESSAGE_OTHER = 12;
    int TEXT_MESSAGE_THREAD = 16;
    int IMAGE_MESSAGE_THREAD = 17;
    int VIDEO_MESSAGE_THREAD = 18;
    int FILE_MESSAGE_THREAD = 19;

    // Message types sent by the server
    int TEXT_MESSAGE = 1;
    int PUBLIC_NOTE_MESSAGE = 5;
    int IMAGE_MESSAGE = 10;
    int FILE_MESSAGE = 11;
    int VIDEO_MESSAGE = 12;

    // Network states broadcast with the "status" extra
    int NOT_CONNECTED = 0;
    int CONNECTED_TO_INTERNET = 1;
    int CONNECTED_TO_INTERNET_VIA_WIFI = 2;

    // Tabs of the home search screen
    int CONVERSATIONS_FRAGMENT = 0;
    int MEMBERS_FRAGMENT = 1;

    // Upload and download share one numbering: 0 failed / not done, 1 running, 2 paused, 3 done
    enum UploadStatus {
        UPLOAD_FAILED(0), UPLOAD_IN_PROGRESS(1), UPLOAD_COMPLETED(3);
        public final int uploadStatus;

        UploadStatus(int uploadStatus) {
            this.uploadStatus = uploadStatus;
        }
    }

    enum DownloadStatus {
        DOWNLOAD_FAILED(0), DOWNLOAD_IN_PROGRESS(1), DOWNLOAD_PAUSED(2), DOWNLOAD_COMPLETED(3);
        public final int downloadStatus;

        DownloadStatus(int downloadStatus) {
            this.downloadStatus = downloadStatus;
        }
    }

    // The messageStatus values of a message.
    interface SendingStatus {
        int SENT = 1;
        int READ = 3;
        int FILE_FAILED = 6;
        int LOCAL_IMAGE_CHAT = 115;
        int LOCAL_IMAGE_THREAD = 115;
    }

    // Notification level of a channel, stored by name
    enum NOTIFICATION_LEVEL {
        ALL_MESSAGES, ALL_MENTIONS, DIRECT_MENTIONS
    }
}
