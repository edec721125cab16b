/*
 * Keeps recent log strings in a bounded queue guarded by its own lock, and dump empties the queue
 * in one pass.
 */
package com.cylalix.audio.driver.core.III.util;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 日志队列,保存最近20条操作日志
 * 调用dump时取出全部日志记录
 */
public class LogBuffer {
	private static Queue logQueue = new LinkedList();

	public static String dump() {
		StringBuffer sb = new StringBuffer();
		synchronized (logQueue) {
			while (!logQueue.isEmpty()) {
				String string = (String) logQueue.poll();
				// Entries come out oldest first, each followed by a space. After appending a and
				// b, dump gives "stack:a b ", and a second dump on the empty queue gives "stack:".
				sb.append(string);
				sb.append(" ");
			}
		}
		return "stack:" + sb.toString();
	}

	public static void append(String log) {
		synchronized (logQueue) {
			logQueue.add(log);
			if (logQueue.size() > 20) {// 仅保存20条
				logQueue.poll();
			}
		}
	}
}
