/*
 * Keeps the 20 most recent messages in a queue shared by all callers and locked on every access.
 * Dumping them empties the queue.
 */
package com.cylalix.audio.driver.core.VI.util;

import java.util.LinkedList;
import java.util.Queue;

public class RecentLog {
    private static Queue messages = new LinkedList();

    public static String dumpStack() {
        StringBuffer sb = new StringBuffer();
        synchronized (messages) {
            // Drains the queue as it builds the string, so a second call straight after returns
            // only the prefix.
            while (!messages.isEmpty()) {
                sb.append(messages.poll());
                sb.append(" ");
            }
        }

        return "stack:" + sb.toString();
    }

    public static void addMessage(String msg) {
        synchronized (messages) {
            messages.add(msg);
            // Adding a 21st message drops the oldest one.
            if (messages.size() > 20) {
                messages.poll();
            }
        }
    }
}
