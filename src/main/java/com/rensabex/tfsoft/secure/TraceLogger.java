package com.rensabex.tfsoft.secure;

import android.util.Log;

final class TraceLogger {
    private TraceLogger() {
    }

    static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
