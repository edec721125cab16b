/*
 * Keeps the newest 20 messages in a queue that locks on itself. dumpHistory drains the queue, so a
 * second call in a row returns just "stack:"; each message is followed by one space.
 */
package com.cylalix.audio.driver.core.util3;

import java.util.LinkedList;
import java.util.Queue;

public class LogHistory {

	private static Queue messages = new LinkedList();

	public static String dumpHistory() {
		StringBuffer stringBuffer = new StringBuffer();
		synchronized (messages) {
			while (!messages.isEmpty()) {
				String msg = (String) messages.poll();
				stringBuffer.append(msg);
				stringBuffer.append(" ");
			}
		}
		return "stack:" + stringBuffer.toString();

	}

	public static void addMessage(String msg) {
		synchronized (messages) {
			messages.add(msg);
			if (messages.size() > 20) {
				messages.poll();
			}
		}
	}
}
