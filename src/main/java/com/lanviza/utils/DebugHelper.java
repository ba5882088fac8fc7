package com.lanviza.utils;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import com.lanviza.library.utils.Checks;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Debug helper: fullscreen toggling, test detection and no-op logging hooks.
 */
public class DebugHelper {


    private static final boolean VERBOSE = false;
    private static final int LOG_LEVEL = Log.DEBUG;
    private static AtomicBoolean runningInTests;

    public static void enableFullscreen(Activity a) {
        setFullscreen(a, true);
    }

    /**
     * Sets fullscreen
     * @param flag boolean
     */
    public static void setFullscreen(Activity a, boolean flag) {
        // Only a debuggable build is changed, and only when enabling; passing false never clears a
        // fullscreen flag already set.
        if (Checks.isDebuggable() && flag) {
            a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Detects Espresso on the classpath once and caches the result.
     */
    private static synchronized boolean isRunningInTests() {
        // Null means not yet checked; the synchronized method makes the class lookup run at most
        // once.
        if (runningInTests == null) {
            boolean inTests = true;
            try {
                Class.forName("android.support.test.espresso.Espresso");
                DebugHelper.log("Running in tests");
            } catch (ClassNotFoundException e) {
                inTests = false;
            }
            runningInTests = new AtomicBoolean(inTests);
        }
        return runningInTests.get();
    }



    /**
     * Joins the entries into one message and hands it to logThrowable,
     * passing the last entry as the throwable when it is one.
     *
     * @param stuff Objects to log
     */
    public static void log(Object... stuff) {
        StringBuilder b = new StringBuilder("");
        // Every entry gets a trailing newline. Entries must be non-null, and at least one is
        // required because the last is read below.
        for (Object s : stuff) {
            b.append(s.toString());
            b.append('\n');
        }

        // A trailing throwable also appears in the message through its toString.
        if (stuff[stuff.length - 1] instanceof Throwable) {
            Throwable t = (Throwable) stuff[stuff.length - 1];
            logThrowable(b.toString(), t);
        } else {
            logThrowable(b.toString(), null);
        }
    }

    public static void logWithLevel(int level, String msg, Throwable e) {
    }

    public static void logThrowable(String msg, Throwable e) {
    }

    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Marker {
    }

}
