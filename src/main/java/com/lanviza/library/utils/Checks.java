package com.lanviza.library.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

// App checks. init(context) is called once at start; until then the build counts as not debuggable.
public class Checks {
    private static volatile boolean debuggable;

    public static void init(Context context) {
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebuggable() {
        return debuggable;
    }
}
