/*
 * Plays outgoing frames through the shared Player and then hands the audio line over to receiving.
 * submitFrame keeps at most one pending frame. run idles while the decoder state is non-zero;
 * otherwise it takes that frame and, holding AudioUtils.trackLock, writes it to the player, stops
 * playback and waits on trackLock in flushAndWait. It stays parked there until ReceiveThread
 * notifies the lock from pauseAndWait.
 */
package com.cylalix.audio.driver.core.stream.thread;

import com.cylalix.audio.driver.core.dovila.device2.AudioUtils;
import com.cylalix.audio.driver.core.dovila.device2.Player;
import com.cylalix.audio.driver.core.util3.AudioConstants;
import com.cylalix.audio.driver.core.util3.Logger;
import com.cylalix.audio.driver.core.util3.Profiler;

import java.util.LinkedList;

/**
 * 音频数据发送线程
 *
 */
public class SendThread extends Thread {

	/**
	 * 发送数据队列
	 */
	private LinkedList pendingFrames = new LinkedList();

	/**
	 * 写入结果
	 */
	private int lastWriteResult = -1;

	/**
	 * decoder
	 */
	DecodeManager decoder = null;

	/**
	 * 循环计数
	 */
	int loopCount = 0;

	/**
	 * 声音播放器
	 */
	private volatile Player track = AudioUtils.getPlayer();

	private String TAG = "SendThread";

	public int getLastWriteResult() {
		return lastWriteResult;
	}


	public SendThread(DecodeManager decoder) {
		super();
		this.decoder = decoder;
	}

	/**
	 * 发送完成后开启接收并等待
	 */
	private void flushAndWait() {

		// Called from run while trackLock is held. Audio is enabled before notifying, so
		// ReceiveThread, woken from its disabled wait, goes straight to reading; the following
		// wait releases trackLock until the receive side notifies back.
		AudioUtils.setEnabled(true);

		Profiler.markSendEnd();
		Profiler.markDecodeStart();
		// 发送完成后唤醒解码线程，开始解码
		AudioUtils.trackLock.notify();
		try {
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提交帧
	 *
	 * @param frame 帧
	 */
	public synchronized void submitFrame(short frame[]) {
		// Clearing first means only the latest submitted frame is kept; an earlier frame not yet
		// sent is dropped.
		synchronized (pendingFrames) {
			pendingFrames.clear();
			pendingFrames.add(frame);
		}
	}

	/**
	 * Track实例更新
	 */
	public void refreshTrack() {
		// The field is volatile, so run picks up the new instance on its next iteration.
		track = AudioUtils.getPlayer();

		if (track == null) {
			Logger.logError(this.getName(), "track is null");
		}
	}
	
	@Override
	public void run(){
		// Audio priority is set on the sending thread itself, so it must be done here in run and
		// not in the constructor.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);


		while (true) {

			loopCount++;

			// While the decoder state is non-zero, this polls every 2 ms without touching the
			// queue.
			if (this.decoder.getState() != 0) {
				try {
					sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			short buf[] = null;

			// 发送buffer
			synchronized (pendingFrames) {
				// Waits at most 2 ms for a frame; if the queue is still empty, poll returns null
				// and the round is skipped.
				if (pendingFrames.size() == 0) {
					try {
						pendingFrames.wait(2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				//播放器被重置
				if (track == null) {
					// When there is no player, this only fetches one and leaves buf null, so the
					// frame stays queued for the next round.
					track = AudioUtils.getPlayer();
				} else {
					buf = (short[]) pendingFrames.poll();
				}
			}

			// 本轮发送使用同一个播放器实例
			Player track = this.track;

			// 播放器状态为-1、播放器为空或buf为空时跳过
			if (((track != null) && (track.getState() == -1)) || (buf == null) || (track == null))
				continue;

			//发送数据
			synchronized (AudioUtils.trackLock) {
				Logger.logDebug(TAG,"send");
				Profiler.markSingleStart();
				Profiler.markSendStart();

				// Before playing, the decoder's pendingCount and mode are reset to 0, clearing the
				// mode values 3 and 4 that ReceiveThread checks after each read.
				this.decoder.pendingCount = 0;
				this.decoder.setMode(0);
				// 切换播放器为播放模式播放
				track.play();

				int writeLength = buf.length;
				// 发送包
				for (int index = 0; ((index < writeLength && track != null) && track.getPlayState() == 3); ) {

					// Writes resume from index until the buffer is done. A 100-sample buffer
					// written as 60 then 40 takes two calls. Returns of -3 or -2 end the loop, as
					// does a play state other than 3.
					int writeRet = track.write(buf, 0 + index, writeLength - index);

					Logger.logDebug(TAG,"writeRet:" + writeRet);

					if (-3 == writeRet || -2 == writeRet) {
						break;
					} else {
						index += writeRet;
					}
				}

				track.flush();

				// A positive AudioConstants.counter adds that many milliseconds of sleep before
				// stop, still holding trackLock.
				if (AudioConstants.counter > 0) {
					try {
						sleep(AudioConstants.counter);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Stop and the hand-off both happen inside the trackLock block, so the receiver
				// cannot read until this thread waits.
				track.stop();
				this.flushAndWait();
			}
		}
	}
}
