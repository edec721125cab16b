/*
 * Plays queued sample buffers at urgent audio priority, then hands control to the receiving side.
 * replaceSamples keeps only the newest buffer. While owner state is 0, run takes that buffer,
 * writes it to the player under AudioUtils.trackLock, and stops the track. suspendAfterWrite then
 * sets running, notifies ReceiveThread's wait on trackLock, and blocks until that thread pauses
 * and notifies back.
 */
package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.IV.audio.AudioOutput;
import com.cylalix.audio.driver.core.IV.audio.AudioUtils;
import com.cylalix.audio.driver.core.IV.common.Config;
import com.cylalix.audio.driver.core.IV.common.Logger;
import com.cylalix.audio.driver.core.IV.common.Profiler;

import java.util.LinkedList;

public class SendThread extends Thread {

	private LinkedList pendingSamples = new LinkedList();
	private int sendState = -1;

	DecodeManager owner = null;
	int loopCount = 0;
	private volatile AudioOutput track = AudioUtils.getPlayer();
	private String TAG = "SendThread";

	public SendThread(DecodeManager manager) {
		this.owner = manager;
	}

	public int getSendState() {
		return this.sendState;
	}

	private void suspendAfterWrite() {
		AudioUtils.setRunning(true);
		Profiler.endSend();
		Profiler.startDecode();
		// 通知接收线程
		AudioUtils.trackLock.notify();
		try {
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
	}

	public synchronized void replaceSamples(short[] samples) {
		synchronized (this.pendingSamples) {
			// Any buffer not yet played is dropped.
			this.pendingSamples.clear();
			this.pendingSamples.add(samples);
		}
	}

	public void refreshTrack(){
		this.track = AudioUtils.getPlayer();
		if(this.track==null){
			Logger.error(getName(), "track is null");
		}
	}
	
	@Override
	public void run() {
		int ret = -1;
		android.os.Process
				.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		do {
			loopCount++;
			if (this.owner.getState() != 0) {
				try {
					sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			short[] tmpBuff = null;
			synchronized (this.pendingSamples) {
				// Waits at most 2 ms, so owner state and the track are rechecked often.
				if (this.pendingSamples.size() == 0)
					try {
						this.pendingSamples.wait(2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				// With no player, the buffer stays queued and is retried on the next pass.
				if (this.track == null) {
					this.track = AudioUtils.getPlayer();
					continue;
				}
				tmpBuff = (short[]) this.pendingSamples.poll();
			}
			AudioOutput track = this.track;
			if ((track != null && track.getState() == -1)
					|| tmpBuff == null) {
				continue;
			}
			if (track == null)
				continue;
			synchronized (AudioUtils.trackLock) {
				Logger.debug(TAG, "send");
				Profiler.startSingle();
				Profiler.startSend();
				// Each send starts a new exchange, so the owner's error count and mode are reset
				// before playback.
				this.owner.errorCount = 0;
				this.owner.setMode(0);
				track.play();
				int written = 0;
				int total = tmpBuff.length - 0; // played in oneshot
				// 3: track is playing
				while (written < total && track != null
						&& track.getPlayState() == 3) {
					// Writes the remaining samples on each pass until all are accepted, playback
					// stops, or write returns -2 or -3.
					int toWrite = total - written;
					ret = track.write(tmpBuff, 0 + written, toWrite);
					Logger.debug(TAG, "writeRet:" + ret);
					if (-3 == ret
							|| -2 == ret)
						break;
					written += ret;
				}
				track.flush();
				// When positive, Config.retryCount is slept as milliseconds between flush and
				// stop.
				if (Config.retryCount > 0)
					try {
						sleep(Config.retryCount);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				track.stop();
				// Returns only after the receiving side notifies trackLock again.
				suspendAfterWrite();
			}
		} while (true);
	}
}
