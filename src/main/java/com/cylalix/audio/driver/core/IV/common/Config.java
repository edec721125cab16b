/*
 * Process-wide settings kept as static fields: result codes, sample rates, timeouts, the debug
 * switch that Logger checks, and mutable run-state flags.
 */
package com.cylalix.audio.driver.core.IV.common;

public class Config {
    public static final int ERROR_AUDIO_RECORD = -5;
    public static final int ERROR_DECODE = -9;
    public static final int ERROR_FILE_OPEN = -6;
    public static final int ERROR_TIMEOUT = -4;
    public static final int RESULT_OK = 1;
    public static final int SAMPLE_RATE_HIGH = 44100;
    public static final int SAMPLE_RATE_LOW = 11025;
    public static final int SAMPLE_RATE_MID = 22050;
    public static final long TIMEOUT_MS = 3000;
    public static int STATE_IDLE = 1;
    public static int STATE_PLAYING = 3;
    public static int STATE_RECORDING = 2;
    public static int bufferCount = 4;
    public static int channelCount = 1;
    public static boolean debug = true;
    public static boolean enableAgc = true;
    public static int initialState;
    public static boolean looping = false;
    public static boolean muted = false;
    public static int readTimeout = 3000;
    public static boolean running = false;
    /**
     * Copied from initialState during class setup, while that field is still 0, so state starts at
     * 0 rather than any STATE_ value.
     */
    public static int state = initialState;
    public static int writeTimeout = 3000;
    public static int retryCount;
}
