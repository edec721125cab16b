package com.cylalix.audio.driver.core.III.util;

/**
 * 音频数据配置信息
 */
public class AudioConfig {
	/**
	 * 当前会话类型 播放/录音/测试
	 */
	public static int session = 0;

	/**
	 * 默认会话
	 */
	public static int defaultSession = session;
	/**
	 * 播放模式
	 */
	public static int MODE_PLAY = 1;
	/**
	 * 录音模式
	 */
	public static int MODE_RECORD = 2;
	/**
	 * 测试模式
	 */
	public static int MODE_TEST = 3;
	/**
	 * 音频数据采样率44.1KHz
	 */
	public static final int SAMPLE_RATE_44100 = 44100;
	/**
	 * 音频数据采样率22.05KHz
	 */
	public static final int SAMPLE_RATE_22050 = 22050;
	/**
	 * 音频数据采样率11.025KHz
	 */
	public static final int SAMPLE_RATE_11025 = 11025;

	/**
	 * 执行成功返回码
	 */
	public final static int STATUS_OK = 1;
	/**
	 * 音频设备错误
	 */
	public final static int ERR_DEVICE = -5;
	/**
	 * 参数错误
	 */
	public final static int ERR_PARAM = -6;
	/**
	 * 状态错误
	 */
	public final static int ERR_STATE = -4;
	/**
	 * 内存不足
	 */
	public final static int ERR_NO_MEMORY = -9;
	/**
	 * 超时时间，单位ms
	 */
	public final static long TIMEOUT_MS = 3 * 1000;
	/**
	 * 是否调试模式日志
	 */
	public static boolean DEBUG = true;
	/**
	 * 是否保持连接
	 */
	public static boolean keepAlive = false;
	/**
	 * 是否启用静噪
	 */
	public static boolean noiseSuppression = false;
	/**
	 * 是否VAD检测
	 */
	public static boolean vadEnabled = false;
	/**
	 * 连接刷新连接超时时间，默认3s
	 */
	public static int connectTimeout = 3 * 1000;
	/**
	 * 读超时时间，默认3s
	 */
	public static int readTimeout = 3 * 1000;
	/**
	 * 重试次数，默认4次
	 */
	public static int retryCount = 4;
	/**
	 * 通道数，固定1
	 */
	public static int channelCount = 1;
	/**
	 * 是否自动增益
	 */
	public static boolean autoGain = true;
	/**
	 * 最新一次错误码
	 */
	public static int lastError;
}
