package cn.jiguang.log;

import android.util.Log;

public final class Logger {
    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
