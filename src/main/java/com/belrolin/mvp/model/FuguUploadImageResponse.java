package com.belrolin.mvp.model;

import com.google.gson.annotations.SerializedName;

// Result of a file upload: where the server stored the file.
public class FuguUploadImageResponse {
    public int statusCode;
    public String message;
    public Data data;

    public static class Data {
        public String muid;
        public String url;
        @SerializedName("thumbnail_url")
        public String thumbnailUrl;
        public String image_url_100x100;
        @SerializedName("image_size")
        public Long imageSize;
    }
}
