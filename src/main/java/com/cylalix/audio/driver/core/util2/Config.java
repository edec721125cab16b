package com.cylalix.audio.driver.core.util2;

public class Config {
    public static final int RESULT_OK = 1;
    public final static int ERROR_WRITE = -4;
    public final static int ERROR_INIT = -5;
    public final static int ERROR_READ = -6;
    public final static int ERROR_TIMEOUT = -9;
    public static int STATE_IDLE = 1;
    public static int STATE_RUNNING = 2;
    public static int STATE_STOPPED = 3;
    public static final int SAMPLE_RATE_HIGH = 44100;
    public static final int SAMPLE_RATE_MID = 22050;
    public static final int SAMPLE_RATE_LOW = 11025;
    public static int initialSampleRate = Config.sampleRate;
    public static int sampleRate;
    public static int READ_TIMEOUT = 3000;
    public static int WRITE_TIMEOUT = 3000;
    public static int BUFFER_COUNT = 4;
    public static int CHANNEL_COUNT = 1;
    public static boolean ENABLE_TIMING = true;
    public static boolean DEBUG = true;
    public static final long TIMEOUT_MS = 3000;
    public static int retryCount = 0;
    public static boolean isRunning = false;
    public static boolean isPaused = false;
    public static boolean isRecording = false;
}
