/*
 * Plays the most recently offered sample chunk through the AudioUtils player, then hands control
 * to the receiving side. The loop idles while owner.getState() is nonzero and takes the pending
 * chunk. Holding AudioUtils.trackLock, it resets owner.frameCounter, sets command 0, writes the
 * chunk and pauses Config.retryCount milliseconds when positive. It then stops the track and waits
 * on trackLock until notified.
 */
package com.cylalix.audio.driver.core.decode2;

import android.os.Process;

import com.cylalix.audio.driver.core.dovila.audio.AudioPlayer;
import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.util2.Config;
import com.cylalix.audio.driver.core.util2.Logger;
import com.cylalix.audio.driver.core.util2.PerfTimer;

import java.util.LinkedList;

/**
 * 发送字节数据的线程
 *
 */
public class SendThread extends Thread {
	private LinkedList pendingSamples = new LinkedList();
	private int sendStatus = -1;
	DecodeManager owner = null;
	int loopCount = 0;

	private volatile AudioPlayer track = AudioUtils.getPlayer();

	private String TAG = "SendThread";

	public SendThread(DecodeManager owner) {
		this.owner = owner;
	}

	/**
	 * Runs with trackLock held: enables AudioUtils so the receiver passes its disabled check,
	 * notifies it, and waits until it pauses and notifies back.
	 */
	private void pauseSending() {	//发送完成后将暂停发送线程,通过trackLock唤醒接收线程
		AudioUtils.setEnabled(true);
		PerfTimer.markSendEnd();
		PerfTimer.markDecodeStart();
		AudioUtils.trackLock.notify();				//唤醒接收线程
		try {
			AudioUtils.trackLock.wait();			//结束本轮发送,等待下一轮
		} catch (InterruptedException e) {
			{
				e.printStackTrace();
			}
		}
	}

	public int getSendStatus() {
		return sendStatus;
	}

	/**
	 * Replaces any chunk not yet sent, so at most one is pending; no notify is sent, so run()
	 * picks it up after its 2 ms timed wait.
	 */
	public synchronized void offerSamples(short[] chunk) {
		synchronized (pendingSamples) {
			pendingSamples.clear();
			pendingSamples.add(chunk);
		}
	}

	public void refreshTrack() {
		this.track = AudioUtils.getPlayer();
		if (null == track) {
			Logger.error(this.getName(), "track is null");
		}
	}

	@Override
	public void run() {

		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		while (true) {
			loopCount++;
			if (owner.getState() != 0) {
				try {
					sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			short[] pv = null;
			synchronized (pendingSamples) {
				if (pendingSamples.size() == 0) {
					try {
						pendingSamples.wait(2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// A missing player is fetched again before a chunk is taken, so the chunk stays
				// queued.
				if (this.track == null) {
					this.track = AudioUtils.getPlayer();
					continue;
				}
				pv = (short[]) pendingSamples.poll();
			}
			AudioPlayer track = this.track;
			// A chunk taken while the player reports state -1 is not sent.
			if ((track != null && track.getState() == -1)
					|| pv == null) continue;
			if (track == null) continue;
			synchronized (AudioUtils.trackLock) {

				Logger.debug(TAG, "send");
				PerfTimer.markSingleStart();	//记录开始发送时候的时间戳
				PerfTimer.markSendStart();
				owner.frameCounter = 0;
				owner.setCommand(0);	//发送
				track.play();
				int i = 0;
				int count = pv.length;
				// 发送音频
				while (i < pv.length) {
					if (track == null) break;
					// Writing stops once the player's play state is no longer 3.
					if (track.getPlayState() != 3) break;

					// write may take fewer samples than asked; i advances by what it took, and -2
					// or -3 end the loop.
					count = track.write(pv, i, pv.length - i);

					Logger.debug(TAG, "writeRet:" + count);
					if (-3 == count || -2 == count) {
						break;
					}

					i += count;
				}

				track.flush();

				if (Config.retryCount > 0) {
					//这里是通信包间的间隔时间，所以Thread.sleep
					try {
						Thread.sleep(Config.retryCount);
					} catch (InterruptedException e) {
						{
							e.printStackTrace();
						}
					}
				}

				track.stop();
				pauseSending();
			}
		}
	}
}
