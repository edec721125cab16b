package com.cylalix.audio.driver.core.util2;

public class SampleRate {
    public static final int RATE_44100 = 44100;
    public static final int RATE_22050 = 22050;
    public static final int RATE_11025 = 11025;
}
