package com.cylalix.audio.driver.core.util3;

/**
 * 采样率常数定义类
 * 
 */
public class SampleRates {

	/**
	 * 44.1k采样率
	 */
	public static final int RATE_44100 = 44100;

	/**
	 * 11.025k采样率
	 */
	public static final int RATE_11025 = 11025;

	/**
	 * 22.05k采样率
	 */
	public static final int RATE_22050 = 22050;
}
