/*
 * Keeps the 20 most recent lines in a shared queue, dropping the oldest once a 21st arrives; dump
 * drains them into one space-separated string.
 */
package com.cylalix.audio.driver.core.IV.common;

import java.util.LinkedList;
import java.util.Queue;

public class RecentLog {
    private static Queue entries = new LinkedList<>();

    /**
     * Draining means a second dump with no new lines returns only the "stack:" prefix.
     */
    public static String dump() {
        StringBuffer sb = new StringBuffer();
        synchronized (entries) {
            while (!entries.isEmpty()) {
                sb.append((String) entries.poll());
                sb.append(" ");
            }
        }
        return "stack:" + sb.toString();
    }

    public static void add(String line) {
        synchronized (entries) {
            entries.add(line);
            if (entries.size() > 20) {
                entries.poll();
            }
        }
    }
}
