package com.belrolin.mvp.retrofit;

import org.json.JSONObject;

// A failed REST call: HTTP/server status, message and the parsed error body (may be null).
public class APIError {
    public int statusCode;
    public String message;
    public JSONObject jsonObject;

    public APIError(int statusCode, String message, JSONObject jsonObject) {
        this.statusCode = statusCode;
        this.message = message;
        this.jsonObject = jsonObject;
    }
}
