/*
 * Thin wrappers over android.util.Log that print only while Config.debug is true.
 */
package com.cylalix.audio.driver.core.IV.common;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String msg) {
        if (Config.debug) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (Config.debug) {
            Log.e(tag, msg);
        }
    }
}
