package com.cylalix.device.utils;

import android.util.Log;

/**
 * 按级别("v","d","i","w","e")打印日志
 */
public class LogManager {

    public static void printLog(String level, String tag, String msg) {
        if ("e".equals(level)) {
            Log.e(tag, msg);
        } else if ("w".equals(level)) {
            Log.w(tag, msg);
        } else if ("i".equals(level)) {
            Log.i(tag, msg);
        } else if ("v".equals(level)) {
            Log.v(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }
}
