package com.cylalix.audio.driver.core.util;

public class AudioConfig {
	public final static int CODE_SUCCESS=1;
	public final static int CODE_ERROR_OPEN=-4;
	public final static int CODE_ERROR_INIT=-5;
	public final static int CODE_ERROR_READ=-6;
	public final static int CODE_ERROR_STATE=-9;
    public static int MODE_RECORD = 1;
	public static int MODE_PLAYBACK = 2;
	public static int MODE_FILE=3;
	public static int defaultSourceType;
    /**
     * This is copied once at class initialisation, so it starts at 0. Later changes to
     * defaultSourceType don't reach it.
     */
    public static int initialMode = defaultSourceType;
    public static final int SAMPLE_RATE_HIGH = 44100;
    public static final int SAMPLE_RATE_MID = 22050;
    public static final int SAMPLE_RATE_LOW = 11025;
    public final static long TIMEOUT_MS=3000;
	public static boolean debugEnabled=true;
	public static boolean filterEnabled=false;
	public static boolean loopEnabled=false;
	public static boolean recording=false;
	/**
	 * Both timeouts start from TIMEOUT_MS, 3000 ms, and can be changed at runtime.
	 */
	public static int readTimeout= (int)TIMEOUT_MS;
	public static int writeTimeout= (int)TIMEOUT_MS;
	public static int retryCount=4;
	public static int threadCount=1;
	public static boolean autoFlush=true;
	public static int counter=0;
}
