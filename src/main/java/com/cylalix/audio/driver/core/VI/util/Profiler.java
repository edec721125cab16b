/*
 * Collects elapsed-time marks in milliseconds since boot for the stages of one round, then prints
 * them with System.out. Start and end calls come in pairs. Find, analyse, read and receive add
 * into sums within a round, and markSingleEnd counts the round, prints the details and the running
 * total, and clears those sums.
 */
package com.cylalix.audio.driver.core.VI.util;

import android.os.SystemClock;

public class Profiler {
    /**
     * While false, every mark and print method returns at once; reset still runs.
     */
    public static boolean enabled;
    public static long totalStart;
    public static long totalEnd;
    public static long singleStart;
    public static long singleEnd;
    public static int roundCount;
    public static long sendStart;
    public static long sendEnd;
    public static long encodeStart;
    public static long encodeEnd;
    public static long receiveStart;
    public static long receiveEnd;
    public static long decodeStart;
    public static long decodeEnd;
    public static long findStart;
    public static long findEnd;
    public static long analyseStart;
    public static long analyseEnd;
    public static long readStart;
    public static long readEnd;
    private static String NEWLINE = "\r\n";

    public static void printTotal() {
        if (!enabled) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("总共耗时:").append(totalEnd - totalStart).append(NEWLINE);
        // Uses integer division. For example, totalStart 1000 and totalEnd 1900 after three rounds
        // print 900 and 300.
        sb.append("平均耗时:").append((totalEnd - totalStart) / roundCount).append(NEWLINE);
        System.out.println(sb.toString());
    }

    public static void printDetail() {
        if (!enabled) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        // Single, encode, send and decode print as one start-to-end span. Receive, find, analyse
        // and read print sums built up by their end markers.
        sb.append("单次耗时:").append(singleEnd - singleStart).append(NEWLINE);
        sb.append("编码耗时:").append(encodeEnd - encodeStart).append(NEWLINE);
        sb.append("发送耗时:").append(sendEnd - sendStart).append(NEWLINE);
        sb.append("接收耗时:").append(receiveTime).append(NEWLINE);
        sb.append("解码耗时:").append(decodeEnd - decodeStart).append(NEWLINE);
        sb.append("find耗时:").append(findTime).append(NEWLINE);
        sb.append("analyse耗时:").append(analyseTime).append(NEWLINE);
        sb.append("read耗时:").append(readTime).append(NEWLINE);
        System.out.println(sb.toString());
    }

    /**
     * Clears the per-round marks, the sums and the round count, but keeps totalStart, totalEnd,
     * receiveStart, receiveEnd and extraCount.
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
        findTime = 0;
        analyseTime = 0;
        analyseEnd = 0;
        analyseStart = 0;
        findStart = 0;
        findEnd = 0;
        readStart = 0;
        readEnd = 0;
        readTime = 0;
        receiveTime = 0;
        roundCount = 0;
    }

    public static void markSingleStart() {
        if (!enabled) {
            return;
        }
        singleStart = SystemClock.elapsedRealtime();
    }

    public static void markSendStart() {
        if (!enabled) {
            return;
        }
        sendStart = SystemClock.elapsedRealtime();
    }

    public static void markSendEnd() {
        if (!enabled) {
            return;
        }
        sendEnd = SystemClock.elapsedRealtime();
    }

    public static void markEncodeStart() {
        if (!enabled) {
            return;
        }
        encodeStart = SystemClock.elapsedRealtime();
    }

    public static void markEncodeEnd() {
        if (!enabled) {
            return;
        }
        encodeEnd = SystemClock.elapsedRealtime();
    }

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

    public static void markSingleEnd() {
        if (!enabled) {
            return;
        }
        // The count rises before printing, so the average includes this round, and totalEnd moves
        // to this round's end.
        roundCount++;
        singleEnd = SystemClock.elapsedRealtime();
        totalEnd = singleEnd;

        printDetail();
        printTotal();

        // Sums are cleared after printing so the next round starts from zero; the fixed spans are
        // simply overwritten by the next marks.
        findTime = 0;
        analyseTime = 0;
        readTime = 0;
        receiveTime = 0;
    }

    public static void markTotalStart() {
        if (!enabled) {
            return;
        }
        totalStart = SystemClock.elapsedRealtime();
    }

    public static void markTotalEnd() {
        if (!enabled) {
            return;
        }
        totalEnd = SystemClock.elapsedRealtime();
    }

    public static void markFindStart() {
        if (!enabled) {
            return;
        }
        findStart = SystemClock.elapsedRealtime();
    }

    public static void markFindEnd() {
        if (!enabled) {
            return;
        }
        findEnd = SystemClock.elapsedRealtime();
        // Adds rather than assigns, so several find spans in one round add up. It expects
        // markFindStart to have run first for that span.
        findTime += (findEnd - findStart);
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
        analyseTime += (analyseEnd - analyseStart);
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
        readTime += (readEnd - readStart);
    }

    /**
     * Private running sums for one round, filled by the matching end markers and cleared in
     * markSingleEnd and reset.
     */
    private static long readTime;
    private static long analyseTime;
    private static long receiveTime;
    public static int extraCount;
    public static long findTime;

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
        receiveTime += receiveEnd - receiveStart;
    }
}
