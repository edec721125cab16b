/*
 * Static stopwatch for a per-frame pipeline, stamping SystemClock.elapsedRealtime milliseconds
 * into shared fields. Every start and end call does nothing unless enabled is true. Send, encode
 * and decode keep only their last start and end, while find, analyse, read and receive add each
 * interval to a running total, so several calls in one frame sum up. endFrame closes a frame: it
 * counts it, prints both reports and clears those totals for the next frame.
 */
package com.cylalix.audio.driver.core.IV.common;

import android.os.SystemClock;

public class Profiler {
    public static long analyseEnd = 0;
    public static long analyseStart = 0;
    /**
     * analyseTotal, readTotal and recvTotal are private, so they change only through their end
     * calls, endFrame and reset.
     */
    private static long analyseTotal = 0;
    public static long decodeEnd = 0;
    public static long decodeStart = 0;
    public static boolean enabled = false;
    public static long encodeEnd = 0;
    public static long encodeStart = 0;
    public static long findEnd = 0;
    public static long findStart = 0;
    public static long findTotal = 0;
    public static int frameCount = 0;
    public static long frameEnd = 0;
    private static String newline = "\r\n";
    public static long readEnd = 0;
    public static long readStart = 0;
    private static long readTotal = 0;
    public static long recvEnd = 0;
    public static long recvStart = 0;
    private static long recvTotal = 0;
    public static long sendEnd = 0;
    public static long sendStart = 0;
    public static int sessionCount = 0;
    public static long singleStart = 0;
    public static long totalEnd = 0;
    public static long totalStart = 0;

    /**
     * Prints the time since startTotal and its mean per frame; frameCount must be nonzero, so call
     * this after at least one endFrame. E.g. totalStart 1000 and totalEnd 1800 after 4 frames
     * prints 800 and 200.
     */
    public static void printTotal() {
        if (enabled) {
            StringBuffer sb = new StringBuffer();
            sb.append("总共耗时:");
            sb.append(totalEnd - totalStart);
            sb.append(newline);
            sb.append("平均耗时:");
            sb.append((totalEnd - totalStart) / frameCount);
            sb.append(newline);
            System.out.println(sb.toString());
        }
    }

    /**
     * The single figure spans startSingle to endFrame; the receive, find, analyse and read figures
     * are sums gathered since the last endFrame.
     */
    public static void printDetail() {
        if (enabled) {
            StringBuffer sb = new StringBuffer();
            sb.append("单次耗时:");
            sb.append(frameEnd - singleStart);
            sb.append(newline);
            sb.append("编码耗时:");
            sb.append(encodeEnd - encodeStart);
            sb.append(newline);
            sb.append("发送耗时:");
            sb.append(sendEnd - sendStart);
            sb.append(newline);
            sb.append("接收耗时:");
            sb.append(recvTotal);
            sb.append(newline);
            sb.append("解码耗时:");
            sb.append(decodeEnd - decodeStart);
            sb.append(newline);
            sb.append("find耗时:");
            sb.append(findTotal);
            sb.append(newline);
            sb.append("analyse耗时:");
            sb.append(analyseTotal);
            sb.append(newline);
            sb.append("read耗时:");
            sb.append(readTotal);
            sb.append(newline);
            System.out.println(sb.toString());
        }
    }

    /**
     * Clears the per-frame stamps, the totals and frameCount whether or not enabled is set;
     * totalStart, totalEnd, recvStart, recvEnd and sessionCount keep their values.
     */
    public static void reset() {
        singleStart = 0;
        sendStart = 0;
        sendEnd = 0;
        encodeStart = 0;
        encodeEnd = 0;
        decodeStart = 0;
        decodeEnd = 0;
        frameEnd = 0;
        findTotal = 0;
        analyseTotal = 0;
        analyseEnd = 0;
        analyseStart = 0;
        findStart = 0;
        findEnd = 0;
        readStart = 0;
        readEnd = 0;
        readTotal = 0;
        recvTotal = 0;
        frameCount = 0;
    }

    public static void startSingle() {
        if (enabled) {
            singleStart = SystemClock.elapsedRealtime();
        }
    }

    public static void startSend() {
        if (enabled) {
            sendStart = SystemClock.elapsedRealtime();
        }
    }

    public static void endSend() {
        if (enabled) {
            sendEnd = SystemClock.elapsedRealtime();
        }
    }

    public static void startEncode() {
        if (enabled) {
            encodeStart = SystemClock.elapsedRealtime();
        }
    }

    public static void endEncode() {
        if (enabled) {
            encodeEnd = SystemClock.elapsedRealtime();
        }
    }

    public static void startDecode() {
        if (enabled) {
            decodeStart = SystemClock.elapsedRealtime();
        }
    }

    public static void endDecode() {
        if (enabled) {
            decodeEnd = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Incrementing frameCount before printing means printTotal never divides by zero here, and
     * setting totalEnd makes the run total include this frame.
     */
    public static void endFrame() {
        if (enabled) {
            frameCount++;
            frameEnd = SystemClock.elapsedRealtime();
            totalEnd = frameEnd;
            printDetail();
            printTotal();
            // Zeroed after printing so the next frame's sums start fresh.
            findTotal = 0;
            analyseTotal = 0;
            readTotal = 0;
            recvTotal = 0;
        }
    }

    public static void startTotal() {
        if (enabled) {
            totalStart = SystemClock.elapsedRealtime();
        }
    }

    public static void endTotal() {
        if (enabled) {
            totalEnd = SystemClock.elapsedRealtime();
        }
    }

    public static void startFind() {
        if (enabled) {
            findStart = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Adds this interval to findTotal, so each endFind needs its own startFind before it or the
     * old start is counted again.
     */
    public static void endFind() {
        if (enabled) {
            findEnd = SystemClock.elapsedRealtime();
            findTotal += findEnd - findStart;
        }
    }

    public static void startAnalyse() {
        if (enabled) {
            analyseStart = SystemClock.elapsedRealtime();
        }
    }

    public static void endAnalyse() {
        if (enabled) {
            analyseEnd = SystemClock.elapsedRealtime();
            analyseTotal += analyseEnd - analyseStart;
        }
    }

    public static void startRead() {
        if (enabled) {
            readStart = SystemClock.elapsedRealtime();
        }
    }

    public static void endRead() {
        if (enabled) {
            readEnd = SystemClock.elapsedRealtime();
            readTotal += readEnd - readStart;
        }
    }

    public static void startRecv() {
        if (enabled) {
            recvStart = SystemClock.elapsedRealtime();
        }
    }

    public static void endRecv() {
        if (enabled) {
            recvEnd = SystemClock.elapsedRealtime();
            recvTotal += recvEnd - recvStart;
        }
    }
}
