package com.belrolin.mvp.model;

// A local file picked for upload; fileSize holds a label such as "12 KB".
public class FuguFileDetails {
    public String fileName;
    public String filePath;
    public String fileSize;
}
