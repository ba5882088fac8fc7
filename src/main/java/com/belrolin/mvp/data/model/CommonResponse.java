package com.belrolin.mvp.data.model;

// Plain server answer: status code and message.
public class CommonResponse {
    public int statusCode;
    public String message;
}
