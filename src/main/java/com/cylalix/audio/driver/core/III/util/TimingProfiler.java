/*
 * Collects SystemClock.elapsedRealtime milliseconds in static fields to time communication
 * exchanges, and prints reports to standard output. The expected order is markTotalStart once,
 * then for each exchange markSingleStart, the encode, send and decode pairs, any number of find,
 * analyse, read and receive start/end pairs, and finally markSingleEnd. markSingleEnd counts the
 * exchange, prints both reports and zeroes the per-exchange sums.
 */
package com.cylalix.audio.driver.core.III.util;

import android.os.SystemClock;

public class TimingProfiler {
	/**
	 * Every mark and print method checks this first, so while it is false nothing is recorded or
	 * printed.
	 */
	public static boolean enabled = false;

	public static long decodeStart;
	public static long sendStart;
	public static long singleStart;
	/**
	 * 通信次数
	 */
	public static int count;
	/**
	 * 共识别采样点数
	 */
	public static int sampleCount;
	public static long receiveStart;
	public static long sendEnd;
	public static long singleEnd;
	public static long receiveEnd;
	public static long readStart;
	public static long findEnd;
	public static long findStart;
	public static long analyseStart;
	public static long analyseEnd;
	public static long decodeEnd;
	public static long encodeEnd;
	public static long readEnd;
	public static long encodeStart;
	private static String lineSeparator = "\r\n";
	public static long totalStart;
	public static long totalEnd;
	/**
	 * analyse累计耗时
	 */
	private static long analyseTotal;
	/**
	 * 查找累计耗时
	 */
	public static long findTotal;
	/**
	 * 读取累计耗时
	 */
	private static long readTotal;
	/**
	 * 接收数据耗时
	 */
	private static long receiveTotal;

	/**
	 * 平均耗时
	 */
	public static void printAverage() {
		if (!enabled) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("总共耗时:" + (totalEnd - totalStart));
		sb.append(lineSeparator);
		// Integer division by count. With totalStart 1000 and totalEnd 9000 after 4 exchanges, the
		// report prints 8000 and 2000. A count of 0 throws ArithmeticException, which
		// markSingleEnd avoids by counting first.
		sb.append("平均耗时:" + ((totalEnd - totalStart) / count));
		sb.append(lineSeparator);
		System.out.println(sb.toString());
	}

	/**
	 * 单次通讯次数的耗时
	 */
	public static void printSingle() {
		if (!enabled) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		// The single, encode, send and decode lines each show one end-minus-start difference. The
		// receive, find, analyse and read lines show sums that may cover several intervals.
		sb.append("单次耗时:" + (singleEnd - singleStart));
		sb.append(lineSeparator);
		sb.append("编码耗时:" + (encodeEnd - encodeStart));
		sb.append(lineSeparator);
		sb.append("发送耗时:" + (sendEnd - sendStart));
		sb.append(lineSeparator);
		sb.append("接收耗时:" + receiveTotal);
		sb.append(lineSeparator);
		sb.append("解码耗时:" + (decodeEnd - decodeStart));
		sb.append(lineSeparator);
		sb.append("find耗时:" + findTotal);
		sb.append(lineSeparator);
		sb.append("analyse耗时:" + analyseTotal);
		sb.append(lineSeparator);
		sb.append("read耗时:" + readTotal);
		sb.append(lineSeparator);
		System.out.println(sb.toString());
	}

	/**
	 * 重置时间戳
	 */
	public static void reset() {
		// totalStart, totalEnd, receiveStart, receiveEnd and sampleCount are left unchanged.
		singleStart = 0;
		sendStart = 0;
		sendEnd = 0;
		encodeStart = 0;
		encodeEnd = 0;
		decodeStart = 0;
		decodeEnd = 0;
		singleEnd = 0;
		findTotal = 0;
		analyseTotal = 0;
		analyseStart = 0;
		analyseEnd = 0;
		findStart = 0;
		findEnd = 0;
		readStart = 0;
		readEnd = 0;
		readTotal = 0;
		receiveTotal = 0;
		count = 0;
	}

	/**
	 * 标记单次通信的开始
	 */
	public static void markSingleStart() {
		if (!enabled) {
			return;
		}
		singleStart = SystemClock.elapsedRealtime();
	}

	/**
	 * 发送时间戳开始
	 */
	public static void markSendStart() {
		if (!enabled) {
			return;
		}
		sendStart = SystemClock.elapsedRealtime();
	}

	/**
	 * 标记发送结束
	 */
	public static void markSendEnd() {
		if (!enabled) {
			return;
		}
		sendEnd = SystemClock.elapsedRealtime();
	}

	/**
	 * 单次通信编码开始
	 */
	public static void markEncodeStart() {
		if (!enabled) {
			return;
		}
		encodeStart = SystemClock.elapsedRealtime();
	}

	/**
	 * 单次编码结束
	 */
	public static void markEncodeEnd() {
		if (!enabled) {
			return;
		}
		encodeEnd = SystemClock.elapsedRealtime();
	}

	/**
	 * 标记解码开始
	 */
	public static void markDecodeStart() {
		if (!enabled) {
			return;
		}
		decodeStart = SystemClock.elapsedRealtime();
	}

	public static void markDecodeEnd() {
		if (!enabled) {
			return;
		}
		decodeEnd = SystemClock.elapsedRealtime();
	}

	/**
	 * 标记单次通信结束
	 */
	public static void markSingleEnd() {
		if (!enabled) {
			return;
		}
		// Counting before printing keeps printAverage's divisor at least 1. totalEnd moves with
		// each exchange, so the average covers every exchange since markTotalStart.
		count++;
		singleEnd = SystemClock.elapsedRealtime();
		totalEnd = singleEnd;
		printSingle();
		printAverage();
		// The sums are zeroed only after printing, so each report covers only this exchange. For
		// example, find intervals of 3 ms and 5 ms print 8.
		findTotal = 0;
		analyseTotal = 0;
		readTotal = 0;
		receiveTotal = 0;
	}

	/**
	 * 总体时间戳开始
	 */
	public static void markTotalStart() {
		if (!enabled) {
			return;
		}
		totalStart = SystemClock.elapsedRealtime();
	}

	/**
	 * 总体时间戳结束
	 */
	public static void markTotalEnd() {
		if (!enabled) {
			return;
		}
		totalEnd = SystemClock.elapsedRealtime();
	}

	/**
	 * 峰值查找耗时开始
	 */
	public static void markFindStart() {
		if (!enabled) {
			return;
		}
		findStart = SystemClock.elapsedRealtime();
	}

	/**
	 * 峰值查找耗时结束
	 */
	public static void markFindEnd() {
		if (!enabled) {
			return;
		}
		findEnd = SystemClock.elapsedRealtime();
		// Adds to the sum instead of replacing it, so several find intervals within one exchange
		// add up. The analyse, read and receive pairs work the same way until markSingleEnd clears
		// them.
		findTotal += findEnd - findStart;
	}

	public static void markAnalyseStart() {
		if (!enabled) {
			return;
		}
		analyseStart = SystemClock.elapsedRealtime();
	}

	public static void markAnalyseEnd() {
		if (!enabled) {
			return;
		}
		analyseEnd = SystemClock.elapsedRealtime();
		analyseTotal += analyseEnd - analyseStart;
	}

	public static void markReadStart() {
		if (!enabled) {
			return;
		}
		readStart = SystemClock.elapsedRealtime();
	}

	public static void markReadEnd() {
		if (!enabled) {
			return;
		}
		readEnd = SystemClock.elapsedRealtime();
		readTotal += readEnd - readStart;
	}

	public static void markReceiveStart() {
		if (!enabled) {
			return;
		}
		receiveStart = SystemClock.elapsedRealtime();
	}

	public static void markReceiveEnd() {
		if (!enabled) {
			return;
		}
		receiveEnd = SystemClock.elapsedRealtime();
		receiveTotal += receiveEnd - receiveStart;
	}
}
