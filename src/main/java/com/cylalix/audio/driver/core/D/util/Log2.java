package com.cylalix.audio.driver.core.D.util;

import android.util.Log;

public class Log2 {

    public static void debug(String tag, String msg) {
        if (Config.debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
