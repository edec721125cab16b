/*
 * Playback abstraction: create, write 16-bit samples, play, stop, flush, query state, release.
 */
package com.cylalix.audio.driver.core.III.audio;

public interface AudioOutput {
	int write(short[] chars, int offset, int size);
	boolean init();
	boolean release();
	int getPlayState();
	int getState();
	void play();
	void stop();
	void flush();
}
