package com.cylalix.audio.driver.core.D.util;

import java.util.LinkedList;

/**
 * 最近的解码记录（最多 20 条），出错时打印。
 */
public class Clock {
    private static final LinkedList records = new LinkedList();

    public static void record(String log) {
        synchronized (records) {
            records.add(log);
            if (records.size() > 20) {
                records.poll();
            }
        }
    }

    public static String report() {
        StringBuilder buf = new StringBuilder("stack:");
        synchronized (records) {
            while (!records.isEmpty()) {
                buf.append(records.poll()).append(' ');
            }
        }
        return buf.toString();
    }
}
