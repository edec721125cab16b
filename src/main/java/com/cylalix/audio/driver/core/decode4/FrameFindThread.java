/*
 * Turns queued audio chunks into decoded frames on its own thread. run takes one chunk at a time
 * from sampleQueue, smooths it, quantizes it to -1, 0 or 1, and appends it to sampleBuffer.
 * searchSync finds a first edge. advanceSegment and findNextSegment then measure each following
 * run of equal-signed samples. classifySegment turns each run length into zero to three symbols,
 * and processSymbols parses them as sync tags, bit pairs and stop tags. Completed bytes go to the
 * owner through onDataReceived. currentState, written under this object's lock, picks which step
 * run takes next.
 */
package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.IV.audio.AudioUtils;
import com.cylalix.audio.driver.core.IV.common.ByteUtils;
import com.cylalix.audio.driver.core.IV.common.Config;
import com.cylalix.audio.driver.core.IV.common.FrameState;
import com.cylalix.audio.driver.core.IV.common.Logger;
import com.cylalix.audio.driver.core.IV.common.Profiler;
import com.cylalix.audio.driver.core.IV.common.RecentLog;

import java.util.LinkedList;

public class FrameFindThread extends Thread {
	private static final int SYNC_TAG_SIZE = 6;
	private static final int BYTE_BUFFER_SIZE = 2048;
	private static final int PCM_BLOCK_SIZE = 4096;
	private static final int BIT_BUFFER_SIZE = 8;
	/**
	 * Also the sample skip: searchSync moves currentIndex on by this much when no edge is found.
	 * Both searches look at most 3 * (searchSpan + 3) = 45 samples ahead.
	 */
	protected static int searchSpan = 12;

	public LinkedList sampleQueue = null;
	private int status = ReceiveThread.STATUS_RESET;

	/**
	 * Unread samples lie from currentIndex up to sampleCount. run shifts them to index 0 before
	 * each append, and shifts the positions in currentSegment by the same amount.
	 */
	protected short sampleBuffer[] = new short[PCM_BLOCK_SIZE * 2];
	protected int currentIndex = 0;
	protected int sampleCount = 0;

	protected int currentState = STATE_IDLE;
	protected static final int STATE_IDLE = 0;
	protected static final int STATE_LOCKED = 1;
	protected static final int STATE_RESET = -1;
	public static final int BIT_POSITIVE = 1;
	public static final int BIT_NEGATIVE = -1;
	public static final int BIT_ZERO = 0;
	protected static final int PHASE_SEARCH = 0;
	protected static final int PHASE_SYNCED = 1;
	protected static final int PHASE_RECEIVING = 2;
	/**
	 * currentSegment is the last measured run. nextSegment is scratch space that findNextSegment
	 * fills and advanceSegment swaps in.
	 */
	protected FrameState currentSegment = new FrameState();
	protected FrameState nextSegment = new FrameState();

	private String logTag = "FindThread";
	/**
	 * Window of unconsumed symbols from symbolStart to symbolCount. compactSymbols moves it to the
	 * front after every addSymbol.
	 */
	private int symbols[] = new int[SYNC_TAG_SIZE];
	protected int symbolCount = 0;
	protected int symbolStart = 0;
	protected int decodePhase = PHASE_SEARCH;
	/**
	 * Last symbol of the previous tag or bit pair; each bit value is decided relative to it.
	 */
	protected int lastSymbol = 0;
	protected byte buff[] = new byte[BYTE_BUFFER_SIZE];
	protected int buffIndex = 0;
	protected int bitIndex = 0;
	private int[] bitBuffer = new int[BIT_BUFFER_SIZE];
	private int frameCount = 0;

	protected DecodeManager owner;

	public FrameFindThread(LinkedList sampleQueue, DecodeManager owner) {
		this.sampleQueue = sampleQueue;
		this.owner = owner;
		this.owner.errorCount = 0;
	}

	/**
	 * 去除无声点，并将振幅标准化处理（大于阀值的按符号设为1或-1，其余设为0）
	 */
	public static void quantize(short[] buf) {
		for (int i = 0; i < buf.length; i++) {
			try {
				// Example: with a threshold of 100, the samples 250, -80 and -300 become 1, 0 and
				// -1.
				if (Math.abs(buf[i]) > Config.quantizeThreshold) {
					buf[i] = (short) (buf[i] > 0 ? 1 : -1);
				} else {
					buf[i] = 0;
				}
			} catch (Exception ex) {
				System.err.println("mCurrentIndex->" + i);
			}
		}
	}

	private void dumpSamples(short[] buf) {
		Logger.debug(logTag, "*********buf************");
		for (int i = 0; i < buf.length; i++) {
			System.out.print(buf[i]);
		}
		Logger.debug(logTag, "*********end************");
		Logger.debug(logTag, "");
	}

	private void pushBit(int bit) {
		bitBuffer[bitIndex++] = bit;
		if (bitIndex >= 8) {
			int octet = 0;
			// bits arrive least significant first
			for (int i = 0; i < 8; i++)
				octet = (octet << 1) | bitBuffer[7 - i];
			// The first bit pushed becomes bit 0, so the bits 1,0,0,0,0,0,0,0 give 0x01.
			buff[buffIndex++] = (byte) octet;
			bitIndex = 0;
		}
		// After every fourth completed byte, processSymbols expects a sync or stop tag instead of
		// another bit pair.
		if (buffIndex != 0 && buffIndex % 4 == 0
				&& bitIndex == 0) {
			decodePhase = PHASE_RECEIVING;
		}
	}

	private void compactSymbols() {
		processSymbols();
		// Moves the unconsumed symbols to the front. Example: start 4 and count 6 leave two
		// symbols at slots 0 and 1.
		for (int i = symbolStart, dst = 0; i < symbolCount; i++, dst++) {
			symbols[dst] = symbols[i];
		}
		symbolCount -= symbolStart;
		symbolStart = 0;
	}

	private void processSymbols() {
		int i;
		String errorDesc = null;
		switch (decodePhase) {
		case PHASE_SEARCH:
			// A sync tag needs at least four symbols past symbolStart.
			if (symbolCount < symbolStart + SYNC_TAG_SIZE - 2)
				break;
			for (i = symbolStart; i <= symbolCount - 4; ++i) {
				// The tag has the shape a,a,-a,a with a nonzero, for example 1,1,-1,1 or
				// -1,-1,1,-1.
				if (symbols[i] == BIT_ZERO || symbols[i] != symbols[i + 1])
					continue;
				if (symbols[i + 2] == BIT_ZERO
						|| symbols[i + 2] + symbols[i + 3] != BIT_ZERO
						|| symbols[i + 1] == symbols[i + 2])
					continue;
				// Consumes the four tag symbols. The tag's last symbol becomes the reference for
				// the first bit pair.
				symbolStart = i + SYNC_TAG_SIZE - 2;
				lastSymbol = symbols[i + 3];
				Logger.debug("tag", "发现同步帧 dm.decodeIndex:"
						+ (owner.errorCount + currentIndex) + " current->"
						+ currentIndex);
				decodePhase = PHASE_SYNCED;
				break;
			}
			// No tag was found. Only the last three symbols are kept, since they may begin a tag,
			// and leading zeros are dropped because a tag never starts with zero.
			if (decodePhase == PHASE_SEARCH) {
				for (; i < symbolCount; ++i) {
					if (symbols[i] != BIT_ZERO)
						break; // ready for lastETUEndWith
				}
				symbolStart = i;
			}
			break;
		case PHASE_SYNCED:
			if (lastSymbol == BIT_ZERO) {
				errorDesc = "lastETUEndWith == NONE";
				break;
			}
			if (symbolCount - symbolStart >= 2) {
				// A bit is a pair b,-b. It is 1 when b equals lastSymbol and 0 otherwise. Example:
				// with lastSymbol 1, the pair 1,-1 gives bit 1 and leaves lastSymbol -1; a
				// following 1,-1 then gives bit 0.
				if (symbols[symbolStart] != BIT_ZERO
						&& symbols[symbolStart + 1] + symbols[symbolStart] == BIT_ZERO) {
					// two transition: 0->1, 1->0, 0->-1, -1->0
					if (symbols[symbolStart] == lastSymbol) {
						pushBit(BIT_POSITIVE);
					} else {
						pushBit(BIT_ZERO);
					}

					lastSymbol = symbols[symbolStart + 1];
					symbolStart += 2;
					break;
				}
				// A nonzero symbol that does not start a pair can only begin the stop tag
				// a,a,a,-a. With fewer than four symbols it waits for more.
				if (symbols[symbolStart] != BIT_ZERO) {
					// 2 transtions
					if (symbolCount >= symbolStart + 4) {
						if (symbols[symbolStart + 2] == BIT_ZERO
								|| (symbols[symbolStart + 2] + symbols[symbolStart + 3]) != BIT_ZERO) {
							errorDesc = "等待停止帧出错 3和4不相反";
							break;
						}
						if (symbols[symbolStart + 2] != symbols[symbolStart + 1]) {
							errorDesc = "等待停止帧出错 2和3不相等";
							break;
						}
						finishFrame();
						Logger.debug("tag", "发现停止帧 dm.decodeIndex:"
								+ (owner.errorCount + currentIndex)
								+ " current->" + currentIndex);
						symbolStart += SYNC_TAG_SIZE - 2;
						decodePhase = PHASE_SEARCH;
					}
					break;
				}
				// no transition
				errorDesc = "buff none";
				break;
			}
			break;
		case PHASE_RECEIVING:
			// after every 4 bytes a sync tag or a stop tag is expected
			if (symbolCount - symbolStart >= 4) {
				// The first symbol must also be the opposite of lastSymbol. With a = -lastSymbol,
				// the shape a,a,-a,a is a sync tag (more bytes follow) and a,a,a,-a is a stop tag.
				if (symbols[symbolStart] == BIT_ZERO
						|| (symbols[symbolStart] + lastSymbol) != BIT_ZERO
						|| symbols[symbolStart + 1] != symbols[symbolStart]
						|| symbols[symbolStart + 2] == BIT_ZERO
						|| symbols[symbolStart + 2] + symbols[symbolStart + 3] != BIT_ZERO) {
					Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:"
							+ (owner.errorCount + currentIndex));
					errorDesc = "等待同步帧/停止帧 出错 12相等 34相反 不成立" + " , " + lastSymbol
							+ " " + symbols[symbolStart] + " "
							+ symbols[symbolStart + 1] + " "
							+ symbols[symbolStart + 2] + " "
							+ symbols[symbolStart + 3];
					break;
				} else if (symbols[symbolStart + 1] == symbols[symbolStart + 2]) {
					// stop tag
					Logger.debug("tag", "发现停止帧 dm.decodeIndex:"
							+ (owner.errorCount + currentIndex) + " current->"
							+ currentIndex);
					finishFrame();
				} else {
					// next sync
					decodePhase = PHASE_SYNCED;
					Logger.debug("tag", "发现同步帧 dm.decodeIndex:"
							+ (owner.errorCount + currentIndex) + " current->"
							+ currentIndex);
				}
				// The tag's last symbol becomes the reference for the next bit pair.
				lastSymbol = symbols[symbolStart + 3];
				symbolStart += 4;
				break;
			}
			break;
		}
		// Every error path goes through reportError, which drops collected bytes and sends run
		// back to searchSync.
		if (errorDesc != null) {
			// symbol error
			reportError(errorDesc);
		}
	}

	private void finishFrame() {
		// No complete byte was collected. A single pending 1 bit is discarded, a single 0 bit only
		// logs and marks a timestamp, and either way run goes back to searching.
		if (buffIndex == 0) {
			// optional L bit
			if (bitIndex == 1) {
				if (bitBuffer[0] == BIT_ZERO)
					waitFrame();
				else {
					bitIndex = 0;
				}
			}
			setCurrentState(STATE_IDLE);

		} else {
			Logger.debug("tag", "onPushDataFinish->>>buff:"
					+ ByteUtils.toHex(buff, buffIndex));
			// Passes buff itself with the count of valid bytes; the next frame refills it from
			// index 0.
			this.owner.onDataReceived(buff, buffIndex);
			Logger.error(getName(), RecentLog.dump());
			this.frameCount++;
			// Drops queued audio and sets STATE_RESET, so the next run iteration zeroes
			// currentIndex, sampleCount and errorCount.
			sampleQueue.clear();
			setCurrentState(STATE_RESET);
		}
		buffIndex = 0;
		bitIndex = 0;
		lastSymbol = 0;
		decodePhase = PHASE_SEARCH;
	}

	private void waitFrame() {
		Logger.debug(getName(), "等待帧");
		AudioUtils.markTimestamp();
	}

	protected int advanceSegment() {
		int nextPeekIndex;

		Profiler.startAnalyse();

		if (nextSegment == null) {
			setCurrentState(STATE_IDLE);
			return 0;
		}
		nextPeekIndex = findNextSegment();
		if (nextPeekIndex == -1) {
			Logger.debug("FindThread", "nextPeekIndex is -1!");
			setCurrentState(STATE_IDLE);
			return 0;
		}
		if (classifySegment(nextSegment) == 0) {
			setCurrentState(STATE_IDLE);
			return 0;
		}
		FrameState tmp;

		// findNextSegment only accepts a currentSegment marked speaking, and after the swap this
		// run is the current one.
		nextSegment.speaking = true;

		tmp = currentSegment;
		currentSegment = nextSegment;
		nextSegment = tmp;
		// After the swap, nextSegment holds the previous run, so currentIndex moves to that run's
		// end and run's compaction keeps the new current run's samples.
		currentIndex = nextSegment.writePos;

		Profiler.endAnalyse();

		return 0;
	}

	protected int classifySegment(FrameState segment) {
		// the segment length in samples decides how many symbols it carries
		int segDiff = segment.writePos - segment.readPos;
		int symbolCount;

		// A run that is too short adds a zero symbol and returns 0, and advanceSegment then falls
		// back to STATE_IDLE.
		if (segDiff < 9) {
			addSymbol(BIT_ZERO);
			return 0;
		} else if (segDiff <= 17) {
			// The symbol sign follows segment.silent: true gives 1 and false gives -1.
			addSymbol(segment.silent ? BIT_POSITIVE : BIT_NEGATIVE);
			symbolCount = 1;
		} else if (segDiff >= 18
				&& segDiff <= 30) {
			addSymbol(segment.silent ? BIT_POSITIVE : BIT_NEGATIVE);
			addSymbol(segment.silent ? BIT_POSITIVE : BIT_NEGATIVE);
			symbolCount = 2;
		} else if (segDiff >= 30
				&& segDiff <= 40) {
			addSymbol(segment.silent ? BIT_POSITIVE : BIT_NEGATIVE);
			addSymbol(segment.silent ? BIT_POSITIVE : BIT_NEGATIVE);
			addSymbol(segment.silent ? BIT_POSITIVE : BIT_NEGATIVE);
			symbolCount = 3;
		} else {
			addSymbol(BIT_ZERO);
			symbolCount = 0;
		}
		segment.sampleCount = symbolCount;
		return symbolCount;
	}

	protected synchronized void setCurrentState(int state) {
		currentState = state;
	}

	/**
	 * Logs the partial frame, then discards bytes and bits and returns to PHASE_SEARCH and
	 * STATE_IDLE.
	 */
	protected void reportError(String errorDesc) {
		Logger.error(getName(), errorDesc);
		Logger.error(getName(), RecentLog.dump());
		Logger.debug("tag", "onPushDataError->>>>>"
				+ (this.owner.errorCount + currentIndex) + "--------->");
		Logger.debug("tag", "has receive " + buffIndex + " byte, " + bitIndex
				+ " bit");
		Logger.debug("tag", "buff " + ByteUtils.toHex(buff, buffIndex));
		Logger.debug("tag",
				"CRC " + ByteUtils.verifyCrc(buff, buff.length));
		Logger.debug("tag",
				"------------------------------------------------------------->");
		setCurrentState(STATE_IDLE);
		buffIndex = 0;
		bitIndex = 0;
		lastSymbol = 0;
		decodePhase = PHASE_SEARCH;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Each symbol is parsed at once, so this call can change phase, push bits, finish a frame or
	 * report an error.
	 */
	protected void addSymbol(int value) {
		symbols[symbolCount++] = value;
		compactSymbols();
	}

	public synchronized int getCurrentState() {
		return currentState;
	}

	protected int findNextSegment() {
		int i, v, t, inSegment;
		int segStart = 0, segEnd = 0;
		int searchEnd;

		if (currentSegment == null)
			return -1;

		if (currentSegment.speaking == false)
			return -1;

		int length = 3 * (searchSpan + 3);

		searchEnd = currentSegment.writePos + length;

		// 1: looking for the segment start, 2: inside the segment
		inSegment = 1;
		int pValue = 0;

		// Zero samples are skipped. A run starts at a ±1 that is positive exactly when
		// currentSegment.silent is true, and it ends just before the first ±1 of the other sign.
		for (i = currentSegment.writePos + 1; i < searchEnd; i++) {
			v = sampleBuffer[i];

			if (Math.abs(v) == 1) {
				if (inSegment == 1 && ((v > 0) == currentSegment.silent)) {
					inSegment = 2; // in segment
					segStart = i;
					pValue = v > 0 ? 1 : 0;
				} else if (inSegment == 2) {
					t = v > 0 ? 1 : 0;
					if (t != pValue) {
						segEnd = i - 1;
						break;
					}
				}
			}
		}

		// If no end is found inside the window, the run is incomplete and -1 is returned.
		if (i >= searchEnd)
			return -1;

		nextSegment.readPos = segStart;
		nextSegment.writePos = segEnd;
		nextSegment.frameIndex = currentSegment.writePos;
		nextSegment.volume = sampleBuffer[nextSegment.frameIndex];
		// silent alternates between runs, so consecutive runs yield symbols of opposite sign.
		nextSegment.silent = (currentSegment.silent == true) ? false : true;

		return nextSegment.frameIndex;
	}

	protected boolean searchSync() {
		Profiler.startFind();

		boolean synced = false;

		int length = 3 * (searchSpan + 3);

		int searchStart = currentIndex;
		int searchEnd = currentIndex + length;
		// pos + 5 is read, so the scan stops five samples before sampleCount.
		int searchLimit = sampleCount - 5;
		int pos;

		pos = searchStart;

		while ((pos < searchEnd) && (pos < searchLimit)) {

			// An edge is two equal samples followed by the opposite sign somewhere in pos+3 to
			// pos+5; for example 1,1,0,0,-1 matches. The opposite part is stored as currentSegment
			// and yields two symbols.
			if (sampleBuffer[pos] == 1 && sampleBuffer[pos + 1] == 1
					&& (sampleBuffer[pos + 3] == -1
					|| sampleBuffer[pos + 4] == -1
					|| sampleBuffer[pos + 5] == -1)) {
				currentSegment.frameIndex = pos + 4;
				currentSegment.volume = sampleBuffer[currentSegment.frameIndex];
				currentSegment.readPos = pos + 3;
				currentSegment.writePos = pos + 5;
				currentSegment.sampleCount = 1;
				currentSegment.speaking = true;
				currentSegment.silent = false;

				// handle sync
				addSymbol(BIT_POSITIVE);
				addSymbol(BIT_NEGATIVE);
				synced = true;
				break;
			}

			if (sampleBuffer[pos] == -1 && sampleBuffer[pos + 1] == -1
					&& (sampleBuffer[pos + 3] == 1
					|| sampleBuffer[pos + 4] == 1
					|| sampleBuffer[pos + 5] == 1)) {
				currentSegment.frameIndex = pos + 4;
				currentSegment.volume = sampleBuffer[currentSegment.frameIndex];
				currentSegment.readPos = pos + 3;
				currentSegment.writePos = pos + 5;
				currentSegment.sampleCount = 1;
				currentSegment.speaking = true;
				currentSegment.silent = true;
				// handle sync
				addSymbol(BIT_NEGATIVE);
				addSymbol(BIT_POSITIVE);
				synced = true;
				break;
			}
			pos++;
		}

		if (synced)
			currentIndex = pos + 5;
		else {
			addSymbol(BIT_ZERO);
			currentIndex += searchSpan;
		}
		Profiler.endFind();

		return synced;
	}

	@Override
	public void run() {
		while (this.owner.ready) {
			synchronized (sampleQueue) {

				try {
					// Blocks only when nothing is queued and fewer than 100 unread samples remain;
					// a notify on the queue wakes it.
					if (sampleQueue.isEmpty() && (sampleCount - currentIndex) < 100)
						sampleQueue.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if ((sampleCount - currentIndex) < 100) {
					Profiler.startRead();

					// Example: currentIndex 300 and sampleCount 350 move 50 samples to slots 0 to
					// 49 and add 300 to owner.errorCount. owner.errorCount therefore holds the
					// absolute offset of slot 0, which the logs use.
					this.owner.errorCount += currentIndex;
					for (int i = currentIndex, j = 0; i < sampleCount; i++, j++) {
						sampleBuffer[j] = sampleBuffer[i];
					}

					currentSegment.frameIndex -= currentIndex;
					currentSegment.readPos -= currentIndex;
					currentSegment.writePos -= currentIndex;
					sampleCount -= currentIndex;
					currentIndex = 0;

					try {
						short[] data;
						// Takes one chunk per iteration. An exception while reading it skips the
						// state step for this round.
						if (sampleQueue.isEmpty() == false) {
							data = (short[]) sampleQueue.poll();
							ByteUtils.smooth(data, 0, data.length);
							quantize(data);
							System.arraycopy(data, 0, sampleBuffer,
									sampleCount, data.length);
							sampleCount += data.length;
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					Profiler.endRead();
				}

				// STATE_RESET clears the indices, STATE_IDLE looks for an edge, and STATE_LOCKED
				// follows runs until a measurement fails.
				switch (currentState) {
				case STATE_RESET:
					Logger.debug(getName(), "解码开始,重置index");
					currentIndex = 0;
					sampleCount = 0;
					this.owner.errorCount = 0;
					setCurrentState(STATE_IDLE);
					break;
				case STATE_IDLE:
					if (searchSync()) {
						setCurrentState(STATE_LOCKED);
					}
					break;
				case STATE_LOCKED:
					advanceSegment();
					break;
				}
			}
		}
		Logger.error("findThread", "findThread exit!");
	}
}
