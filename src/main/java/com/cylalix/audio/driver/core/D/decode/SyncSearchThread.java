/*
 * Decodes bytes from audio samples taken off a shared queue. run compacts the sample buffer when
 * fewer than 100 undecoded samples remain and appends the next chunk after normalizing and
 * binarizing it. It then steps the decodeState machine: detectSync looks for a first sign change,
 * and advanceFrame measures each following same-sign run and turns its length into zero to three
 * symbols. Each symbol goes into a six-slot window that parseWindow reads according to phase: a
 * sync pattern starts a frame, sign pairs become bits, and eight bits make a byte. After every
 * four bytes, a sync pattern continues the frame or a stop pattern ends it, and a finished frame
 * goes to DecodeManager.receiveData.
 */
package com.cylalix.audio.driver.core.D.decode;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.cylalix.audio.driver.core.D.device.AudioUtils;
import com.cylalix.audio.driver.core.D.util.BufferUtil;
import com.cylalix.audio.driver.core.D.util.Clock;
import com.cylalix.audio.driver.core.D.util.Config;
import com.cylalix.audio.driver.core.D.util.DecodeHooks;
import com.cylalix.audio.driver.core.D.util.Log2;
import com.cylalix.audio.driver.core.D.util.PeekState;

import java.util.LinkedList;

public class SyncSearchThread extends Thread {
    private static final int BIT_GROUP_SIZE = 8;
    private static final int BUFFER_SIZE = 2048;
    public static final int SIGN_NEGATIVE = -1;
    public static final int SIGN_POSITIVE = 1;
    public static final int SIGN_ZERO = 0;
    private static final int SAMPLE_BUFFER_SIZE = 4096;
    private static final int WINDOW_SIZE = 6;

    protected static final int PHASE_SEARCH = 0;
    protected static final int PHASE_STOP_WAIT = 2;
    protected static final int PHASE_SYNCED = 1;
    protected static final int STATE_ADVANCE = 1;
    protected static final int STATE_RESET = -1;
    protected static final int STATE_SEARCH = 0;
    /**
     * Sets the search spans: detectSync and findPeekIndex look at most (12 + 3) * 3 = 45 samples
     * ahead, and a failed detectSync skips 12 samples.
     */
    protected static int bitsPerF = 12;



    public LinkedList queue = null;
    /**
     * Bits of the byte being built, first-received bit at index 0; bitCount says how many are
     * filled and is 0 to 7 between calls.
     */
    protected int[] bitBuf;
    protected int bitCount;
    /**
     * Symbols of -1, 0 or 1 awaiting parsing; only entries windowStart to windowEnd - 1 are
     * unread, and shiftWindow moves them to the front after every parse.
     */
    private int[] window;
    /**
     * The last accepted sample run; advanceFrame swaps it with nextPeek, so the two objects take
     * turns as current run and scratch candidate.
     */
    protected PeekState curPeek;
    /**
     * Sign of the last symbol used by a pattern or pair; the next pair's first symbol is compared
     * with it to choose the bit.
     */
    protected int lastBit;
    /**
     * Next unread position in samples; shiftedSamples + decodeIndex gives the position counted
     * since the last reset.
     */
    protected int decodeIndex;
    protected DecodeManager decoder;
    protected short[] samples;
    /**
     * STATE_RESET, STATE_SEARCH or STATE_ADVANCE, and it chooses what run does each pass; phase is
     * the separate state of parseWindow.
     */
    protected int decodeState;
    protected int sampleCount;
    private String name;
    protected PeekState nextPeek;
    protected int phase;
    private int index = -1;
    protected byte[] frameBytes;
    protected int byteCount;
    private int frameCount;
    protected int windowEnd;
    protected int windowStart;


    public SyncSearchThread(LinkedList linkedList, DecodeManager dm) {
        this.queue = null;
        this.windowEnd = 0;
        this.windowStart = 0;
        // Twice SAMPLE_BUFFER_SIZE, so fewer than 100 leftover samples plus one chunk of up to
        // 4096 samples fit after compaction.
        this.samples = new short[SAMPLE_BUFFER_SIZE*2];
        this.decodeIndex = 0;
        this.sampleCount = 0;
        this.decodeState = STATE_SEARCH;
        this.curPeek = new PeekState();
        this.nextPeek = new PeekState();
        this.name = "FindThread";
        this.window = new int[WINDOW_SIZE];
        this.phase = PHASE_SEARCH;
        this.lastBit = 0;
        this.frameBytes = new byte[2048];
        this.byteCount = 0;
        this.bitCount = 0;
        this.bitBuf = new int[8];
        this.frameCount = 0;
        this.queue = linkedList;
        this.decoder = dm;
        this.decoder.shiftedSamples = 0;
    }


    /**
     * Maps each sample to -1, 0 or 1 in place: a magnitude above Config.minAvailableAmplitude
     * keeps only its sign, anything else becomes 0. With a threshold of 1000, for example, -3000
     * becomes -1 and 800 becomes 0. It also raises Config.maxAmplitude to the largest magnitude
     * seen.
     */
    public static void binarize(short[] data) {
        for (int i = 0; i < data.length; i++) {
            try {
                int abs = Math.abs(data[i]);
                Config.maxAmplitude = Math.max(Config.maxAmplitude, abs);
                boolean aboveThreshold = abs > Config.minAvailableAmplitude;
                if (aboveThreshold) {
                    data[i] = (short) (data[i] > 0 ? 1 : -1);
                } else {
                    data[i] = 0;
                }
            } catch (Exception e) {
                System.err.println("mCurrentIndex->" + i);
            }
        }
    }

    private void dumpBuffer(short[] data) {
        Log2.debug(this.name, "*********buf************");
        for (int i = 0; i < data.length; i++) {
            System.out.print(data[i]);
        }
        Log2.debug(this.name, "*********end************");
        Log2.debug(this.name, "");
    }


    /**
     * Bits arrive least significant first: bitBuf[i] lands in bit i, so bits 1,0,0,0,0,0,1,0 give
     * 0x41. Completing the 4th, 8th or any later multiple-of-four byte switches to
     * PHASE_STOP_WAIT, so the next four symbols must form a sync or stop pattern.
     */
    private void pushBit(int bit) {
        int[] bits = this.bitBuf;
        int bitPos = this.bitCount;
        this.bitCount = bitPos + 1;
        bits[bitPos] = bit;
        if (this.bitCount >= 8) {
            int value = 0;
            for (int k = 0; k < 8; k++) {
                value = (value << 1) | this.bitBuf[7 - k];
            }
            byte[] bytes = this.frameBytes;
            int bytePos = this.byteCount;
            this.byteCount = bytePos + 1;
            bytes[bytePos] = (byte) value;
            this.bitCount = 0;
        }
        // after every complete group of 4 bytes a sync or stop frame is expected
        if (this.byteCount != 0 && this.byteCount % 4 == 0 && this.bitCount == 0) {
            this.phase = PHASE_STOP_WAIT;
        }
    }

    /**
     * Runs parseWindow once, then moves the unread symbols to slot 0. For example, with
     * windowStart 4 and windowEnd 5, one symbol is copied to slot 0 and windowEnd becomes 1.
     */
    private void shiftWindow() {
        parseWindow();
        int src = this.windowStart;
        int dst = 0;
        while (src < this.windowEnd) {
            this.window[dst] = this.window[src];
            dst++;
            src++;
        }
        this.windowEnd -= this.windowStart;
        this.windowStart = 0;
    }

    /**
     * An empty frame returns to search; if exactly one bit was collected and it is 0, waitForFrame
     * marks the time first. A frame with bytes goes to the decoder, the queue is cleared, dropping
     * chunks not yet taken, and STATE_RESET makes the next run pass zero the indices. Either way
     * the bit and byte state is cleared and the phase goes back to search.
     */
    private void finishFrame() {
        if (this.byteCount == 0) {
            if (this.bitCount == 1) {
                int firstBit = this.bitBuf[0];
                if (firstBit == 0) {
                    waitForFrame();
                }
            }
            setDecodeState(STATE_SEARCH);
        } else {
            Log2.debug("tag", "onPushDataFinish->>>buff:" + BufferUtil.toHex(this.frameBytes, this.byteCount));
            this.decoder.receiveData(this.frameBytes, this.byteCount);
            Log2.info(getName(),Clock.report());

            this.frameCount++;
            this.queue.clear();
            setDecodeState(STATE_RESET);
        }
        this.byteCount = 0;
        this.bitCount = 0;
        this.lastBit = 0;
        this.phase = PHASE_SEARCH;
    }

    private void waitForFrame() {
        Log2.debug(getName(), "等待帧");
        AudioUtils.markTime();
    }

    /**
     * Each call handles at most one pattern or one bit pair. Cases that leave str set fall through
     * to reportError, which drops the partial frame.
     */
    private void parseWindow() {
        String str;
        int pos;
        int skip;
        switch (this.phase) {
            case PHASE_SEARCH /*0*/:
                // With values of ±1, the test matches the sync pattern a,a,-a,a, such as 1,1,-1,1;
                // lastBit becomes its last symbol a.
                if (this.windowEnd < this.windowStart + 4) {
                    return;
                }
                pos = this.windowStart;
                while (pos <= this.windowEnd - 4) {
                    if (this.window[pos] != 0 && this.window[pos] == this.window[pos + 1] && this.window[pos + 2] != 0 && this.window[pos + 2] + this.window[pos + 3] == 0 && this.window[pos + 1] != this.window[pos + 2]) {
                        this.windowStart = pos + 4;
                        this.lastBit = this.window[pos + 3];
                        Log2.debug("tag", "发现同步帧 dm.decodeIndex:" + (this.decoder.shiftedSamples + this.decodeIndex) + " current->" + this.decodeIndex);
                        this.phase = PHASE_SYNCED;
                        break;
                    }
                    pos++;
                }
                // With no match, pos stops at windowEnd - 3, so earlier symbols that cannot start
                // a pattern are dropped and then leading zeros are skipped. For example, windowEnd
                // 5 and windowStart 0 give windowStart 2, or 3 if slot 2 holds 0.
                if (this.phase == 0) {
                    skip = pos;
                    while (true) {
                        this.windowStart = skip;
                        if (this.windowStart < this.windowEnd && this.window[this.windowStart] == 0) {
                            skip = this.windowStart + 1;
                        } else {
                            return;
                        }
                    }
                }
                return;
            case PHASE_SYNCED /*1*/:
                if (this.lastBit == 0) {
                    str = "lastETUEndWith == NONE";
                } else if (this.windowEnd - this.windowStart < 2) {
                    return;
                } else {
                    // A pair a,-a is a bit: 1 if a equals lastBit, otherwise 0, and lastBit
                    // becomes -a. For example, lastBit 1 and the pair -1,1 push 0 and leave
                    // lastBit at 1.
                    if (this.window[this.windowStart] == 0 || this.window[this.windowStart + 1] + this.window[this.windowStart] != 0) {
                        if (this.window[this.windowStart] != 0) {
                            // A nonzero symbol that does not start a pair must begin the stop
                            // pattern a,a,a,-a, which needs four symbols.
                            if (this.windowEnd < this.windowStart + 4) {
                                return;
                            }
                            if (this.window[this.windowStart + 2] == 0 || this.window[this.windowStart + 2] + this.window[this.windowStart + 3] != 0) {
                                str = "等待停止帧出错 3和4不相反";
                            } else if (this.window[this.windowStart + 2] != this.window[this.windowStart + 1]) {
                                str = "等待停止帧出错 2和3不相等";
                            } else {
                                finishFrame();
                                Log2.debug("tag", "发现停止帧 dm.decodeIndex:" + (this.decoder.shiftedSamples + this.decodeIndex) + " current->" + this.decodeIndex);
                                // Skips the four stop symbols that finishFrame was triggered by.
                                this.windowStart += 4;
                                this.phase = PHASE_SEARCH;
                                return;
                            }
                        } else {
                            str = "buff none";
                        }
                    } else {
                        if (this.window[this.windowStart] == this.lastBit) {
                            pushBit(1);
                        } else {
                            pushBit(0);
                        }
                        this.lastBit = this.window[this.windowStart + 1];
                        this.windowStart += 2;
                        return;
                    }
                }
                break;
            case PHASE_STOP_WAIT /*2*/:
                // After four bytes, the pattern must start with -lastBit twice, followed by b,-b.
                // If b equals the previous symbol (a,a,a,-a), the frame stops; otherwise
                // (a,a,-a,a) a sync continues it. For example, with lastBit 1, -1,-1,-1,1 is a
                // stop and -1,-1,1,-1 is a sync.
                if (this.windowEnd - this.windowStart < 4) {
                    return;
                }
                if (this.window[this.windowStart] == 0 || this.window[this.windowStart] + this.lastBit != 0 || this.window[this.windowStart + 1] != this.window[this.windowStart] || this.window[this.windowStart + 2] == 0 || this.window[this.windowStart + 2] + this.window[this.windowStart + 3] != 0) {
                    Log2.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (this.decoder.shiftedSamples + this.decodeIndex));
                    str = "等待同步帧/停止帧 出错 12相等 34相反 不成立 , " + String.valueOf(this.lastBit) + " " + String.valueOf(this.window[this.windowStart]) + " " + String.valueOf(this.window[this.windowStart + 1]) + " " + String.valueOf(this.window[this.windowStart + 2]) + " " + String.valueOf(this.window[this.windowStart + 3]);
                } else {
                    if (this.window[this.windowStart + 1] == this.window[this.windowStart + 2]) {
                        Log2.debug("tag", "发现停止帧 dm.decodeIndex:" + (this.decoder.shiftedSamples + this.decodeIndex) + " current->" + this.decodeIndex);
                        finishFrame();
                    } else {
                        this.phase = PHASE_SYNCED;
                        Log2.debug("tag", "发现同步帧 dm.decodeIndex:" + (this.decoder.shiftedSamples + this.decodeIndex) + " current->" + this.decodeIndex);
                    }
                    this.lastBit = this.window[this.windowStart + 3];
                    this.windowStart += 4;
                    return;
                }
                break;
            default:
                return;
        }
        reportError(str);
    }

    /**
     * Always returns 0; the outcome shows in decodeState, which stays STATE_ADVANCE only when a
     * run was found and measured. After the swap, nextPeek holds the previous run, so decodeIndex
     * moves only to that run's end and the new run's samples stay ahead of it.
     */
    protected int advanceFrame() {
        DecodeHooks.begin();
        if (this.nextPeek == null) {
            setDecodeState(STATE_SEARCH);
            return 0;
        } else if (findPeekIndex() == -1) {
            Log2.debug("FindThread", "nextPeekIndex is -1!");
            setDecodeState(STATE_SEARCH);
            return 0;
        } else if (checkSegment(this.nextPeek) == 0) {
            setDecodeState(STATE_SEARCH);
            return 0;
        } else {
            this.nextPeek.usable = true;
            PeekState peekState = this.curPeek;
            this.curPeek = this.nextPeek;
            this.nextPeek = peekState;
            this.decodeIndex = this.nextPeek.endIndex;
            DecodeHooks.end();
            return 0;
        }
    }

    /**
     * Clears the partial byte and bit state and returns to search; the symbol window is left as it
     * is.
     */
    protected void reportError(String str) {
        Log2.info(getName(), str);
        Log2.info(getName(),Clock.report());
        Log2.debug("tag", "onPushDataError->>>>>" + (this.decoder.shiftedSamples + this.decodeIndex) + "--------->");
        Log2.debug("tag", "has receive " + this.byteCount + " byte, " + this.bitCount + " bit");
        Log2.debug("tag", "buff " + BufferUtil.toHex(this.frameBytes, this.byteCount));
        Log2.debug("tag", "CRC " + BufferUtil.checkCrc(this.frameBytes, this.frameBytes.length));
        Log2.debug("tag", "------------------------------------------------------------->");
        setDecodeState(STATE_SEARCH);
        this.byteCount = 0;
        this.bitCount = 0;
        this.lastBit = 0;
        this.phase = PHASE_SEARCH;
    }


    protected synchronized void setDecodeState(int i) {
        this.decodeState = i;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * The run length endIndex - startIndex picks the symbols: under 9 gives one 0 and returns 0; 9
     * to 17 gives one signed symbol; 18 to 30 gives two; 31 to 40 gives three; over 40 gives one 0
     * and returns 0. For example, start 100 and end 120 give length 20 and two symbols. A return
     * of 0 makes advanceFrame fall back to search.
     */
    protected int checkSegment(PeekState peekState) {
        int count;
        if (peekState.endIndex - peekState.startIndex < 9) {
            appendWindow(SIGN_ZERO);
            return 0;
        } else if (peekState.endIndex - peekState.startIndex <= 17) {
            appendWindow(peekState.positive ? 1 : -1);
            count = 1;
        } else if (peekState.endIndex - peekState.startIndex >= 18 && peekState.endIndex - peekState.startIndex <= 30) {
            appendWindow(peekState.positive ? 1 : -1);
            appendWindow(peekState.positive ? 1 : -1);
            count = 2;
        } else if (peekState.endIndex - peekState.startIndex > 40) {
            appendWindow(SIGN_ZERO);
            count = SIGN_ZERO;
        } else {
            appendWindow(peekState.positive ? 1 : -1);
            appendWindow(peekState.positive ? 1 : -1);
            appendWindow(peekState.positive ? 1 : -1);
            count = 3;
        }
        peekState.symbols = count;
        return count;
    }


    /**
     * Each append parses right away through shiftWindow, so parsing keeps pace with the symbols
     * produced.
     */
    protected void appendWindow(int value) {
        int[] slots = this.window;
        int pos = this.windowEnd;
        this.windowEnd = pos + 1;
        slots[pos] = value;
        shiftWindow();
    }

    public synchronized int getDecodeState() {
        return decodeState;
    }

    /**
     * Scans from curPeek.endIndex + 1 for the first ±1 sample whose polarity matches
     * curPeek.positive, then extends the run until the polarity flips; the run ends one sample
     * before the flip. Zero samples neither start nor end a run. It returns -1 when curPeek is
     * missing or unusable, or when no flip appears within 45 samples; otherwise it fills nextPeek
     * with the opposite polarity and returns curPeek.endIndex.
     */
    protected int findPeekIndex() {
        int pos;
        int end = 0;
        if (this.curPeek == null) {
            return -1;
        }
        if (!this.curPeek.usable) {
            return -1;
        }
        int mark = this.curPeek.endIndex;
        int limit = this.curPeek.endIndex + ((bitsPerF + 3) * 3);
        boolean isPositive = false;
        int start = this.curPeek.endIndex;
        int lastEnd = this.curPeek.endIndex;
        int nextPos = this.curPeek.endIndex + 1;
        boolean firstTag = true;
        while (true) {
            pos = nextPos;
            if (pos >= limit) {
                break;
            }
            short sample = this.samples[pos];
            if (Math.abs(sample) != 1) {
                end = lastEnd;
            } else if (firstTag && (sample > 0) == this.curPeek.positive) {
                start = pos;
                firstTag = false;
                end = lastEnd;
                isPositive = sample > 0;
            } else if (!firstTag) {
                if ((sample > 0) != isPositive) {
                    end = pos - 1;
                    break;
                }
                end = lastEnd;
            } else {
                end = lastEnd;
            }
            nextPos = pos + 1;
            lastEnd = end;
        }
        if (pos >= limit) {
            return -1;
        }
        this.nextPeek.startIndex = start;
        this.nextPeek.endIndex = end;
        this.nextPeek.peakIndex = mark;
        this.nextPeek.peakValue = this.samples[mark];
        this.nextPeek.positive = !this.curPeek.positive;
        return mark;
    }

    /**
     * Looks for two equal ±1 samples followed by the opposite sign at any of pos+3 to pos+5. It
     * records that span as curPeek, appends the two signs as symbols, and moves decodeIndex to
     * pos+5. The scan stops 45 samples ahead or 5 before sampleCount, so pos+5 stays within filled
     * samples. On failure it appends a 0 symbol and skips 12 samples. The first success while the
     * decoder is idle records firstSyncIndex as an absolute position.
     */
    protected boolean detectSync() {
        boolean found = false;
        DecodeHooks.beginDetect();
        int pos = this.decodeIndex;
        int limit = this.decodeIndex + ((bitsPerF + 3) * 3);
        while (true) {
            if (pos >= limit || pos >= this.sampleCount - 5) {
                found = false;
                break;
            } else if (this.samples[pos] == 1 && this.samples[pos + 1] == 1 && (this.samples[pos + 3] == -1 || this.samples[pos + 4] == -1 || this.samples[pos + 5] == -1)) {
                this.curPeek.peakIndex = pos + 4;
                this.curPeek.peakValue = this.samples[this.curPeek.peakIndex];
                this.curPeek.startIndex = pos + 3;
                this.curPeek.endIndex = pos + 5;
                this.curPeek.symbols = 1;
                this.curPeek.usable = true;
                this.curPeek.positive = false;
                appendWindow(1);
                appendWindow(-1);
                found = true;
            } else if (this.samples[pos] != -1 || this.samples[pos + 1] != -1 || (this.samples[pos + 3] != 1 && this.samples[pos + 4] != 1 && this.samples[pos + 5] != 1)) {
                pos++;
                continue;
            } else {
                this.curPeek.peakIndex = pos + 4;
                this.curPeek.peakValue = this.samples[this.curPeek.peakIndex];
                this.curPeek.startIndex = pos + 3;
                this.curPeek.endIndex = pos + 5;
                this.curPeek.symbols = 1;
                this.curPeek.usable = true;
                this.curPeek.positive = true;
                appendWindow(-1);
                appendWindow(1);
                found = true;
            }
            this.decodeIndex = pos + 5;
            break;
        }
        if (!found) {
            appendWindow(0);
            this.decodeIndex += bitsPerF;
        } else if (this.decoder.idle) {
            this.decoder.idle = false;
            this.decoder.firstSyncIndex = this.decoder.shiftedSamples + this.decodeIndex;

        }
        DecodeHooks.endDetect();
        return found;

    }

    public void run() {
        while (this.decoder.ready) {
            short[] poll;
            synchronized (this.queue) {
                try {
                    // Waits only when nothing is queued and fewer than 100 unread samples remain;
                    // otherwise it decodes what it already has.
                    if (this.queue.isEmpty() && this.sampleCount - this.decodeIndex < 100) {
                        this.queue.wait();
                    }
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                // Compaction drops the samples before decodeIndex, and shiftedSamples grows by the
                // same count so shiftedSamples + decodeIndex stays absolute. For example, with
                // decodeIndex 4050 and sampleCount 4096, 46 samples move to the front and
                // shiftedSamples grows by 4050.
                if (this.sampleCount - this.decodeIndex < 100) {
                    DecodeHooks.beginShift();
                    this.decoder.shiftedSamples += this.decodeIndex;
                    int src = this.decodeIndex;
                    for (int dst = 0; src < this.sampleCount; dst++) {
                        this.samples[dst] = this.samples[src];
                        src++;
                    }
                    // curPeek's indices are moved by the same amount, so findPeekIndex keeps
                    // pointing at the same samples.
                    this.curPeek.peakIndex -= this.decodeIndex;
                    this.curPeek.startIndex -= this.decodeIndex;
                    this.curPeek.endIndex -= this.decodeIndex;
                    this.sampleCount -= this.decodeIndex;
                    this.decodeIndex = 0;
                    try {
                        if (!this.queue.isEmpty()) {
                            poll = (short[]) this.queue.poll();
                            BufferUtil.normalize(poll, 0, poll.length);
                            binarize(poll);
                            System.arraycopy(poll, 0, this.samples, this.sampleCount, poll.length);
                            this.sampleCount += poll.length;
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        // A failed append skips the rest of this pass, including the state
                        // dispatch.
                        continue;
                    }
                    DecodeHooks.endShift();
                }
                // The cases use PHASE_SEARCH and PHASE_SYNCED, whose values 0 and 1 equal
                // STATE_SEARCH and STATE_ADVANCE.
                switch (this.decodeState) {
                    case STATE_RESET /*-1*/:
                        // Reached after finishFrame delivers a frame, so decoding of the next
                        // frame starts from an empty buffer and a zero offset.
                        Log2.debug(getName(), "解码开始,重置index");
                        this.decodeIndex = 0;
                        this.sampleCount = 0;
                        this.decoder.shiftedSamples = 0;
                        setDecodeState(STATE_SEARCH);
                        break;
                    case PHASE_SEARCH /*0*/:
                        if (detectSync()) {
                            setDecodeState(STATE_ADVANCE);
                            break;
                        }
                        break;
                    case PHASE_SYNCED /*1*/:
                        advanceFrame();
                        break;
                    default:
                        break;
                }
            }
        }
        Log2.info("findThread","findThread exit!");
    }
}
