/*
 * Process-wide audio settings and result codes; most fields are mutable statics, and Logger reads
 * debugEnabled to decide whether to print anything.
 */
package com.cylalix.audio.driver.core.util3;

/**
 * 透传通信音频常数定义类
 * 
 */
public class AudioConstants {
	// 保存音波转换后字节位置
	static public int counter = 0;
	// audio接口的状态
	static public boolean isRunning = false;
	static public boolean isStopped = false;
	static public boolean isPaused = false;
	// 音波发送速度快慢
	static public int modeNone = 0;
	static public int MODE_FIRST = 1;
	static public int MODE_SECOND = 2;
	static public int MODE_THIRD = 3;
	/**
	 * Copies modeNone's value, 0, when the class loads, so later changes to modeNone leave it
	 * unchanged.
	 */
	static public int defaultMode = modeNone;
	// 函数返回值
	public static final int RESULT_OK = 1;
	public static final int ERR_READ = -4;
	public static final int ERR_NO_DEVICE = -5;
	public static final int ERR_INIT = -6;
	public static final int ERR_INVALID_STATE = -9;
	// 低通滤波是否开启
	public static boolean filterEnabled = true;
	public static final int SAMPLE_RATE_HIGH = SampleRates.RATE_44100;
	public static final int SAMPLE_RATE_MID = SampleRates.RATE_22050;
	public static final int SAMPLE_RATE_LOW = SampleRates.RATE_11025;
	public static final long TIMEOUT_MS = 3000;
	public static boolean debugEnabled = true;
	/**
	 * Both timeouts start at TIMEOUT_MS (3000) cast to int, but can be changed at run time apart
	 * from it.
	 */
	public static int readTimeout = (int) TIMEOUT_MS;
	public static int writeTimeout = (int) TIMEOUT_MS;
	public static int retryCount = 4;
	public static int channelMode = 1;
}
