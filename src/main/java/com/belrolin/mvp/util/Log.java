/*
 * Thin wrappers over android.util.Log. String.valueOf makes a null message print as "null".
 */
package com.belrolin.mvp.util;

// App log: android.util.Log.
public class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }
}
