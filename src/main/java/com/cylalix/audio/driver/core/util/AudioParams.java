package com.cylalix.audio.driver.core.util;

/**
 * A plain holder with public fields and no checks. Every field starts at zero or false.
 */
public class AudioParams {
	public short channels;
	public int sampleRate;
	public int frameSize;
	public int bufferSize;
	public int gain;
	public boolean  muted;
	public boolean  enabled;
}
