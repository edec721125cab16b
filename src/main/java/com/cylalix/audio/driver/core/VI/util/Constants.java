/*
 * Shared settings and result codes, mostly mutable statics. Failures are negative codes and
 * success is 1.
 */
package com.cylalix.audio.driver.core.VI.util;

public class Constants {
    public static final int ERROR_WRITE = -4;
    public static final int ERROR_INIT = -5;
    public static final int ERROR_READ = -6;
    public static final int ERROR_TIMEOUT = -9;
    public static final int RESULT_OK = 1;
    public static int sourceType;
    public static int sourceMic = 1;
    public static int sourceFile = 2;
    public static int sourceNet = 3;
    public static boolean headsetConnected = false;
    public static boolean loggingEnabled = true;
    public static final int SAMPLE_RATE_HIGH = 44100;
    public static final int SAMPLE_RATE_MID = 22050;
    public static final int SAMPLE_RATE_LOW = 11025;
    public static final long TIMEOUT_MS = 3000;
    /**
     * Both timeouts start at TIMEOUT_MS as an int and can be changed at run time.
     */
    public static int readTimeout = (int) TIMEOUT_MS;
    public static int writeTimeout = (int) TIMEOUT_MS;
    public static int bufferCount = 4;
    public static int channelCount = 1;
    public static boolean streaming = false;
    public static boolean paused = false;
    public static boolean filterEnabled = true;
    /**
     * Copied from sourceType when the class loads, so it is 0 and does not follow later changes to
     * sourceType.
     */
    public static int defaultSourceType = sourceType;
    public static int counter;


}
