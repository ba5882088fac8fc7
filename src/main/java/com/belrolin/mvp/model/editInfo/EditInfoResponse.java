package com.belrolin.mvp.model.editInfo;

// Plain answer to a channel settings change.
public class EditInfoResponse {
    public int statusCode;
    public String message;
}
