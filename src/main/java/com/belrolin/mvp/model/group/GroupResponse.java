package com.belrolin.mvp.model.group;

// Plain answer to a group change (e.g. a member removed).
public class GroupResponse {
    public int statusCode;
    public String message;
}
