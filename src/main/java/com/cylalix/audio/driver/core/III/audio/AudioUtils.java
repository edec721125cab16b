/*
 * Keeps one shared, statically held audio output and input, rebuilt for each sample rate. prepare
 * stops the old pair, builds new config, output and input, then starts recording and waits for it.
 * start and stop call init or release on whichever objects exist. createTrack and createRecord
 * size and build the platform AudioTrack and AudioRecord, returning null when the platform
 * refuses. prepare, start, stop and getOutput synchronize on the class, so they never overlap.
 */
package com.cylalix.audio.driver.core.III.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.III.util.Logger;

public class AudioUtils {
	/**
	 * Set by markTimestamp to milliseconds since boot.
	 */
	public static long lastTimestamp = 0;
	private static AudioOutput output;
	private static AudioInput input;
	private static AudioTrack track;
	private static int minBufferSize = 0;
	private static AudioRecord record;
	private static AudioParams config;
	private static boolean enabled = false;
	private static String TAG = "AudioUtils";
	public static Object outputLock = new Object();
	public static Object inputLock = new Object();

	/**
	 * Minimum recording buffer size; createRecord recomputes it, so it follows any later change to
	 * AudioConfig.retryCount.
	 */
	private static int bufferSize = 1024 * com.cylalix.audio.driver.core.III.util.AudioConfig.retryCount;


	/**
	 * Returns 1 on success, -5 if recording has not started within 2000 ms, or -6 if building
	 * either object threw.
	 */
	public static synchronized int prepare(final int sampleRate) {
		Logger.logDebug(TAG, "AudioUtils prepare " + sampleRate);
		stop();
		config = new AudioParams(sampleRate);
		int ret = 0;
		try {
			output = new AudioTrackWrapper(config);
			// Throwing here skips input creation and ends in the catch, which returns -6.
			if (output.getState() == AudioTrackWrapper.ERROR_VALUE) throw new IllegalStateException("AudioTrack not created");
			input = new AudioRecorder(config);
			input.startRecording();
			// 等待录音启动，最多2000毫秒
			long nowTime = SystemClock.elapsedRealtime();
			// Polls with no sleep; elapsedRealtime keeps the timeout steady if the wall clock
			// changes.
			while(input.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
				if ((SystemClock.elapsedRealtime()-nowTime) > 2000){
					Logger.logDebug(TAG,"wait for startRecordState too long!");
					ret = -5;
					break;
				}
			}
			if (ret == 0) {
				ret = 1;
				Logger.logDebug(TAG,"AudioUtils create Track AND Record Objects!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(TAG,"create AudioTrack or AudioRecord err! samplerates:" + sampleRate);
			ret = -6;
		}
		return ret;

	}
	
	/**
	 * Stores the minimum buffer size in config.bufferSize, or 0 when the query fails. The track
	 * gets channelCount times that size: a minimum of 3840 with channelCount 2 allocates 7680
	 * bytes.
	 */
	static AudioTrack createTrack(AudioParams config) {
		minBufferSize = AudioTrack.getMinBufferSize(config.sampleRate, config.channelConfig,
				config.audioFormat);
		config.bufferSize = minBufferSize;
		if (config.bufferSize == AudioTrack.ERROR || config.bufferSize == AudioTrack.ERROR_BAD_VALUE) {
			config.bufferSize = 0;
			return null;
		}
		try {
			track = new AudioTrack(
					config.streamType,
					config.sampleRate,
					config.channelConfig,
					config.audioFormat,
					com.cylalix.audio.driver.core.III.util.AudioConfig.channelCount * minBufferSize,
					config.transferMode);

		} catch (IllegalArgumentException e) {
			track = null;
		}
		// A track that failed to initialize is released before null is returned, so its native
		// resources are freed.
		if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
			return track;
		} else {
			if (track != null) {
				track.release();
				track = null;
			}
			return track;
		}
	}
	
	public static void setEnabled(boolean enabled) {
		AudioUtils.enabled = enabled;
	}
	public static boolean isEnabled() {
		return enabled;
	}
	
	public static int getMinBufferSize() {
		return minBufferSize;
	}
	
	static AudioRecord createRecord(AudioParams config) {
		bufferSize = 1024 * com.cylalix.audio.driver.core.III.util.AudioConfig.retryCount;
		config.recordBufferSize = AudioRecord.getMinBufferSize(config.recordSampleRate,
				config.recordChannelConfig, config.recordAudioFormat);
		// Raises the size to the floor: retryCount 4 gives 1024 * 4 = 4096 bytes, even if the
		// platform minimum is smaller.
		if (config.recordBufferSize < bufferSize) {
			config.recordBufferSize = bufferSize;
		}
		if (config.recordBufferSize == AudioRecord.ERROR || config.recordBufferSize == AudioRecord.ERROR_BAD_VALUE) {
			return null;
		}
		try {
			record = new AudioRecord(config.recordSource, config.recordSampleRate,
					config.recordChannelConfig, config.recordAudioFormat,
					config.recordBufferSize);
			// Returns null when the platform builds a record that did not initialize.
			if (record != null && record.getState() != AudioRecord.STATE_INITIALIZED) {
				return null;
			}
		} catch (IllegalArgumentException e) {
			record = null;
		}
		return record;
	}
	
  	/**
  	 * Synchronized, so a caller waits while prepare is replacing the output.
  	 */
  	public static synchronized AudioOutput getOutput() {
		return output;
	}
	public  static AudioInput getInput(){
		return input;
	}

  	public static void markTimestamp() {
		lastTimestamp = SystemClock.elapsedRealtime();
	}

	/**
	 * 初始化
	 */
	public synchronized static boolean start() {
		try {
			// Any exception stops the remaining init calls and makes start return false.
			if (output != null) {
				output.init();
			}
			if (input != null) {
				input.init();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 销毁
	 */
	public synchronized static boolean stop() {
		// Releases the objects but keeps the references, which the log lines below still print.
		try {
			if (output != null) {
				output.release();
			}

			if (input != null) {
				input.release();
			}
			Logger.logDebug(TAG, "mAudioTrackAccess:" +output);
			Logger.logDebug(TAG, "mAudioRecordAccess:" +input);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	// 释放当前录音对象并新建一个
	private static AudioInput rebuildInput() {
		// Returns a new recorder built from the last config without storing it in input, or null
		// if prepare has never run.
		if (input != null) {
			input.release();
		}
		if(config!=null) return new AudioRecorder(config);
		return null;
	}
	
	
}
