package com.cylalix.audio.driver.D;

import android.util.Log;

public class Logger {
    private static boolean enabled = true;

    protected static void disableLogging() {
        enabled = false;
    }

    protected static void enableLogging() {
        enabled = true;
    }

    protected static void logDebug(String tag, String message) {
        if (enabled)
            Log.d(tag, message);
    }

    protected static void logError(String tag, String message) {
        if (enabled)
            Log.e(tag, message);
    }

    protected static void logVerbose(String tag, String message) {
        if (enabled)
            Log.v(tag, message);
    }

    public static void main(String[] args) {

        System.out.print(0);
    }
}
