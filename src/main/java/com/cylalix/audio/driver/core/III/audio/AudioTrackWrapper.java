/*
 * Wraps one AudioTrack from AudioUtils.createTrack behind AudioOutput, with every method
 * synchronized and falling back to a no-op, 0 or ERROR_VALUE (-1) when no track exists.
 */
package com.cylalix.audio.driver.core.III.audio;

import android.media.AudioTrack;

public class AudioTrackWrapper implements AudioOutput {
	
	private AudioTrack track = null;
	private AudioParams config;
	public static final int ERROR_VALUE = -1;

	public AudioTrackWrapper(AudioParams config) {
		super();
		this.config = config;
		init();
	}

	@Override
	public synchronized int write(short[] chars, int offset, int size) {
		try {
			// Returns 0 both when there is no track and after any exception from write.
			if (track == null) {
				return 0;
			} else {
				return track.write(chars, offset, size);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}

	@Override
	public synchronized boolean init() {
		if (track == null) {
			// Returns true once creation has been attempted, even if createTrack returned null and
			// the track stays null; calling it with a live track returns false.
			track = AudioUtils.createTrack(config);
			return true;
		} else{
			return false;
		}
	}
	
	@Override
	public synchronized boolean release() {
		// Always returns true; an existing track is stopped before it is released.
		if (track == null) return true;
		if (track != null) {
			track.stop();
			track.release();
			track = null;
			return true;
		} else{
			return false;
		}
	}


	@Override
	public synchronized int getPlayState() {
		if (track == null) {
				return ERROR_VALUE;
		}else {
			return track.getPlayState();
		}
	}
	@Override
	public synchronized int getState() {
		if (track == null) {
				return ERROR_VALUE;
		}else {
			return track.getState();
		}
	}
	@Override
	public synchronized void play() {
		if (track != null) {
			track.play();
		}

	}
	@Override
	public synchronized void stop() {
		if (track != null) {
			track.stop();
		}
	}
	@Override
	public synchronized void flush() {
		if (track != null) {
			track.flush();
		}
	}

	
	
}
