package com.belrolin.mvp.retrofit;

// Plain server answer: status code and message.
public class CommonResponse {
    public int statusCode;
    public String message;
}
