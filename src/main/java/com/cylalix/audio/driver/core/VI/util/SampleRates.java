/*
 * Standard audio sample rates in hertz, matching the values in Constants.
 */
package com.cylalix.audio.driver.core.VI.util;

public class SampleRates {
    public static final int RATE_11K = 11025;
    public static final int RATE_22K = 22050;
    public static final int RATE_44K = 44100;
}
