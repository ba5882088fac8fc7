package com.belrolin.mvp.data.network;

// A failed REST call: status and message.
public class ApiError {
    public int statusCode;
    public String message;

    public ApiError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }
}
