/*
 * Thin wrappers over android.util.Log that drop every message while Constants.loggingEnabled is
 * false.
 */
package com.cylalix.audio.driver.core.VI.util;

import android.util.Log;

public class Logger {

    public static void debug(String tag, String msg) {
        if (Constants.loggingEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (Constants.loggingEnabled) {
            Log.e(tag, msg);
        }
    }
}
