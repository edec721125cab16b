/*
 * Plain mutable holder of audio format and record/play state, with no logic.
 */
package com.cylalix.audio.driver.core.util3;

public class AudioConfig {
	public int sampleRate;
	public int bufferSize;
	public int offset;
	public boolean isRecording;
	public boolean isPlaying;
	public short bitsPerSample;
	public int frameSize;
}
