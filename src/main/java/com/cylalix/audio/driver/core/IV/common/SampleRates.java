/*
 * Audio sample rates in hertz, equal to Config's SAMPLE_RATE values.
 */
package com.cylalix.audio.driver.core.IV.common;

public class SampleRates {
    public static final int RATE_HIGH = 44100;
    public static final int RATE_LOW = 11025;
    public static final int RATE_MID = 22050;
}
