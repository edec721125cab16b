package com.cylalix.audio.driver.core.util;

/**
 * Holds the same three values as the rate constants in AudioConfig.
 */
public class SampleRate {
	public static final int SAMPLE_RATE_HIGH = 44100;
    public static final int SAMPLE_RATE_MID = 22050;
    public static final int SAMPLE_RATE_LOW = 11025;
}
