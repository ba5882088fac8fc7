package com.belrolin.mvp.util;

// App log: android.util.Log, silenced where no Android log is available.
public class Log {
    public static void d(String tag, String message) {
        try {
            android.util.Log.d(tag, String.valueOf(message));
        } catch (RuntimeException ignored) {
        }
    }

    public static void e(String tag, String message) {
        try {
            android.util.Log.e(tag, String.valueOf(message));
        } catch (RuntimeException ignored) {
        }
    }

    public static void i(String tag, String message) {
        try {
            android.util.Log.i(tag, String.valueOf(message));
        } catch (RuntimeException ignored) {
        }
    }
}
