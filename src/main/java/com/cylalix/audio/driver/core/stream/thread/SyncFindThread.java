/*
 * Turns queued raw sample blocks into data frames for the DecodeManager. Each block is low-pass
 * filtered, reduced to -1/0/1, and appended to the samples buffer. A sync search is followed by
 * measuring how long each sign run lasts between sign changes, and each run becomes zero to three
 * symbols. The symbols pass through a six-slot window whose phase machine recognises sync,
 * data-bit and stop patterns. Bits are packed into bytes, and at a stop pattern the bytes go to
 * decoder.receiveData. The state field picks what each loop pass does: search, peek at the next
 * segment, or reset. currentSegment and nextSegment are swapped so each segment starts where the
 * last one ended.
 */
package com.cylalix.audio.driver.core.stream.thread;

import com.cylalix.audio.driver.core.dovila.device2.AudioUtils;
import com.cylalix.audio.driver.core.util3.AudioConfig;
import com.cylalix.audio.driver.core.util3.AudioConstants;
import com.cylalix.audio.driver.core.util3.LogHistory;
import com.cylalix.audio.driver.core.util3.Logger;
import com.cylalix.audio.driver.core.util3.ByteUtils;
import com.cylalix.audio.driver.core.util3.Profiler;

import java.util.LinkedList;

/**
 * 寻找同步帧的线程
 *
 */
public class SyncFindThread extends Thread {
	/**
	 * A search or segment scan covers 3 * (12 + 3) = 45 samples, and a failed sync search advances
	 * by 12, so consecutive searches overlap.
	 */
	protected static int SAMPLE_SPAN = 12;

	private static final int SYMBOL_WINDOW_SIZE = 6;
	private static final int FRAME_BUFFER_SIZE = 2048;
	private static final int SAMPLE_BUFFER_SIZE = 1024 * 4;
	private static final int BITS_PER_BYTE = 8;

	/**
	 * advanceSegment and reportError pass STEP_INIT, whose value 0 equals STATE_SEARCH, so both
	 * send the loop back to searching.
	 */
	public static final int STATE_RESET = -1; // 重置索引
	public static final int STATE_PEEK = 1; // 处理segement
	public static final int STATE_SEARCH = 0; // 寻找同步字

	protected static final int STEP_FIND_SYNC = 0; // 查找同步帧
	protected static final int STEP_WAIT_STOP = 1; // 等待停止帧
	protected static final int STEP_UNSET = -1; // 未设置

	/**
	 * Values for phase, which also takes STEP_WAIT_STOP (1, the same value as STEP_SYNC_WAIT)
	 * while data bits are being received.
	 */
	protected static final int STEP_INIT = 0;
	protected static final int STEP_SYNC_WAIT = 1;
	protected static final int STEP_RESYNC = 2;

	public LinkedList inputQueue = null;
	private int lastIndex = -1;

	/**
	 * decodeIndex is the next unanalysed position and sampleCount the filled length; run shifts
	 * the unanalysed tail to the front when fewer than 100 samples remain.
	 */
	protected short[] samples = new short[8192];
	protected int decodeIndex = 0;
	protected int sampleCount = 0;

	protected int state = STATE_SEARCH;

	protected AudioConfig currentSegment = new AudioConfig();
	protected AudioConfig nextSegment = new AudioConfig();

	private String threadName = "FindThread";

	/**
	 * Symbols from windowStart up to windowCount are unconsumed; every push is processed at once
	 * and then shifted back to index 0.
	 */
	private int symbolWindow[] = new int[SYMBOL_WINDOW_SIZE];
	protected int windowCount = 0;
	protected int windowStart = 0;
	protected int phase = STEP_INIT;
	protected int lastSymbol = 0;

	/**
	 * Bits collect in frameBits until eight form a byte in frameBytes.
	 */
	protected byte[] frameBytes = new byte[FRAME_BUFFER_SIZE];
	protected int frameByteCount = 0;
	protected int frameBitCount = 0;
	private int frameBits[] = new int[BITS_PER_BYTE];
	private int frameCount = 0;

	protected DecodeManager decoder;

	public SyncFindThread(LinkedList inputQueue, DecodeManager decoder) {
		super();
		this.inputQueue = inputQueue;
		this.decoder = decoder;
		// pendingCount accumulates samples discarded by compaction, so pendingCount + decodeIndex
		// in the log lines is a position from the start of reception.
		decoder.pendingCount = 0;
	}


	/**
	 * Done in place: a sample whose magnitude exceeds AudioConstants.readTimeout becomes its sign,
	 * and every other sample becomes 0.
	 */
	public static void binarize(short[] buf) {

		for (int i = 0; i < buf.length; i++) {
			try{
				if (Math.abs(buf[i]) > AudioConstants.readTimeout) {
					buf[i] = (short) (buf[i] > 0 ? 1 : -1);
				}else{
					buf[i] = 0;
				}
			}catch(Exception e){
				System.err.println("mCurrentIndex->"+i);
			}
		}
	}


	private void dumpBuffer(short[] buf) {
		Logger.logDebug(threadName, "*********buf************");
		for (int i = 0; i < buf.length; i++) {
			System.out.print(buf[i]);
		}

		Logger.logDebug(threadName, "*********end************");
		Logger.logDebug(threadName, "");
	}


	/**
	 * The first bit received becomes the least significant bit: bits 1,0,0,0,0,0,0,0 give 0x01.
	 */
	private void pushBit(int i) {
		frameBits[frameBitCount++] = i;
		// 如果一个Byte满, 加入数据列表
		if (frameBitCount >= BITS_PER_BYTE) {
			int buff = 0;
			for (int j = 0; j < BITS_PER_BYTE; j++) {
				buff <<= 1;
				buff |= frameBits[BITS_PER_BYTE - 1 - j];
			}

			frameBytes[frameByteCount++] = (byte) buff; // 将数据加入本帧的数据包
			frameBitCount = 0; // 新的Byte开始
		}

		// After every fourth complete byte (4, 8, 12…) the next symbols must be a sync or stop
		// pattern rather than data.
		if (frameByteCount != 0 && frameByteCount % 4 == 0 && frameBitCount == 0) {
			phase = STEP_RESYNC;
		}
	}

	/**
	 * processWindow consumes at most one pattern per call, so each pushed symbol moves the machine
	 * at most one step before the leftovers are shifted down.
	 */
	private void compactWindow() {
		processWindow();

		for (int i = windowStart, j = 0; i < windowCount; i++, j++) {
			symbolWindow[j] = symbolWindow[i];
		}

		windowCount -= windowStart;
		windowStart = 0;
	}

	/**
	 * Returns early when too few symbols are buffered; patterns that do not match break out of the
	 * switch to reportError.
	 */
	private void processWindow() {

		String errorMsg = "";

		switch (phase) {
		case STEP_INIT: // 查找同步帧
			// 序列长度不足
			if (windowCount < windowStart + 4) {
				return;
			}

			int i;
			// Matches e.g. 1,1,-1,1: a non-zero pair of equal symbols, then an opposite pair whose
			// first symbol differs from the second. The fourth symbol becomes lastSymbol.
			for (i = windowStart; i <= windowCount - 4; i++) {
				// 查找模式: 前两个相同且非零, 后两个相反, 第二和第三个不同
				if (symbolWindow[i] != 0 && symbolWindow[i] == symbolWindow[i + 1] && symbolWindow[i + 2] != 0
						&& symbolWindow[i + 2] + symbolWindow[i + 3] == 0 && symbolWindow[i + 1] != symbolWindow[i + 2]) {
					windowStart = i + 4;
					lastSymbol = symbolWindow[i + 3];
					Logger.logDebug("tag", "发现同步帧 dm.decodeIndex:" + (decoder.pendingCount + this.decodeIndex) + " current->" + this.decodeIndex);
					phase = STEP_WAIT_STOP;
					break;
				}
			}

			// 如果没有找到, 从扫描结束处移除头部0
			if (phase == STEP_INIT) {
				// With no match, i ends at windowCount - 3; that tail, minus leading zeros, stays
				// for the next push.
				for (windowStart = i; windowStart < windowCount && symbolWindow[windowStart] == 0; windowStart++)
					;
			}
			return;
		case STEP_WAIT_STOP: // 查找停止帧
			// A data bit is judged against the previous symbol, so a zero lastSymbol cannot be
			// decoded.
			if (lastSymbol == 0) {
				errorMsg = "lastETUEndWith == NONE";
				break;
			}

			// 序列长度不足
			if (windowCount - windowStart < 2) {
				return;
			}

			// A bit is an opposite pair. With lastSymbol 1, the pair 1,-1 gives bit 1 and sets
			// lastSymbol to -1; the next pair 1,-1 then gives bit 0.
			if (symbolWindow[windowStart] != 0 && symbolWindow[windowStart + 1] + symbolWindow[windowStart] == 0) {
				if (symbolWindow[windowStart] == lastSymbol) { // 接收bit"1"
					pushBit(1);
				} else { // 接收bit"0"
					pushBit(0);
				}

				lastSymbol = symbolWindow[windowStart + 1];
				windowStart += 2;
				return;
			}
			// 接收停止帧
			else if (symbolWindow[windowStart] != 0) {
				if (windowCount < windowStart + 4) {
					return;
				}

				// A stop needs four symbols whose third and fourth are opposite and whose third
				// equals the second, e.g. 1,1,1,-1.
				if (symbolWindow[windowStart + 2] != 0 && symbolWindow[windowStart + 2] + symbolWindow[windowStart + 3] == 0) {
					if (symbolWindow[windowStart + 2] == symbolWindow[windowStart + 1]) {
						finishFrame();
						Logger.logDebug("tag", "发现停止帧 dm.decodeIndex:" + (decoder.pendingCount + this.decodeIndex) + " current->" + this.decodeIndex);
						windowStart += 4;
						phase = STEP_INIT;
						return;
					}

					errorMsg = "等待停止帧出错 2和3不相等";
				} else {
					errorMsg = "等待停止帧出错 3和4不相反";
				}

			} else {
				errorMsg = "buff none";
			}

			break;
		case STEP_RESYNC: // 查找下一个同步帧
		{
			// 序列长度不足
			if (windowCount - windowStart < 4) {
				return;
			}

			// With lastSymbol 1, the sequence -1,-1,1,-1 is a sync and data continues, while
			// -1,-1,-1,1 is a stop. finishFrame resets phase, but the four symbols are still
			// consumed.
			if (symbolWindow[windowStart] != 0 && symbolWindow[windowStart] + lastSymbol == 0
					&& symbolWindow[windowStart + 1] == symbolWindow[windowStart] && symbolWindow[windowStart + 2] != 0
					&& symbolWindow[windowStart + 2] + symbolWindow[windowStart + 3] == 0) {
				// 第二和第三个相同: 停止帧
				if (symbolWindow[windowStart + 1] == symbolWindow[windowStart + 2]) {
					Logger.logDebug("tag", "发现停止帧 dm.decodeIndex:" + (decoder.pendingCount + this.decodeIndex) + " current->" + this.decodeIndex);
					finishFrame();
				}
				// 同步成功
				else {
					phase = STEP_WAIT_STOP;
					Logger.logDebug("tag", "发现同步帧 dm.decodeIndex:" + (decoder.pendingCount + this.decodeIndex) + " current->" + this.decodeIndex);
				}

				lastSymbol = symbolWindow[windowStart + 3];
				windowStart += 4;
				return;
			}

			Logger.logDebug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (decoder.pendingCount + this.decodeIndex));
			errorMsg = "等待同步帧/停止帧 出错 12相等 34相反 不成立 , " + lastSymbol + " " + symbolWindow[windowStart] + " " + symbolWindow[windowStart + 1] + " "
					+ symbolWindow[windowStart + 2] + " " + symbolWindow[windowStart + 3];
			break;
		}
		default:
			return;
		}

		// 解码语法错
		reportError(errorMsg);
	}

	/**
	 * An empty frame only returns to searching, calling waitForFrame when the sole bit was 0. A
	 * frame with bytes goes to the decoder, queued input is cleared, and STATE_RESET makes run
	 * discard all buffered samples.
	 */
	private void finishFrame() {
		// 空帧当成默认的停止帧
		if (frameByteCount == 0) {
			// 刷新状态
			if (frameBitCount == 1) {
				if (frameBits[0] == 0) {
					waitForFrame(); // 等待帧
				}
			}
			setFindState(STATE_SEARCH);
		}
		// 完整的数据包, 接收数据完成
		else {
			// 将解码结束的数据交给decoder
			Logger.logDebug("tag","onPushDataFinish->>>buff:"+ByteUtils.toHexString(frameBytes, frameByteCount));
			decoder.receiveData(frameBytes, frameByteCount);
			Logger.logError(this.getName(), LogHistory.dumpHistory());
			frameCount++;
			this.inputQueue.clear();
			setFindState(STATE_RESET);
		}

		// 准备读取下一帧
		frameByteCount = 0;
		frameBitCount = 0;
		lastSymbol = 0;
		phase = STEP_INIT;
	}

	private void waitForFrame() {
		Logger.logDebug(this.getName(), "等待帧");
		AudioUtils.setBaseTime();
	}

	protected int advanceSegment() {
		Profiler.markAnalyseStart();

		if (nextSegment == null) {
			setFindState(STEP_INIT);
			return 0;
		}

		if (findNextSegmentIndex() == -1) {
			Logger.logDebug("FindThread", "nextPeekIndex is -1!");
			setFindState(STEP_INIT);
			return 0;
		}

		int ret = decodeSegment(nextSegment);
		if (ret == 0) {
			setFindState(STEP_INIT);
			return 0;
		}

		// After the swap, nextSegment holds the old current segment, so decodeIndex moves to the
		// previous segment's end rather than the new one's.
		nextSegment.isRecording = true;
		AudioConfig tmp = currentSegment;
		currentSegment = nextSegment;
		nextSegment = tmp;

		decodeIndex = nextSegment.offset;

		Profiler.markAnalyseEnd();
		return 0;
	}

	/**
	 * The run length is offset - frameSize. Below 9 or above 40 it yields symbol 0, 9–17 one
	 * symbol, 18–30 two, and 31–40 three, each +1 if isPlaying and -1 otherwise. For example,
	 * frameSize 100 and offset 120 give 20, which pushes two symbols.
	 */
	protected int decodeSegment(AudioConfig segment) {
		int offset = segment.offset - segment.frameSize;

		// Returning 0 here leaves bufferSize unchanged, and advanceSegment treats a 0 return as
		// lost sync.
		if (offset < 9) {
			pushSymbol(0);
			return 0;
		}

		if (offset <= 17) {
			pushSymbol(segment.isPlaying ? 1 : -1);
			segment.bufferSize = 1;
			return 1;
		}

		if (offset >= 18 && offset <= 30) {

			pushSymbol(segment.isPlaying ? 1 : -1);
			pushSymbol(segment.isPlaying ? 1 : -1);
			segment.bufferSize = 2;
			return 2;

		}

		if (offset <= 40) {
			pushSymbol(segment.isPlaying ? 1 : -1);
			pushSymbol(segment.isPlaying ? 1 : -1);
			pushSymbol(segment.isPlaying ? 1 : -1);
			segment.bufferSize = 3;
			return 3;
		}

		pushSymbol(0);
		segment.bufferSize = 0;
		return 0;
	}

	/**
	 * Synchronized so getFindState, called from other threads, sees the latest value.
	 */
	protected synchronized void setFindState(int state) {
		this.state = state;
	}

	protected void reportError(String err) {
		Logger.logError(this.getName(), err);
		Logger.logError(this.getName(), LogHistory.dumpHistory());
		Logger.logDebug("tag", "onPushDataError->>>>>"  + (decoder.pendingCount + decodeIndex) + "--------->");

		Logger.logDebug("tag", "has receive " + frameByteCount + " byte, " + frameBitCount + " bit");
		Logger.logDebug("tag", "buff " + ByteUtils.toHexString(frameBytes, frameByteCount));
		Logger.logDebug("tag", "CRC " + ByteUtils.verifyCrc(frameBytes, frameBytes.length));
		Logger.logDebug("tag", "------------------------------------------------------------->");

		// The partial frame and phase are reset, but symbols still in the window are kept.
		setFindState(STEP_INIT);
		frameByteCount = 0;
		frameBitCount = 0;
		lastSymbol = 0;
		phase = STEP_INIT;
	}

	public int getLastIndex() {
		return lastIndex;
	}

	protected void pushSymbol(int s) {

		symbolWindow[windowCount++] = s;
		compactWindow();
	}

	public synchronized int getFindState() {
		return state;
	}

	/**
	 * Scans offset+1 up to offset+44. The first ±1 sample whose sign is positive exactly when
	 * currentSegment.isPlaying is true marks the start. The first later sample of the other sign
	 * ends the run one sample earlier. Example: offset 50, isPlaying false, -1 at 53 and +1 at 70
	 * give frameSize 53 and offset 69.
	 */
	protected int findNextSegmentIndex() {
		if (currentSegment == null)
			return -1;
		if (!currentSegment.isRecording)
			return -1;

		int segmentOffset = currentSegment.offset;
		int segmentLength = currentSegment.offset + 3 * (SAMPLE_SPAN + 3);

		int first = currentSegment.offset + 1;
		int sampleBuffer = currentSegment.offset;
		int nextSegmentIndex = currentSegment.offset;
		int lastSampleIndex = currentSegment.offset;
		boolean isFirst = true;
		boolean lastDiffPlaying = false;

		for (nextSegmentIndex = first; nextSegmentIndex < segmentLength; nextSegmentIndex++) {
			short buff = samples[nextSegmentIndex];

			if (Math.abs(buff) == 1) {
				if (isFirst && (buff > 0) == currentSegment.isPlaying) {
					sampleBuffer = nextSegmentIndex;
					lastDiffPlaying = buff > 0;
					isFirst = false;
				} else if (!isFirst && (buff > 0) != lastDiffPlaying) {
					lastSampleIndex = nextSegmentIndex - 1;
					break;
				}
			}
		}

		if (nextSegmentIndex >= segmentLength) {
			return -1;
		}

		// Returns -1 before this point when no ending sign change occurs within the range, leaving
		// nextSegment untouched.
		nextSegment.frameSize = sampleBuffer;
		nextSegment.offset = lastSampleIndex;
		nextSegment.sampleRate = segmentOffset;
		nextSegment.bitsPerSample = samples[segmentOffset];
		nextSegment.isPlaying = !currentSegment.isPlaying;

		return segmentOffset;
	}

	/**
	 * Looks for two equal ±1 samples followed by the opposite sign at i+3, i+4 or i+5, and stops
	 * five samples short of sampleCount so i+5 stays filled. If samples 10 and 11 are 1 and sample
	 * 14 is -1, the segment ends at 15 and decodeIndex becomes 15.
	 */
	protected boolean searchSyncWord() {

		Profiler.markFindStart();

		int i;
		boolean find = false;
		for (i = this.decodeIndex; i < this.decodeIndex + 3 * (SAMPLE_SPAN + 3) && i < this.sampleCount - 5; i++) {

			// 查找同步字
			if ((samples[i] == 1 && samples[i + 1] == 1) && (samples[i + 3] == -1 || samples[i + 4] == -1 || samples[i + 5] == -1)) {
				currentSegment.sampleRate = i + 4;
				currentSegment.bitsPerSample = samples[i + 4];
				currentSegment.frameSize = i + 3;
				currentSegment.offset = i + 5;
				currentSegment.bufferSize = 1;
				currentSegment.isRecording = true;
				currentSegment.isPlaying = false;

				pushSymbol(1);
				pushSymbol(-1);
				this.decodeIndex = i + 5;
				find = true;
				break;
			} else if (samples[i] == -1 && samples[i + 1] == -1 && (samples[i + 3] == 1 || samples[i + 4] == 1 || samples[i + 5] == 1)) {
				currentSegment.sampleRate = i + 4;
				currentSegment.bitsPerSample = samples[i + 4];
				currentSegment.frameSize = i + 3;
				currentSegment.offset = i + 5;
				currentSegment.bufferSize = 1;
				currentSegment.isRecording = true;
				currentSegment.isPlaying = true;

				pushSymbol(-1);
				pushSymbol(1);
				this.decodeIndex = i + 5;
				find = true;
				break;
			}
		}

		// On failure a zero symbol is pushed, which keeps the window machine advancing.
		if (!find) {
			pushSymbol(0);
			this.decodeIndex += SAMPLE_SPAN;
		}

		Profiler.markFindEnd();
		return find;
	}

	@Override
	public void run() {
		while (this.decoder.ready) {

			// 设置信号量, 等待读取数据
			synchronized (this.inputQueue) {				
				// Waits only when nothing is queued and fewer than 100 unanalysed samples remain;
				// the check is not repeated after waking.
				if (this.inputQueue.isEmpty() && this.sampleCount - this.decodeIndex < 100) {
					try {
						this.inputQueue.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// 读取缓存中剩余的数据
				if (this.sampleCount - this.decodeIndex < 100) {	
					Profiler.markReadStart();

					// With decodeIndex 4000 and sampleCount 4050, the 50 remaining samples move to
					// 0–49 and pendingCount grows by 4000. currentSegment indices shift by the
					// same amount so they stay valid.
					this.decoder.pendingCount += this.decodeIndex;
					// 清理已经分析过的数据
					for (int i = this.decodeIndex, j = 0; i < this.sampleCount; j++, i++) {
						this.samples[j] = this.samples[i];
					}

					this.currentSegment.sampleRate -= this.decodeIndex;
					this.currentSegment.frameSize -= this.decodeIndex;
					this.currentSegment.offset -= this.decodeIndex;
					this.sampleCount -= this.decodeIndex;
					this.decodeIndex = 0;

					try {
						if (!this.inputQueue.isEmpty()) {
							// Only one queued block is appended per loop pass; a failure skips
							// that pass's state step.
							short buff[] = (short[]) this.inputQueue.poll();
							ByteUtils.lowPassFilter(buff, 0, buff.length);
							binarize(buff);
							System.arraycopy(buff, 0, this.samples, this.sampleCount, buff.length);
							sampleCount += buff.length;
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					Profiler.markReadEnd();
				}

				switch (this.state) {
				case STATE_SEARCH:
					if (searchSyncWord()) {
						setFindState(STATE_PEEK);
					}
					break;
				case STATE_PEEK:
					advanceSegment();
					break;
				case STATE_RESET: // 重置索引
				{
					Logger.logDebug(this.getName() , "解码开始,重置index");
					// Starts the buffer over after a finished frame, so sample positions count
					// from the start of the next frame.
					this.decodeIndex = 0;
					this.sampleCount = 0;
					this.decoder.pendingCount = 0;

					setFindState(STATE_SEARCH);
				}
				break;
				default:
					break;
				}
			}
		}

		Logger.logError("findThread", "findThread exit!");
	}

}
