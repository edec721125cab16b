/*
 * Recording abstraction: create, start, read 16-bit samples, query state, release.
 */
package com.cylalix.audio.driver.core.III.audio;

public interface AudioInput {
	int read(short[] buffer, int offset, int size);
	boolean init();
	boolean release();
	int getRecordingState();
	void startRecording();
}
