package com.belrolin.mvp;

// Generated-style ids of the bound variables, as the binding Impl classes use them.
public class BR {
    public static final int _all = 0;
    public static final int joinCommunityViewModel = 2;
    public static final int selectedUsersViewModel = 4;
}
