/*
 * Holds three sample rates in hertz; each rate is half of the next higher one.
 */
package com.cylalix.audio.driver.core.III.util;

public class SampleRate {
	/**
	 * 22050
	 */
	public static final int RATE_22050 = 22050;
	/**
	 * 44100
	 */
	public static final  int RATE_44100 = 44100;
	/**
	 * 11025
	 */
	public static final int RATE_11025 = 11025;
}
