/*
 * Reads audio samples from the capture source in a loop and hands each non-empty chunk to the
 * owning DecodeManager's sample queue while the owner's state is 0. Reading happens under the
 * shared trackLock monitor, and the thread parks on it whenever audio is not running. After each
 * read, the owner's state and mode decide whether to keep reading or to pause. A pause marks the
 * thread RESET, wakes one waiter and blocks until another thread notifies trackLock. Another
 * thread stops the loop through requestStop.
 */
package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.IV.audio.AudioUtils;
import com.cylalix.audio.driver.core.IV.common.Config;
import com.cylalix.audio.driver.core.IV.common.Logger;
import com.cylalix.audio.driver.core.IV.common.Profiler;
import com.cylalix.audio.driver.core.IV.input.AudioSource;
import com.cylalix.audio.driver.core.IV.reflect.ReflectFileUtils;

public class ReceiveThread extends Thread {
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_RESET = -1;
	public static final int STATUS_IDLE = 0;
	private static final String TAG = "ReceiveThread";
	private int lastResult = -1;

	private AudioSource capture = new AudioSource();
	private DecodeManager owner = null;
	private boolean pendingStop = false;

	/**
	 * Each read asks for at most this many samples; the read buffer is allocated from this value.
	 */
	private int readBufferSize = 44;

	private int status = ReceiveThread.STATUS_IDLE;

	short[] readBuffer = new short[readBufferSize];

	/**
	 * Volatile so that a flag set from another thread by requestStop is seen by the loop.
	 */
	private volatile boolean stopped = false;

	public ReceiveThread(DecodeManager owner) {
		this.owner = owner;
	}

	/**
	 * Publishes only while the owner's state is 0; the count is of shorts, and they are copied
	 * because readBuffer is overwritten by the next read.
	 */
	private void publishSamples(int bytesRead) {
		if (this.owner.state != 0)
			return;
		if (bytesRead <= 0)
			return;

		this.owner.sendAttempts += bytesRead;
		short[] inputSample = new short[bytesRead];
		System.arraycopy(readBuffer, 0, inputSample, 0, bytesRead);

		if (Config.sampleDumpMode != Config.sampleDumpOff)
			try {
				ReflectFileUtils.appendData(inputSample.clone());
			} catch (Exception e) {
				e.printStackTrace();
			}

		Profiler.endRecv();
		synchronized (this.owner.sampleQueue) {
			this.owner.sampleQueue.add(inputSample);
			// Wakes one thread waiting on the queue.
			this.owner.sampleQueue.notify();
		}
	}

	private boolean handleResendRequest() {
		if (this.owner.state == 2) {
			Logger.error("ReceiveThread", "处理重发帧,暂停接收线程");
			pauseReceiving();
			return true;
		}
		return false;
	}

	private boolean handleRetransmitStatus() {
		if (owner.getMode() == 4) {
			Logger.error("ReceiveThread", "处理重发,暂停接收线程");
			pauseReceiving();
			return true;
		}
		return false;
	}

	private void handleTimeout() {
		if (owner.getMode() == 3) {
			Logger.debug("ReceiveThread", "do Timeout!");
			AudioUtils.setRunning(false);
			Logger.error("ReceiveThread", "通讯超时");
			Profiler.endDecode();
			Profiler.endFrame();
			pauseReceiving();
		}
	}

	private void handleDecodeSuccess() {
		if (this.owner.state == 1) {
			Logger.debug("ReceiveThread", "decode success");
			owner.setMode(1);
			Profiler.endDecode();
			Profiler.endFrame();
			pauseReceiving();
		}
	}

	/**
	 * Callers hold trackLock, as notify and wait require; wait blocks until some thread notifies
	 * trackLock.
	 */
	private void pauseReceiving() {
		AudioUtils.trackLock.notify();
		try {
			setStatus(ReceiveThread.STATUS_RESET);
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public AudioSource getCapture() {
		return capture;
	}

	/**
	 * 设置线程状态
	 * 
	 * @see ReceiveThread
	 */
	public synchronized void setStatus(int status) {
		this.status = status;
	}

	public void setPendingStop(boolean pendingStop) {
		this.pendingStop = pendingStop;
	}

	/**
	 * 获取线程状态
	 * 
	 * @see ReceiveThread
	 * @return 线程状态
	 */
	public synchronized int getStatus() {
		return status;
	}

	/**
	 * 标记线程已停止
	 */
	public void requestStop() {
		this.stopped = true;
		// Interrupting breaks a wait on trackLock; the exception is caught and the loop re-checks
		// stopped.
		interrupt();
	}

	/**
	 * 线程停止标记
	 * 
	 * @return 已标记停止返回true,否则返回false
	 */
	public boolean isStopped() {
		return stopped;
	}

	public int getLastResult() {
		return lastResult;
	}

	public boolean isPendingStop() {
		return pendingStop;
	}

	@Override
	public void run() {
		while (!stopped) {
			synchronized (AudioUtils.trackLock) {
				// Parks in RESET while audio is stopped and goes ACTIVE once notified.
				if (!AudioUtils.isRunning())
					try {
						setStatus(ReceiveThread.STATUS_RESET);
						AudioUtils.trackLock.wait();
						setStatus(ReceiveThread.STATUS_ACTIVE);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				Profiler.startRecv();
				// only waits until the record lock is free
				synchronized (AudioUtils.recordLock) {
				}
				int bytesRead = capture.read(readBuffer, 0, readBufferSize);

				if (bytesRead > 0) {
					Profiler.sessionCount++;
					if (Profiler.sessionCount % 2000 == 0)
						Logger.debug(TAG, "read buffer:" + bytesRead);
				} else {
					Profiler.sessionCount++;
					if (Profiler.sessionCount % 2000 == 0)
						Logger.debug(TAG, "read buffer:" + bytesRead);
				}
				this.publishSamples(bytesRead);
				// State 2 or mode 4 pauses and skips the success and timeout checks for this pass;
				// otherwise state 1 pauses after setting mode 1, then mode 3 stops audio and
				// pauses.
				if (handleResendRequest() || handleRetransmitStatus())
					continue;
				handleDecodeSuccess();
				handleTimeout();
			}
		}
	}
}
