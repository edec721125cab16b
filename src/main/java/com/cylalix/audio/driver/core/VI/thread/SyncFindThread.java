/*
 * Turns queued audio blocks into frame bytes. run waits on sampleQueue, moves unread samples to
 * the front of samples, and appends one block after smoothing it and reducing it to -1/0/1. It
 * then drives a three-state loop: scanForSync looks for a sync edge, and advance measures each
 * following run of same-sign samples. Those runs become 1 to 3 symbols, or a neutral one for
 * noise. Each pushed symbol lets processSymbols take one step of a phase machine that turns
 * transitions into bits and bits into bytes, handing them to session.receiveData when it sees a
 * stop pattern. session.pending counts discarded samples, so logged positions are absolute.
 */
package com.cylalix.audio.driver.core.VI.thread;

import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.util.AudioConfig;
import com.cylalix.audio.driver.core.VI.util.Constants;
import com.cylalix.audio.driver.core.VI.util.DataUtils;
import com.cylalix.audio.driver.core.VI.util.Logger;
import com.cylalix.audio.driver.core.VI.util.Profiler;
import com.cylalix.audio.driver.core.VI.util.RecentLog;

import java.util.LinkedList;

public class SyncFindThread  extends Thread {

    // 原始采样缓冲区的基准大小，实际分配两倍。
	private static final int SAMPLES_BUFFER_SIZE = 4 * 1024;	
	/**
	 * symbolBuffer has room for 6 symbols; compactSymbols runs after every push and shifts the
	 * unconsumed tail back to index 0.
	 */
	private static final int ETU_BUFFER_SIZE = 6;
	private static final int FRAME_BUFFER_SIZE = 2 * 1024;
	private static final int BIT_COUNT = 8;
	
	/**
	 * Search windows span (12 + 3) * 3 = 45 samples; a failed sync scan advances samplePos by 12.
	 */
	protected static int DEFAULT_FRAME_LENGTH = 12;
	/**
	 * The pattern checks rely on POSITIVE + NEGATIVE == NEUTRAL (1 + -1 = 0): for a nonzero a, the
	 * test a + b == NEUTRAL means b is the opposite sign.
	 */
	public static final int STATE_POSITIVE = 1;
    public static final int STATE_NEGATIVE = -1;
    public static final int STATE_NEUTRAL = 0;
    protected static final int DECODE_STATE_INITIAL = 0;
	protected static final int DECODE_STATE_INCOMPLETE_FRAME = 1;
	protected static final int DECODE_STATE_INVALID_FRAME = -1;
	protected static final int PROCESS_PHASE_FIND_SYNC_FRAME = 0;
	protected static final int PROCESS_PHASE_SYNC_FRAME_FOUND = 1;
	protected static final int PROCESS_PHASE_DISPATCH_TO_DECODER = 2;

	private String name = "FindThread";

    // ETU（symbol）是上一次一致扫描中方波的个数
	private int[] symbolBuffer = new int[ETU_BUFFER_SIZE];
	protected int symbolCount = 0;

	// start index in 'symbolBuffer' to decode from
	protected int symbolStart = 0;

	// decode phase
	protected int phase = PROCESS_PHASE_FIND_SYNC_FRAME;

	// the value of ETU/Symbol at ending of last byte
	protected int lastSymbol = STATE_NEUTRAL;

	// decoded bytes of the current frame
	protected byte[] buffer = new byte[FRAME_BUFFER_SIZE];
	protected int byteCount = 0;
	
	// 当前字节已收到的比特数。
	protected int bitCount = 0;

	// bit缓冲区
	private int[] bits = new int[BIT_COUNT];

	private int completeFrameCount = 0;

	// ----- Input -----	
	// Reader thread write to queue.
	// Decoder threads read from queue.

	protected DecodeManager session;

	public LinkedList sampleQueue = null;

	private int exitCode = -1;

	// 上一帧的状态
	protected AudioConfig currentSegment = new AudioConfig();

	protected AudioConfig nextSegment = new AudioConfig();

	/*
	 * The sample index. Where we start with the current decode. Always >= 0.
	 */
	protected int samplePos = 0;

	/*
	 * The Size of the sample buffer. Decoding starts with samplePos limited by
	 * this value
	 */
	protected int sampleCount = 0;

	/** The decoding steps FSM */
	protected int decodeState = DECODE_STATE_INITIAL;

	/**
	 * Holds 8192 binarized samples; indexes samplePos..sampleCount-1 are still unread.
	 */
	protected short samples[] = new short[SAMPLES_BUFFER_SIZE * 2];

	public SyncFindThread(LinkedList sampleQueue, DecodeManager session) {
		this.sampleQueue = sampleQueue;
		this.session = session;
		session.pending = 0;
	}

	/**
	 * A sample whose magnitude exceeds Constants.readTimeout becomes its sign, and everything else
	 * becomes 0. With a threshold of 200, 300 becomes 1, -450 becomes -1 and -150 becomes 0.
	 */
	public static void binarize( short []samples) {
		for (int i = 0; i < samples.length; i++) {
			try {				
				if (Math.abs(samples[i]) > Constants.readTimeout) {
					samples[i] = (short) (samples[i] > 0 ? 1 : -1);
				} else {
					samples[i] = 0;
				}
			} catch (Exception e) {
				System.err.println("mCurrentIndex->" + i);
			}
		}		
	}

	/**
	 * Dump buffer.
	 */
	@SuppressWarnings("unused")
	private void dumpBuffer(short []buff){
		Logger.debug(name, "*********buf************");
		for(int i=0;i<buff.length;i++){
			System.out.print(buff[i]);
		}
		Logger.debug(name, "*********end************");
		Logger.debug(name, "");		
	}
	
	private void pushBit(int bit) {
		// Bits are stored in arrival order, and the loop puts bits[7] in the high bit and bits[0]
		// in the low bit. So receiving 1,0,0,0,0,0,0,0 yields 0x01.
		bits[bitCount++] = bit;
		if (bitCount >= BIT_COUNT) {
			int b = 0;
			// 从最高位开始压入
			for (int i = 0; i < BIT_COUNT; ++i) {
				b <<= 1;
				b |= bits[BIT_COUNT - 1 - i];
			}
			buffer[byteCount++] = (byte) b;
			bitCount = 0;
		}
		
		// After every 4th complete byte (4, 8, ...), the next symbols must form a sync or stop
		// pattern, so data arrives in 4-byte groups.
		if ((byteCount != 0 && (byteCount % 4) == 0) && bitCount == 0) {
			// at ending of byte
			phase = PROCESS_PHASE_DISPATCH_TO_DECODER;
		}
	}

	/**
	 * Example: with symbolCount 5 and symbolStart 4 after processing, one symbol moves to index 0
	 * and symbolCount becomes 1.
	 */
	private void compactSymbols() {
		processSymbols();
		int dstIndex = 0;
		for (int srcIndex = symbolStart; srcIndex < symbolCount; ++srcIndex) {
			symbolBuffer[dstIndex] = symbolBuffer[srcIndex];
			++dstIndex;
		}
		symbolCount -= symbolStart;
		symbolStart = 0;
	}

	private void processSymbols() {
		int start = symbolStart;
		String errMsg = null;
		// Each call acts on at most one pattern and then breaks, so decoding moves one step per
		// pushed symbol.
		switch (phase) {
		case PROCESS_PHASE_FIND_SYNC_FRAME:
			// 搜索并消除噪音
			if (symbolCount < start + 4)
				break;
			int p;
			// Sync is two equal nonzero symbols, then a sign change, then the opposite sign. For
			// example, +,+,-,+ sets symbolStart to p+4 and lastSymbol to +.
			for (p = start; p <= symbolCount - 4; ++p) {
				// P(P)P(N)N(N)N
				if (symbolBuffer[p] != STATE_NEUTRAL
						&& symbolBuffer[p] == symbolBuffer[p + 1]
						&& symbolBuffer[p+2] != STATE_NEUTRAL
						// 验证 N*N==N
						&& symbolBuffer[p+2] + symbolBuffer[p+3] == STATE_NEUTRAL
						// 验证数据序列开始的跳变,不能连续两个同步信号
						&& symbolBuffer[p+1] != symbolBuffer[p+2]) {
					// find sync
					symbolStart = p + 4;
					lastSymbol = symbolBuffer[p+3];
					Logger.debug("tag", "发现同步帧 dm.decodeIndex:"+(session.pending+samplePos) + " current->" +samplePos);
					phase = PROCESS_PHASE_SYNC_FRAME_FOUND;
					break;
				}
			}
			// With no sync, the loop leaves p at symbolCount-3. symbolStart then skips any neutral
			// symbols from there, so at most the last three symbols survive to be retried.
			if (phase == PROCESS_PHASE_FIND_SYNC_FRAME) {
				// clear noise, if we didn't find sync
				for (symbolStart = p; symbolStart < symbolCount; ++symbolStart) {
					if (symbolBuffer[symbolStart] != STATE_NEUTRAL)
						break;
				}					
			}
			break;
		case PROCESS_PHASE_SYNC_FRAME_FOUND:
			if (lastSymbol == STATE_NEUTRAL) {
				errMsg = "lastETUEndWith == NONE";
				break;
			}
			
			if (symbolCount - symbolStart < 2)
				break;

			// 一次跳变表示一个数据位
			if (symbolBuffer[symbolStart] != STATE_NEUTRAL
					&& (symbolBuffer[symbolStart] + symbolBuffer[symbolStart+1] == STATE_NEUTRAL)) {
				if (symbolBuffer[symbolStart] == lastSymbol)
					// logic high
					pushBit(1);
				else
					// logic low
					pushBit(0);
				lastSymbol = symbolBuffer[symbolStart+1];
				symbolStart += 2;
				break;
			}

			if (symbolBuffer[symbolStart] == STATE_NEUTRAL) {
				errMsg = "buff none";
				break;
			}

			if (symbolCount < start + 4)
				break;

			// Check for stop frame
			// P(P)P(N)N(N)N
			if (symbolBuffer[symbolStart+2] != STATE_NEUTRAL
					&& (symbolBuffer[symbolStart+2] + symbolBuffer[symbolStart+3] == STATE_NEUTRAL)) {
				if (symbolBuffer[symbolStart+2] == symbolBuffer[symbolStart+1]) {
					// detectStop
					finishFrame();
					Logger.debug("tag", "发现停止帧 dm.decodeIndex:"+(session.pending+samplePos) + " current->" +samplePos);
					symbolStart += 4;
					phase = PROCESS_PHASE_FIND_SYNC_FRAME;
				} else {
					errMsg = "等待停止帧出错 2和3不相等";
				}
				break;
			}

			errMsg = "等待停止帧出错 3和4不相反";
			break;
		case PROCESS_PHASE_DISPATCH_TO_DECODER:
			if (symbolCount - symbolStart < 4)
				break;
			// Check sync, or Stop
			// P(P)P(N)N(N)N
			if (symbolBuffer[symbolStart] != STATE_NEUTRAL
					&& (symbolBuffer[symbolStart] + lastSymbol) == STATE_NEUTRAL) {
				if (symbolBuffer[symbolStart+1] == symbolBuffer[symbolStart]) { // Sync
					if (symbolBuffer[symbolStart+2] != STATE_NEUTRAL && (symbolBuffer[symbolStart+2] + symbolBuffer[symbolStart+3] == STATE_NEUTRAL)) { // Stop
						if (symbolBuffer[symbolStart+1] == symbolBuffer[symbolStart+2]) {
							// detectStop
							Logger.debug("tag","发现停止帧 dm.decodeIndex:"+(session.pending+samplePos) + " current->" +samplePos);
							
							finishFrame();
						} else {
							// detectSync
							phase = PROCESS_PHASE_SYNC_FRAME_FOUND;
							Logger.debug("tag", "发现同步帧 dm.decodeIndex:"+(session.pending+samplePos) + " current->" +samplePos);
						}
						lastSymbol = symbolBuffer[symbolStart+3];
						symbolStart += 4;
						break;
					}
				}
			}
			// Any other sequence is reported, which resets decoding to sync search.
			Logger.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" +(session.pending+samplePos) );
			errMsg = "等待同步帧/停止帧 出错 12相等 34相反 不成立 , "
					+ lastSymbol + " "
					+ symbolBuffer[symbolStart] + " "
					+ symbolBuffer[symbolStart + 1] + " "
					+ symbolBuffer[symbolStart + 2] + " "
					+ symbolBuffer[symbolStart + 3];
			break;
		}
		if (errMsg != null) {
			reportError(errMsg);
		}
	}

	private void finishFrame() {
		// With no whole byte, a lone 0 bit only refreshes the timestamp. Otherwise the bytes go to
		// the session, queued blocks are dropped and the state becomes INVALID_FRAME, so run
		// resets its sample indexes on the next pass.
		if (byteCount == 0){ // last will trigger a stop frame
			if(bitCount == 1){
				if (bits[0] == 0)
					waitForFrame();
				else {
					int lastBit = bits[0];
				}
			}
			setDecodeState(DECODE_STATE_INITIAL);
		} else {
			Logger.debug("tag", "onPushDataFinish->>>buff:" + DataUtils.toHex(buffer, byteCount));
			
			session.receiveData(buffer, byteCount);
			
			Logger.error(getName(), RecentLog.dumpStack());
			
			completeFrameCount++;
			sampleQueue.clear();
			setDecodeState(DECODE_STATE_INVALID_FRAME);				
		}
		byteCount = 0;
		bitCount = 0;
		lastSymbol = 0;
		phase = PROCESS_PHASE_FIND_SYNC_FRAME;
	}

	private void waitForFrame() {
		Logger.debug(getName(),"等待帧");					
		AudioUtils.updateTimestamp();
	}

	/**
	 * 处理样本缓冲区中的下一段。 处理一段时，将前进并更新samplePos。
	 */
	protected int advance() {
		// Always returns 0; its result is carried by decodeState, which falls back to INITIAL when
		// no segment is found in the window or the segment is classified as noise.
		Profiler.markAnalyseStart();
		if (nextSegment == null){
			setDecodeState(DECODE_STATE_INITIAL);
			return 0;
		}

		int nextPeekIndex = findNextSegment();

		if(nextPeekIndex == -1){
			Logger.debug("FindThread", "nextPeekIndex is -1!");
			setDecodeState(DECODE_STATE_INITIAL);
			return 0;
		}

		int bits = classifySegment(nextSegment);
		
		if(bits == 0) {
			setDecodeState(DECODE_STATE_INITIAL);
			return 0;
		}
		nextSegment.enabled = true;
				
		// 转到下一段
		AudioConfig tmp = currentSegment;
		currentSegment = nextSegment;
		
		nextSegment = tmp;
		samplePos = nextSegment.length;
		Profiler.markAnalyseEnd();
		return 0; 
	}

	/**
	 * 确定所述段的状态P(P)P(N)N(N)N
	 */
	protected int classifySegment(AudioConfig segment) {
		// 1, 2, or 3 states in segment
		int length = segment.length - segment.offset;
		if (length < 9) {
			// noise
			pushSymbol(STATE_NEUTRAL);
			return STATE_NEUTRAL;
		} else if (length <= 17) {// 1 one
			pushSymbol(segment.ready ? STATE_POSITIVE : STATE_NEGATIVE);
			segment.bufferSize = 1;
			return 1;
		} else if (length >= 18 && length <= 30) { // 2 same ones
			pushSymbol(segment.ready ? STATE_POSITIVE : STATE_NEGATIVE);
			pushSymbol(segment.ready ? STATE_POSITIVE : STATE_NEGATIVE);
			segment.bufferSize = 2;
			return 2;
		} else if (length > 30 &&
				length <= 40) { // 3 same ones
			pushSymbol(segment.ready ? STATE_POSITIVE : STATE_NEGATIVE);
			pushSymbol(segment.ready ? STATE_POSITIVE : STATE_NEGATIVE);
			pushSymbol(segment.ready ? STATE_POSITIVE : STATE_NEGATIVE);
			segment.bufferSize = 3;
			return 3;
		}
		
		// Remains of a start inspection scan
		pushSymbol(STATE_NEUTRAL);
		segment.bufferSize = 0;
		return STATE_NEUTRAL;
	}

	protected synchronized void setDecodeState(int state) {
		decodeState = state;
	}
	
	/**
	 * Logs the partial frame, then resets counters and phase to sync search; symbols already in
	 * symbolBuffer are kept.
	 */
	protected void reportError(String error) {
		Logger.error(getName(), error);
		Logger.error(getName(), RecentLog.dumpStack());
		Logger.debug("tag", "onPushDataError->>>>>" + (session.pending+samplePos) + "--------->");
		Logger.debug("tag", "has receive " + byteCount + " byte, " + bitCount + " bit"); 		
		Logger.debug("tag", "buff "+ DataUtils.toHex(buffer, byteCount));
		Logger.debug("tag", "CRC " + DataUtils.verifyCrc(buffer,buffer.length));
		Logger.debug("tag", "------------------------------------------------------------->");	
        		
		setDecodeState(DECODE_STATE_INITIAL);
		byteCount = 0;
		bitCount = 0;
		lastSymbol = 0;
		phase = PROCESS_PHASE_FIND_SYNC_FRAME;
	}
		
	public int getResultCode() {
		return exitCode;
	}

	protected void pushSymbol(int symbol) {
		symbolBuffer[symbolCount++] = symbol;
		compactSymbols();
	}

	// ----- Synchronized access -----

	public synchronized int getDecodeState() {
		return decodeState;
	}

	// ----- Decode routines -----
	/**
	 * Finds the next segment in the scan queue.
	 * 
	 * @return the start index of the next segment, or -1 if none was found
	 */
	protected int findNextSegment() {
		if (currentSegment == null)
			return -1;
		if (!currentSegment.enabled) {
			// Current is not set so it can't be used as a basis for
			// the next sample
			return -1;
		}

		boolean firstSample = true;
		boolean positive = false;
		int startpoint = currentSegment.length;
		
		// Zeros are skipped. start is the first ±1 whose sign (positive meaning true) equals
		// currentSegment.ready, and end is one before the next ±1 of the other sign. Running out
		// of the 45-sample window returns -1.
		int endpoint = currentSegment.length + (DEFAULT_FRAME_LENGTH + 3) * 3;

		int pos = currentSegment.length + 1;
		int start = currentSegment.length;
		int end = currentSegment.length;
		
		while ((pos < endpoint)) {
			if (Math.abs(samples[pos]) == 1) {
				if (firstSample && (samples[pos] > 0) == currentSegment.ready) {
					// Skip past sync
					start = pos;
					positive = samples[pos] > 0;
					firstSample = false;
				} else if (!firstSample && (samples[pos] > 0) != positive){
					end = pos - 1;
					break;
				}
			}
			pos++;
		}
		if (pos >= endpoint)
			return -1;
		nextSegment.offset = start;
		nextSegment.length = end;
		nextSegment.frameCount = startpoint;
		nextSegment.volume = samples[startpoint];
		// The next segment takes the opposite polarity flag, so consecutive segments alternate.
		nextSegment.ready = !currentSegment.ready;

		return startpoint;
	}

	/**
	 * Scans the samples for new segments. This will look for a sync segment
	 * which indicates the start point of a frame.
	 *
	 * @return Returns true if a sync has been found, otherwise false
	 */
	protected boolean scanForSync() {
		boolean found = false;
		Profiler.markFindStart();
		int i = samplePos;  
		
		int endpoint = samplePos + (DEFAULT_FRAME_LENGTH + 3) * 3;
		// Stopping 5 before sampleCount keeps the i+5 lookahead inside filled data.
		while (i < endpoint && !(i >= sampleCount - 5)) {
			// Positive sync is two +1 samples followed by -1 at i+3, i+4 or i+5. For example,
			// 1,1,0,-1 matches at i+3.
			if ((samples[i] == 1 && samples[i + 1] == 1)
					&& (samples[i + 3] == -1 || samples[i + 4] == -1 || (samples[i + 5] == -1))) { 
				// 正同步
				currentSegment.frameCount = i + 4;
				currentSegment.volume = samples[i + 4];
				currentSegment.offset = i + 3;
				// The assignment also moves i five ahead, so samplePos lands just past the sync.
				currentSegment.length = i += 5;
				currentSegment.bufferSize = 1;
				currentSegment.enabled = true;
				currentSegment.ready = false;  
				pushSymbol(STATE_POSITIVE);
				pushSymbol(STATE_NEGATIVE);
				found = true;
				break;
			} else if ((samples[i] == -1 && samples[i + 1] == -1) && (samples[i + 3] == 1 || samples[i + 4] == 1 || samples[i + 5] == 1)) {
				// Negative sync
				currentSegment.frameCount = i + 4;
				currentSegment.volume = samples[i + 4];
				currentSegment.offset = i + 3;
				currentSegment.length = i += 5;
				currentSegment.bufferSize = 1;
				currentSegment.enabled = true;
				currentSegment.ready = true;
				pushSymbol(STATE_NEGATIVE);
				pushSymbol(STATE_POSITIVE);
				found = true;	 
				break;
			}
			// Move to the next sample
			i++;
		}
		if (found) {
			samplePos = i;
		} else {
			// Remains of a start decode scan
			pushSymbol(STATE_NEUTRAL);
			samplePos += DEFAULT_FRAME_LENGTH;
		}
		
		Profiler.markFindEnd();
		return found;
	}

	public void run() {
		while (session.ready) {
			//	 Retrieve the relevant mutex.
			synchronized (sampleQueue) {
				try {
					// Wait until we have data on the queue.
					if (sampleQueue.isEmpty() && (sampleCount - samplePos) < 100) {
						sampleQueue.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// Copy unprocessed samples to the start of the samples buffer
				if ((sampleCount - samplePos) < 100) {
					Profiler.markReadStart();
					session.pending += samplePos;
					// Remaining samples are copied to the front of
					// the buffer.
					int sampleCount = 0;
					for (int i = samplePos; i < this.sampleCount; i++) {
						samples[sampleCount++] = samples[i];
					}						
					// And the sample tracker is adjusted
					currentSegment.frameCount -= samplePos;
					currentSegment.offset -= samplePos;
					currentSegment.length -= samplePos;
					this.sampleCount -= samplePos;
					samplePos = 0;

					// Add samples from the queue
					try {
                        // At most one block is appended per pass, and a failure while preparing it
                        // restarts the pass.
                        if (!sampleQueue.isEmpty()) {
							short[] queuedSamples = (short[]) sampleQueue.poll();
							
							DataUtils.smooth(queuedSamples,0,queuedSamples.length);
							SyncFindThread.binarize(queuedSamples);								
							System.arraycopy( queuedSamples,
									0, samples, this.sampleCount, queuedSamples.length);

							this.sampleCount += queuedSamples.length;								
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					 
					Profiler.markReadEnd(); 
				}
				 
				// INVALID_FRAME, set after a frame is delivered, clears the positions. INITIAL
				// scans for sync and moves to INCOMPLETE_FRAME on success, and INCOMPLETE_FRAME
				// advances one segment.
				switch (decodeState) {
				case DECODE_STATE_INVALID_FRAME:
					Logger.debug(getName(), "解码开始,重置index");
					samplePos = 0;
					sampleCount = 0;
					this.session.pending = 0;
					setDecodeState(DECODE_STATE_INITIAL);
					break;
				case DECODE_STATE_INITIAL:// 扫描同步帧
					if (scanForSync())
						setDecodeState(DECODE_STATE_INCOMPLETE_FRAME);
					break;
				case DECODE_STATE_INCOMPLETE_FRAME:// 得到结果，进入advance处理
					advance();  
					break;
				}
			}
		}
		
		// Reached once session.ready is false at the top of the loop.
		Logger.error("findThread", "findThread exit!");
	}
}
