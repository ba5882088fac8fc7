package com.belrolin.mvp.utils;

// Log for the app's services; same as util.Log.
public class FuguLog {
    public static void d(String tag, String message) {
        com.belrolin.mvp.util.Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        com.belrolin.mvp.util.Log.e(tag, message);
    }
}
