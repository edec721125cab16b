/*
 * Wraps one AudioRecord created by AudioUtils.createRecord and starts recording as soon as the
 * object is built. init waits up to 2000 ms for the recording state, and it releases and drops the
 * recorder on timeout or on any exception; after that, read returns -2 and getRecordingState
 * returns -3. Every method except getRecordingState synchronizes on the instance.
 */
package com.cylalix.audio.driver.core.III.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

class AudioRecorder implements AudioInput {
	
	private AudioRecord recorder = null;
	private AudioParams config;
	
	public AudioRecorder(AudioParams config) {
		super();
		this.config = config;
		init();
	}

	@Override
	public synchronized int read(short[] buffer, int offset, int size) {
		if (recorder != null) {
			return recorder.read(buffer, offset, size);
		}else {
			return -2;
		}
	}
	
	@Override
	public synchronized boolean init() {
		if (recorder == null) {
			recorder = AudioUtils.createRecord(config);

			try {
				// When createRecord returned null, startRecording throws, and the catch below
				// returns false.
				startRecording();
				long startRecordTime=SystemClock.elapsedRealtime();
				// Polls continuously without sleeping, holding this object's lock for up to 2000
				// ms.
				while (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					if((SystemClock.elapsedRealtime() - startRecordTime) > 2000){
						System.out.println("recording resource is occupied.");
						recorder.release();
						recorder = null;
						return false;
					}
				}
				System.out.println("录音资源准备完成");
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				if (recorder != null) {
					recorder.release();
					recorder = null;
				}
				return false;
			}
		}
		// An existing recorder counts as success and is not restarted.
		return true;
	}

	@Override
	public synchronized boolean release() {
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		return true;
	}
	
	@Override
	public int getRecordingState() {
		if (recorder != null) {
			return recorder.getRecordingState();
		}else {
			return -3;
		}
	}

	@Override
	public synchronized void startRecording() {
		try {
			// Throws when no recorder exists or it failed to initialize; sneakyThrow lets that
			// checked Exception leave a method that declares none.
			if (recorder != null && recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
				recorder.startRecording();
                return;
            }else{
                throw new Exception("startRecording failed!");
            }
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// 不声明受检异常而直接抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
