package com.cylalix.audio.driver.core.D.util;

import android.os.SystemClock;

/**
 * 各阶段的计时点：编码、发送、接收、同步查找、峰查找、数据搬移与一次收发的解码。
 * enabled 时记下时间，调试时可读 marks 得到耗时。
 */
public class DecodeHooks {
    public static boolean enabled = false;
    public static final long[] marks = new long[16];

    private static void mark(int i) {
        if (enabled) {
            marks[i] = SystemClock.elapsedRealtime();
        }
    }

    public static void beginEncode() { mark(0); }
    public static void endEncode() { mark(1); }
    public static void prepareSend() { mark(2); }
    public static void beginSend() { mark(3); }
    public static void endSend() { mark(4); }
    public static void resetSend() { mark(5); }
    public static void beginReceive() { mark(6); }
    public static void endReceive() { mark(7); }
    public static void beginDetect() { mark(8); }
    public static void endDetect() { mark(9); }
    public static void begin() { mark(10); }
    public static void end() { mark(11); }
    public static void beginShift() { mark(12); }
    public static void endShift() { mark(13); }
    public static void resetTimeout() { mark(14); }
    public static void resetDecode() { mark(15); }
}
