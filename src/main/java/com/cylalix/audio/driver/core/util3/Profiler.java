/*
 * Records elapsed milliseconds from SystemClock.elapsedRealtime in process-wide static fields and
 * prints timings to standard output. Every mark method does nothing while enabled is false. The
 * single, send, encode and decode pairs keep only their last span, while find, analyse, read and
 * recv add each span to a running total. The order the fields assume is markTotalStart once, then
 * for each frame markSingleStart, the inner marks and finishFrame, which counts the frame, prints,
 * and clears the running totals.
 */
package com.cylalix.audio.driver.core.util3;

import android.os.SystemClock;

/**
 * 计时类
 */
public class Profiler {
	public static boolean enabled = false;
	public static long totalStart;
	public static long totalEnd;

	public static long singleStart;
	public static long sendStart;
	public static long sendEnd;
	public static long encodeStart;
	public static long encodeEnd;
	public static long decodeStart;
	public static long decodeEnd;
	public static long singleEnd;
	public static long findTotal;
	private static long analyseTotal;
	private static long readTotal;
	private static long recvTotal;
	public static long findStart;
	public static long analyseStart;
	public static long readStart;
	public static long recvStart;

	public static long findEnd;
	public static long analyseEnd;
	public static long readEnd;
	public static long recvEnd;
	public static int frameCount;
	public static int frameIndex;
	private static String NEW_LINE = "\r\n";

	public static void printTotal() {
		if (!enabled)
			return;
		StringBuffer sb = new StringBuffer();
		// Integer average; e.g. 1000 ms over 3 frames prints 333. frameCount must be nonzero,
		// which holds when this is reached through finishFrame.
		sb.append("\u603b\u5171\u8017\u65f6:").append(totalEnd - totalStart)
				.append(NEW_LINE).append("\u5e73\u5747\u8017\u65f6:")
				.append((totalEnd - totalStart) / (frameCount)).append(NEW_LINE);
		System.out.println(sb.toString());
	}

	public static void printDetail() {
		if (!enabled)
			return;
		StringBuffer sb = new StringBuffer();
		// Prints the last single, encode, send and decode spans next to the four running totals;
		// finishFrame calls it before those totals are cleared.
		sb.append("\u5355\u6b21\u8017\u65f6:").append(singleEnd - singleStart)
				.append(NEW_LINE)

				.append("\u7f16\u7801\u8017\u65f6:").append(encodeEnd - encodeStart)
				.append(NEW_LINE)

				.append("\u53d1\u9001\u8017\u65f6:").append(sendEnd - sendStart).append(NEW_LINE)

				.append("\u63a5\u6536\u8017\u65f6:").append(recvTotal).append(NEW_LINE)

				.append("\u89e3\u7801\u8017\u65f6:").append(decodeEnd - decodeStart)
				.append(NEW_LINE)

				.append("find\u8017\u65f6:").append(findTotal).append(NEW_LINE)

				.append("analyse\u8017\u65f6:").append(analyseTotal).append(NEW_LINE)

				.append("read\u8017\u65f6:").append(readTotal).append(NEW_LINE)
				;

		System.out.println(sb.toString());

	}

	/**
	 * Does not clear totalStart, totalEnd, recvStart, recvEnd, frameIndex or enabled, and runs
	 * even while profiling is off.
	 */
	public static void reset() {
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
		recvTotal = 0;
		frameCount = 0;
	}

	public static void markSingleStart() {
		if (!enabled)
			return;
		singleStart = SystemClock.elapsedRealtime();
	};

	public static void markSendStart() {
		if (!enabled)
			return;
		sendStart = SystemClock.elapsedRealtime();
	};

	public static void markSendEnd() {
		if (!enabled)
			return;
		sendEnd = SystemClock.elapsedRealtime();
	};

	public static void markEncodeStart() {
		if (!enabled)
			return;
		encodeStart = SystemClock.elapsedRealtime();
	};

	public static void markEncodeEnd() {
		if (!enabled)
			return;
		encodeEnd = SystemClock.elapsedRealtime();
	};

	public static void markDecodeStart() {
		if (!enabled)
			return;
		decodeStart = SystemClock.elapsedRealtime();
	};

	public static void markDecodeEnd() {
		if (!enabled)
			return;
		decodeEnd = SystemClock.elapsedRealtime();
	};

	public static void finishFrame() {
		if (!enabled)
			return;
		// frameCount is incremented before printTotal divides by it, and totalEnd moves to this
		// frame's end, so the printed total covers everything since markTotalStart.
		frameCount ++;
		singleEnd = SystemClock.elapsedRealtime();
		totalEnd = singleEnd;
		printDetail();
		printTotal();
		// Only the running totals are cleared; start and end marks keep their values until
		// overwritten.
		findTotal = 0;
		analyseTotal = 0;
		readTotal = 0;
		recvTotal = 0;
	};

	public static void markTotalStart() {
		if (!enabled)
			return;
		totalStart = SystemClock.elapsedRealtime();
	};

	public static void markTotalEnd() {
		if (!enabled)
			return;
		totalEnd = SystemClock.elapsedRealtime();
	};

	public static void markFindStart() {
		if (!enabled)
			return;
		findStart = SystemClock.elapsedRealtime();
	};

	public static void markFindEnd() {
		if (!enabled)
			return;
		findEnd = SystemClock.elapsedRealtime();
		// Adds the span since the most recent markFindStart; analyse, read and recv pair up the
		// same way.
		findTotal += findEnd - findStart;
	};

	public static void markAnalyseStart() {
		if (!enabled)
			return;
		analyseStart = SystemClock.elapsedRealtime();
	};

	public static void markAnalyseEnd() {
		if (!enabled)
			return;
		analyseEnd = SystemClock.elapsedRealtime();
		analyseTotal += analyseEnd - analyseStart;
	};

	public static void markReadStart() {
		if (!enabled)
			return;
		readStart = SystemClock.elapsedRealtime();
	}

	public static void markReadEnd() {
		if (!enabled)
			return;
		readEnd = SystemClock.elapsedRealtime();
		readTotal += readEnd - readStart;
	}

	public static void markRecvStart() {
		if (!enabled)
			return;
		recvStart = SystemClock.elapsedRealtime();
	}

	public static void markRecvEnd() {
		if (!enabled)
			return;
		recvEnd = SystemClock.elapsedRealtime();
		recvTotal += recvEnd - recvStart;
	}
}
