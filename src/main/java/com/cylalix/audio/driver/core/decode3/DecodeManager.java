/*
 * Runs one request and response over audio. sendCommand frames a command and adds a CRC, has
 * PulseEncoder turn it into samples and queues them on the send thread, then waitForResponse polls
 * until commandState reaches an outcome. onDataReceived checks the reply's CRC and, with autoGain,
 * its sequence header, and asks for a resend through retryOrFail when a check fails. Two fields
 * steer the loop: state for the transmit side and commandState for the command outcome. open must
 * run first because it starts the send, receive and decode threads.
 */
package com.cylalix.audio.driver.core.decode3;

import android.os.SystemClock;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.cylalix.audio.driver.core.III.audio.AudioUtils;
import com.cylalix.audio.driver.core.III.reflect.ReflectFileUtils;
import com.cylalix.audio.driver.core.III.util.AudioConfig;
import com.cylalix.audio.driver.core.III.util.ByteUtils;
import com.cylalix.audio.driver.core.III.util.Logger;

import java.util.LinkedList;

public class DecodeManager {

	private static final String TAG = "DecodeManager";

	/** 最大重发次数 */
	private static final int RETRY_LIMIT = 5;

	/** 发送数据失败 */
	public static final int STATE_ERROR = -3;
	/** 发送数据超时 */
	public static final int STATE_TIMEOUT = -1;
	/** 空闲 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_SENDING = 2;
	/** 等待接收完毕 */
	public static final int STATE_WAIT_ACK = 3;
	/** 重发状态 */
	public static final int STATE_RETRY = 4;
	public int attempts = 0;
	/**
	 * Resends still allowed for the current command; sendCommand resets it to RETRY_LIMIT and each
	 * resend lowers it by one.
	 */
	public int retriesLeft = 0;

	/**
	 * Static, so every instance shares it; each return from waitForResponse increments it, and as
	 * a byte it wraps from 127 to -128.
	 */
	private static byte sendSeq;
	/**
	 * Transmit-side status holding one of the STATE_ constants; commandState separately holds the
	 * outcome that waitForResponse acts on.
	 */
	public int state = 0;
	public int commandState = 0;
	public int pendingCount = 0;
	/** 用于装载接收到的数据 */
	private byte[] receiveBuffer = new byte[2048];
	/**
	 * Length of the stored reply without its last two bytes; waitForResponse further subtracts the
	 * header length before copying.
	 */
	private int payloadLength;
	/**
	 * False while changeBaudrate waits for the old decode thread to end, and it stays false if
	 * that wait gives up.
	 */
	public boolean switching = true;
	public Object lock = new Object();
	/**
	 * Sample buffers shared with the decode thread; changeBaudrate also pushes wake-up buffers
	 * into it.
	 */
	public LinkedList sampleQueue = new LinkedList();
	private FrameFinder decodeThread = null;
	private SendThread trackThread = new SendThread(this);
	private ReceiveThread ioThread = new ReceiveThread(this);
	private PulseEncoder encoder = new PulseEncoder();
	private int pendingSamples = 0;
	/**
	 * Encoded samples of the last command, kept so a timed-out command can be resent without
	 * encoding it again.
	 */
	private short[] lastSamples = null;
	private byte[] lastCommand = null;

	private int sampleRate;

	public DecodeManager(int sampleRate) {
		super();
		Logger.logError(TAG, "create DM!" + this);
		this.sampleRate = sampleRate;
	}

	/**
	 * Refreshing lastTimestamp restarts the read-timeout window, and state 0 clears the timeout
	 * that caused the resend.
	 */
	private void queueSamples(short[] samples) {
		AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
		setState(0);
		trackThread.enqueue(samples);
	}

	/**
	 * 发送命令后，对返回结果的处理
	 * 
	 * @param response
	 *            回复数据存放的字节数组
	 * @param sendCmdLenth
	 *            回复数据开头需要跳过的长度
	 * @return 回复数据的长度，失败时为STATE_ERROR
	 */
	private int waitForResponse(byte[] response, int sendCmdLenth) {
		// Polls every 10 ms while commandState is 0; it returns only once commandState becomes
		// STATE_ERROR, STATE_READY or STATE_TIMEOUT.
		while (true) {
			// 如果传输成功或者是失败了..则退出循环
			if (this.commandState != 0) {
				if (commandState == STATE_ERROR) {
					sendSeq++;
					return STATE_ERROR;// 通讯失败返回
				} else if (commandState == STATE_READY) {//成功
					// Example: with autoGain, a 10-byte reply leaves payloadLength 8 after
					// onDataReceived and 6 here, copied from receiveBuffer[2]; response must hold
					// that many bytes.
					payloadLength = payloadLength - sendCmdLenth;
					System.arraycopy(receiveBuffer, sendCmdLenth, response, 0, payloadLength);
					sendSeq++;
					return payloadLength;
				} else if (commandState == STATE_TIMEOUT) {//传输命令过程中,超时退出循环
					// Buffered samples are dropped before returning, and the decoder is set to
					// state -1 only if the receive thread is waiting.
					decodeThread.queue.clear();
					if (isIoWaiting()) {
						decodeThread.setDecodeState(-1);
						Logger.logError(TAG, "Transcommand TimeOut!\r\n*************************************");
					}
					sendSeq++;
					return STATE_ERROR;
				} else if (commandState == STATE_WAIT_ACK) {
					// 如果因为某些原因,导致还处于等待状态
					if (isSendFailed()) {
						// A timeout with no retries left arrives here as WAIT_ACK and becomes an
						// error return only once the receive thread waits in mode -1.
						setCommandState(STATE_TIMEOUT);
					}
				} else if (commandState == STATE_RETRY) {//准备重试
					// After a resend, polling of state 0 resumes once the receive thread reports
					// mode -1 while waiting.
					if (isSendFailed()) {
						setCommandState(STATE_IDLE);
					}
				}
			} else {
				// Measured from AudioUtils.lastTimestamp, which sendCommand, queueSamples and
				// sendPadding refresh, so each resend gets a full readTimeout.
				if (SystemClock.elapsedRealtime() - AudioUtils.lastTimestamp > AudioConfig.readTimeout) {// 超过读取时间,认为超时
					setState(STATE_TIMEOUT);
				}

				try {
					Thread.sleep(10L);
				} catch (InterruptedException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}

			// RETRY_LIMIT 5 allows five resends; the audio restart happens on the third, when
			// retriesLeft is 3. With autoGain off or no retries left, commandState moves to
			// WAIT_ACK instead.
			if (state == STATE_TIMEOUT) {
				if (AudioConfig.autoGain && retriesLeft > 0) {
					// 重启Audio
					restartAudioDriver();
					Logger.logError(TAG, "通信超时   剩余重发次数:" + retriesLeft);
					--retriesLeft;
					// 重发之前一次的发送命令
					queueSamples(lastSamples);
					setCommandState(STATE_RETRY);
				} else {
					setCommandState(STATE_WAIT_ACK);
					setState(STATE_IDLE);
					Logger.logError(TAG, "通讯超时");
				}
			} else if (state == STATE_SENDING) {
				if (isSendFailed()) {
					setState(STATE_IDLE);
					sendPadding();
				}
			}
		}
	}

	private boolean isDecodeThreadDone() {
		// A null decoder counts as done, so changeBaudrate does not wait when no decoder exists.
		return this.decodeThread == null || this.decodeThread.getState() == Thread.State.TERMINATED;
	}

	private boolean isIoWaiting() {
		return (ioThread.getState() == Thread.State.WAITING);
	}

	/**
	 * Both must hold: the receive thread reports mode -1 and is parked in WAITING.
	 */
	private boolean isSendFailed() {
		return (ioThread.getMode() == -1) && (ioThread.getState() == Thread.State.WAITING);
	}

	/**
	 * Called by onDataReceived on a bad CRC or header. It requests a resend through STATE_SENDING
	 * while retries remain, otherwise ends the command through WAIT_ACK.
	 */
	private void retryOrFail() {
		restartAudioDriver();
		if (retriesLeft > 0) {
			Logger.logError(TAG, " 剩余重发次数:" + retriesLeft);
			--retriesLeft;
			setState(STATE_SENDING);
		} else {
			setCommandState(STATE_WAIT_ACK);
			setState(STATE_IDLE);
			Logger.logError(TAG, "通讯失败");
		}

	}

	private void restartAudioDriver() {
		// Acts only when retriesLeft is exactly 3, which after a reset to RETRY_LIMIT 5 is the
		// third retry; stop and start run together under AudioUtils.inputLock.
		if (retriesLeft == 3) {
			synchronized (AudioUtils.inputLock) {
				Logger.logError(TAG, "重启音频.....");
				try {

					AudioUtils.stop();
					Logger.logError(TAG, "卸载完毕.....");
					Thread.sleep(10L);
					Logger.logError(TAG, "准备启动.....");
					AudioUtils.start();
					Logger.logError(TAG, "启动完毕.....");
					Thread.sleep(10L);
				} catch (InterruptedException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
		}
	}

	public int getState() {
		return this.state;
	}

	/**
	 * 打开通信，主要是配置Track
	 * 
	 * @param chip
	 *            波特率
	 * @param sampleRateHz
	 *            采样率
	 * @return 音频配置的结果，等待被中断时为-4
	 */
	public int open(int chip, int sampleRateHz) {
		// The result of prepare is returned unchanged unless the wait below is interrupted; the
		// decoder is created after the send and receive threads start.
		int flag = AudioUtils.prepare(sampleRateHz);
		this.trackThread.start();
		this.trackThread.refreshTrack();
		this.ioThread.start();
		this.decodeThread = DecodeFactory.create(sampleRateHz, chip, this.sampleQueue, this);
		if (this.decodeThread != null) {
			this.decodeThread.start();
		} else {
			Logger.logDebug(TAG, "不支持当前波特率和采样率组合!");
		}

		// Timed waits of 10 ms give the send thread a chance to reach TIMED_WAITING and the
		// receive thread to reach BLOCKED; open returns even if neither does.
		synchronized (this) {
			try {
				if (this.trackThread.getState() != Thread.State.TIMED_WAITING) {
					super.wait(10L);
				}
				if (this.ioThread.getState() != Thread.State.BLOCKED) {
					super.wait(10L);
				}
				if (this.ioThread.getState() != Thread.State.BLOCKED) {
					super.wait(10L);
				}
			} catch (InterruptedException e) {
				flag = -4;
				ThrowableExtension.printStackTrace(e);
			}
		}

		return flag;
	}

	/**
	 * 数据接收完毕后调用
	 */
	public synchronized int onDataReceived(byte[] outBuf, int outLength) {
		int ret = 0;

		// An empty reply sets STATE_ERROR; the method returns 0 on every path.
		if ((outBuf == null) || (outLength <= 0)) {
			Logger.logDebug(TAG, "outBuf is null");
			setState(STATE_ERROR);
			return ret;
		}

		StringBuffer data = new StringBuffer();
		data.append(outBuf);
		Logger.logDebug(TAG, "接收到数据: length = " + outLength + ",data = " + ByteUtils.toHex(outBuf, outLength));

		if (!ByteUtils.checkCrc(outBuf, outLength)) {// CRC校验异常
			Logger.logDebug(TAG, "crc check false");
			retryOrFail();
			return ret;
		}
		// 发送流水号与接收流水号校验
		if (AudioConfig.autoGain) {
			if (!ByteUtils.isHeaderMatch(sendSeq, outBuf)) {
				Logger.logDebug(TAG, "sendId check false");
				retryOrFail();// 流水号不同，命令重发
				return ret;
			}
		}
		// outLength must not exceed the 2048-byte receiveBuffer, or arraycopy throws
		// IndexOutOfBoundsException.
		setState(STATE_READY);
		System.arraycopy(outBuf, 0, this.receiveBuffer, 0, outLength);
		payloadLength = outLength - 2;

		return ret;
	}

	public int sendCommand(byte[] cmdAryIn, int cmdLength, byte[] cmdAryOut, int cmdLengthOut, int timeOutMs) {
		int sendCmdLenth = 0;

		// Resets both status fields and the retry budget so nothing from the previous command
		// carries over.
		this.attempts = 0;
		this.setCommandState(STATE_IDLE);
		this.setState(STATE_IDLE);
		this.retriesLeft = RETRY_LIMIT;

		byte[] cmdToCrc;

		if (AudioConfig.autoGain) {
			// With autoGain the frame gets a header built from sendSeq, whose 2 bytes are skipped
			// in the reply; without it the command is copied as is and nothing is skipped.
			cmdToCrc = ByteUtils.packFrame(cmdAryIn, cmdLength, sendSeq);
			sendCmdLenth = 2;
		} else {// no forehead
			cmdToCrc = new byte[cmdLength];
			System.arraycopy(cmdAryIn, 0, cmdToCrc, 0, cmdLength);
		}
		byte[] cmdToSend = ByteUtils.appendCrc(cmdToCrc, cmdToCrc.length);

		Logger.logDebug(TAG, "sendCommand:" + ByteUtils.toHex(cmdToSend, cmdToSend.length));
		// 编码成声音数据
		this.lastCommand = cmdToSend;
		// cmdLengthOut is passed as the encoder's mode; a mode and rate pair that PulseEncoder
		// rejects makes encodeData return null.
		this.lastSamples = this.encoder.encodeData(cmdToSend, this.sampleRate, cmdLengthOut);
		Logger.logDebug(TAG, " transcommand : resetTime");
		// Set just before queueing, so the read timeout counts from this transmission.
		AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
		ReflectFileUtils.createInstance(cmdLength, cmdLengthOut);
		this.trackThread.enqueue(this.lastSamples);
		return waitForResponse(cmdAryOut, sendCmdLenth);

	}

	public void setState(int state) {
		this.state = state;
	}

	public synchronized int getCommandState() {
		return this.commandState;
	}

	public void setCommandState(int state) {
		this.commandState = state;
	}

	/**
	 * 改变通信波特率
	 * 
	 * @param chip
	 *            波特率
	 * @param sampleRateHz
	 *            采样率
	 * @return 是否已启动新的解码线程
	 */
	public boolean changeBaudrate(int chip, int sampleRateHz) {
		boolean flag1 = false;
		switching = false;
		long t1 = SystemClock.elapsedRealtime();

		// Every 100 ms, a 300-sample zero buffer is pushed and notified until the current decoder
		// has terminated; after 3000 ms the method returns false and switching stays false.
		short[] wakeSamples = new short[300];
		String str2;
		// 等待当前解码线程结束
		while (true) {// 同步
			synchronized (sampleQueue) {
				sampleQueue.add(wakeSamples);
				sampleQueue.notify();
			}
			if (isDecodeThreadDone()) {
				break;
			}
			if (SystemClock.elapsedRealtime() - t1 > 3000L) {
				str2 = "waiting to long to changeBaudrate!";
				Logger.logDebug(TAG, str2);
				return flag1;
			} else {
				try {
					Thread.sleep(100L);

				} catch (InterruptedException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
		}
		switching = true;

		// If the factory rejects the pair, decodeThread still points at the terminated old thread
		// and false is returned.
		FrameFinder created = DecodeFactory.create(sampleRateHz, chip, this.sampleQueue, this);
		if (created != null) {
			this.decodeThread = created;
			this.decodeThread.start();
			flag1 = true;
		} else {
			str2 = "不支持当前波特率和采样率组合!";
			Logger.logDebug(TAG, str2);
		}
		return flag1;

	}

	/**
	 * 改变采样率
	 * 
	 * @param chip
	 *            波特率
	 * @param sampleRateHz
	 *            采样率
	 * @return 音频配置的结果
	 */
	public int changeSampleRate(int chip, int sampleRateHz) {
		String str2;
		// 重新配置音频参数
		int flag = AudioUtils.prepare(sampleRateHz);
		// Only a prepare result of 1 continues. The returned value is prepare's result, so it can
		// be 1 even when the decoder switch failed.
		if (flag == 1) {// 音频配置成功
	        if (trackThread != null) {// 使用新的采样率与波特率,重新配置track
	            trackThread.refreshTrack();
	          }
	          if ((this.ioThread != null) && (this.ioThread.getReader() != null)){
	            this.ioThread.getReader().reset();
	          }

			// 改变采样率成功,改变波特率
			this.sampleRate = sampleRateHz;

			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				ThrowableExtension.printStackTrace(e);
			}
			if (changeBaudrate(chip, sampleRateHz)) {
				str2 = "切换采样率成功!";
			} else {
				str2 = "切换采样率失败!";
			}
		} else {
			str2 = "切换采样率失败!";
		}
		Logger.logDebug(TAG, str2);
		return flag;
	}

	/**
	 * pendingSamples is passed as buildPreamble's mode; a null result from buildPreamble is
	 * enqueued as is.
	 */
	public void sendPadding() {
		if (this.encoder != null) {
			short[] samples = this.encoder.buildPreamble(this.pendingSamples, this.sampleRate);
			AudioUtils.lastTimestamp = SystemClock.elapsedRealtime();
			this.trackThread.enqueue(samples);
		}
	}

	public void prepareSamples() {
		// Acts only when no encoded samples are cached but a command exists, encoding lastCommand
		// with pendingSamples as the mode.
		if ((this.lastSamples==null) && (this.encoder != null) && (this.lastCommand != null)) {
			this.lastSamples = this.encoder.encodeData(this.lastCommand,this.sampleRate, this.pendingSamples);
			queueSamples(this.lastSamples);
		}
	}
}
