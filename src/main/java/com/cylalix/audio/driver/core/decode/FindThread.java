/*
 * Turns filtered, quantized audio samples into frame bytes. run takes short[] chunks from the
 * shared queue into a sliding sample buffer, and syncState picks the step for each pass: scan for
 * a first pulse pair, follow the chain from pulse to pulse, or reset after a frame. Each pulse
 * width maps to zero to three symbols, which pushSymbol feeds to a phase machine. The machine
 * finds a sync group, turns symbol pairs into bits, packs eight bits into a byte and, after every
 * fourth byte, expects a sync or stop group. A stop group hands the bytes to
 * DecodeManager.onDataReceived; a bad group logs context and returns to scanning.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.device.AudioUtils;
import com.cylalix.audio.driver.core.util.AudioConfig;
import com.cylalix.audio.driver.core.util.AudioParams;
import com.cylalix.audio.driver.core.util.DataUtils;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.PerfTimer;
import com.cylalix.audio.driver.core.util.RecentLog;

import java.util.LinkedList;

/**
 * Runs as its own thread; it shares the queue monitor with producers, and its syncState accessors
 * are synchronized on the thread object.
 */
public class FindThread extends Thread {

    /**
     * Capacity of the symbol buffer; the phase machine looks ahead at most four symbols, and each
     * pushed symbol is processed and compacted before the next one is added.
     */
    private static final int SYNC_WINDOW_SIZE = 6;
    /**
     * Holds the bytes of one frame; byteCount indexes it, and reportError computes a CRC over its
     * whole length.
     */
    private static final int FRAME_BUFFER_SIZE = 2048;
    private static final int SAMPLE_CHUNK_SIZE = 4096;
    private static final int BITS_PER_BYTE = 8;

    // symbol values: 1 and -1 are the two pulse polarities, 0 means no pulse
    public static final int BIT_ZERO = 0;
    public static final int BIT_ONE = 1;
    public static final int BIT_INVALID = -1;

    /**
     * Values of syncState chosen by run: SCAN looks for a first pulse pair, PEEK follows from
     * pulse to pulse starting at currentWindow, and RESET drops buffered samples after a finished
     * frame.
     */
    protected static final int STATE_PEEK   = 1;
    protected static final int STATE_SCAN   = 0;
    protected static final int STATE_RESET  = -1;

    /**
     * Phases of processSymbols: SEARCH looks for the sync group, SYNCED decodes bit pairs, and
     * AWAIT_STOP expects a sync or stop group after every fourth byte.
     */
    protected static final int PHASE_SYNCED     = 1;
    protected static final int PHASE_AWAIT_STOP = 2;
    protected static final int PHASE_SEARCH     = 0;

    /**
     * Both scanners search (12 + 3) * 3 = 45 samples past their start; when scanForSync finds
     * nothing, it pushes one zero symbol and skips 12 samples.
     */
    protected static int SYMBOL_WIDTH = 12;

    /**
     * Quantized samples, each -1, 0 or 1. sampleIndex is the read position and sampleCount the
     * number of valid entries; run shifts the unread tail to index 0 before it appends the next
     * chunk.
     */
    protected short[] samples = new short[8192];
    protected int sampleIndex = 0;
    protected int sampleCount = 0;
    protected int syncState = STATE_SCAN;

    /**
     * The two windows are swapped rather than reallocated. Their AudioParams fields hold pulse
     * data here: frameSize is the first sample of the pulse, gain its last sample, sampleRate the
     * index where the search began, channels the sample at that index, muted the polarity flag and
     * bufferSize the number of symbols the pulse gave.
     */
    protected AudioParams currentWindow = new AudioParams();
    protected AudioParams nextWindow = new AudioParams();

    private String tag = "FindThread";
    private int mode = -1;

    /**
     * Pending symbols; symbolStart marks the first unconsumed one, and compactSymbols shifts the
     * rest down after every push.
     */
    private int[] symbolBuffer = new int[SYNC_WINDOW_SIZE];
    protected int symbolCount = 0;
    protected int symbolStart = 0;
    protected int phase = PHASE_SEARCH;
    /**
     * Last symbol of the previous group. In SYNCED, a pair whose first symbol equals it gives a 1
     * bit, so BIT_ZERO here means there is no reference and is treated as an error.
     */
    protected int lastSymbol = BIT_ZERO;

    protected byte[] frameBytes = new byte[FRAME_BUFFER_SIZE];
    protected int byteCount = 0;
    protected int bitCount = 0;
    /**
     * Bits of the byte being built; bitCount says how many slots are filled.
     */
    private int[] bitBuffer = new int[BITS_PER_BYTE];
    private int frameCount = 0;
    /**
     * Chunks of short samples. run waits on this list's monitor, so producers must add under it
     * and call notify.
     */
    public LinkedList queue = null;
    /**
     * Receives finished frames. Its reserved field is the absolute index of samples[0], which log
     * lines add to sampleIndex, and its ready flag keeps run looping.
     */
    protected DecodeManager decodeState;

    public FindThread(LinkedList queue, DecodeManager state) {
        this.queue = queue;
        this.decodeState = state;
        // Sample positions logged by this thread start from zero.
        state.reserved = 0;
    }

    /**
     * In place, maps each sample to 1 or -1 when its magnitude exceeds AudioConfig.readTimeout,
     * and to 0 otherwise; with a threshold of 300, 450 becomes 1, -450 becomes -1 and 120 becomes
     * 0.
     */
    public static void quantize(short[] buf) {
        for (int i = 0; i < buf.length; ++i) {
            try {
                if (Math.abs(buf[i]) > AudioConfig.readTimeout) {
                    buf[i] = (short) ((buf[i] > 0) ? 1 : -1);
                } else {
                    buf[i] = 0;
                }
            } catch (Exception e) {
                System.err.println("mCurrentIndex->" + i);
            }
        }
    }

    /**
     * Debug helper that prints every sample to standard output, with no separators, between two
     * log markers.
     */
    private void dumpBuffer(short buf[]) {
        Logger.logDebug(tag, "*********buf************");
        for (int i = 0; i < buf.length; i++) {
            System.out.print(buf[i]);
        }
        Logger.logDebug(tag, "*********end************");
        Logger.logDebug(tag, "");
    }

    /**
     * Bits arrive least significant first: after eight calls, bitBuffer[0] is bit 0 of the byte,
     * so bits 1,0,0,0,0,0,0,0 give 0x01 and 0,0,0,0,0,0,0,1 give 0x80.
     */
    private void pushBit(int bit) {
        bitBuffer[bitCount++] = bit;
        if (bitCount >= BITS_PER_BYTE) {
            int value = 0;
            for (int i = 0; i < BITS_PER_BYTE; ++i) {
                value = (value << 1) | bitBuffer[BITS_PER_BYTE - 1 - i];
            }
            frameBytes[byteCount++] = (byte) value;
            bitCount = 0;
        }

        // After each complete fourth byte (4, 8, 12 and so on), the next symbols must form a sync
        // or stop group, so the phase switches to AWAIT_STOP.
        if (byteCount != 0 && byteCount % 4 == 0 && bitCount == 0) {
            phase = PHASE_AWAIT_STOP;
        }
    }

    /**
     * Runs the phase machine once for the newly pushed symbol, then moves the unconsumed symbols
     * from symbolStart to the front; with symbolStart 4 and symbolCount 5, only the fifth symbol
     * survives, at index 0.
     */
    private void compactSymbols() {
        processSymbols();

        int i = 0;
        for (i = symbolStart; i < symbolCount; ++i) {
            symbolBuffer[i - symbolStart] = symbolBuffer[i];
        }

        symbolCount -= symbolStart;
        symbolStart = 0;
    }

    /**
     * Consumes symbols from symbolStart according to phase; returning without moving symbolStart
     * leaves them for the next push. Error branches call reportError and also leave symbolStart in
     * place, so the failed symbols are searched again in the search phase.
     */
    private void processSymbols() {
        switch (phase) {
        case PHASE_SEARCH:
            // The sync group is four symbols long, so nothing can be judged with fewer.
            if (symbolCount < symbolStart + 4) {
                return;
            }

            int i = symbolStart;
            for (; i <= symbolCount - 4; ++i) {
                // ------\_____/-----\____
                // 2 3 4 5
                // 2==3 and 4+5==0
                if (symbolBuffer[i] != BIT_ZERO && symbolBuffer[i] == symbolBuffer[i + 1]) {
                    if (symbolBuffer[i + 2] != BIT_ZERO && symbolBuffer[i + 2] + symbolBuffer[i + 3] == 0) {
                        // With all values nonzero, symbol 1 differing from symbol 2 makes the
                        // group a, a, -a, a, for example 1, 1, -1, 1; its last symbol becomes the
                        // reference for the first data pair.
                        if (symbolBuffer[i + 1] != symbolBuffer[i + 2]) {
                            symbolStart = i + 4;
                            lastSymbol = symbolBuffer[i + 3];
                            Logger.logDebug("tag", "发现同步帧 dm.decodeIndex:"
                                    + (decodeState.reserved + sampleIndex) + " current->" + sampleIndex);
                            phase = PHASE_SYNCED;
                            break;
                        }
                    }
                }
            }

            // No sync was found and the loop ended at symbolCount - 3; symbolStart moves to the
            // first nonzero symbol from there, so compaction drops older symbols and leading
            // zeros.
            if (phase == PHASE_SEARCH) {
                for (symbolStart = i; symbolStart < symbolCount; ++symbolStart){
                    if (symbolBuffer[symbolStart] != BIT_ZERO) {
                        break;
                    }
                }
                return;
            }
            return;

        case PHASE_SYNCED:
            if (lastSymbol == BIT_ZERO) {
                reportError("lastETUEndWith == NONE");
                break;
            }

            if (symbolCount - symbolStart < 2) {
                return;
            }

            // A data pair is s, -s, and the bit is 1 when s repeats the previous group's last
            // symbol, 0 otherwise. With lastSymbol -1, the pair -1, 1 gives 1 and sets lastSymbol
            // to 1; a following 1, -1 also gives 1, while -1, 1 would give 0.
            if (symbolBuffer[symbolStart] != BIT_ZERO && symbolBuffer[symbolStart + 1] + symbolBuffer[symbolStart] == 0) {
                if (symbolBuffer[symbolStart] == lastSymbol) {
                    pushBit(BIT_ONE);
                } else {
                    pushBit(BIT_ZERO);
                }
                lastSymbol = symbolBuffer[symbolStart + 1];
                symbolStart += 2;
            } else if (symbolBuffer[symbolStart] != BIT_ZERO) {
                if (symbolCount < symbolStart + 4) {
                    return;
                }
                //check stop?
                if (symbolBuffer[symbolStart + 2] != BIT_ZERO && symbolBuffer[symbolStart + 2] + symbolBuffer[symbolStart + 3] == 0) {
                    // Stop group found: the collected bytes are delivered, then four symbols are
                    // consumed before the return to search.
                    if (symbolBuffer[symbolStart + 2] == symbolBuffer[symbolStart + 1]) {
                        finishFrame();
                        Logger.logDebug("tag", "发现停止帧 dm.decodeIndex:"
                                + (decodeState.reserved + sampleIndex) + " current->" + sampleIndex);
                        symbolStart += 4;
                        phase = PHASE_SEARCH;
                        return;
                    } else {
                        reportError("等待停止帧出错 2和3不相等");
                        break;
                    }
                } else {
                    reportError("等待停止帧出错 3和4不相反");
                    break;
                }
            } else{
                reportError("buff none");
                break;
            }
            break;
        case PHASE_AWAIT_STOP:
            if (symbolCount - symbolStart < 4) {
                return;
            }
            //check sync and stop
            // 1 2 3 4
            // 1+last==0  && 2==1  && 3+4=0
            if (symbolBuffer[symbolStart] == BIT_ZERO || symbolBuffer[symbolStart] + lastSymbol != 0
                    || symbolBuffer[symbolStart + 1] != symbolBuffer[symbolStart]
                    || symbolBuffer[symbolStart + 2] == BIT_ZERO
                    || symbolBuffer[symbolStart + 2] + symbolBuffer[symbolStart + 3] != 0) {
                Logger.logDebug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (decodeState.reserved + sampleIndex));
                reportError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , "
                        + lastSymbol + " " + symbolBuffer[symbolStart]
                        + " " + symbolBuffer[symbolStart+1]
                        + " " + symbolBuffer[symbolStart+2]
                        + " " + symbolBuffer[symbolStart+3]);
                break;
            }
            // With a, a, b, -b already checked, b equal to a marks a stop group and finishes the
            // frame, while b equal to -a is another sync group and decoding continues for four
            // more bytes. For lastSymbol 1, the group -1, -1, -1, 1 stops and -1, -1, 1, -1
            // resyncs.
            if (symbolBuffer[symbolStart + 1] == symbolBuffer[symbolStart + 2]) {
                Logger.logDebug("tag", "发现停止帧 dm.decodeIndex:" + (decodeState.reserved + sampleIndex) + " current->" + sampleIndex);
                finishFrame();
            } else {
                phase = PHASE_SYNCED;
                Logger.logDebug("tag", "发现同步帧 dm.decodeIndex:" + (decodeState.reserved + sampleIndex) + " current->" + sampleIndex);
            }
            // Set after finishFrame, so lastSymbol holds the fourth symbol in both branches.
            lastSymbol = symbolBuffer[symbolStart + 3];
            symbolStart += 4;
            break;
        }
    }

    /**
     * Delivers or discards the current frame and always resets bit, byte and phase state. With no
     * whole byte it returns to scanning, and a single pending 0 bit also triggers waitForFrame.
     * With bytes, it hands them to decodeState, clears the sample queue and sets RESET, so run
     * also drops the buffered samples before scanning again.
     */
    private void finishFrame() {
        if (byteCount == 0) {
            if (bitCount == 1) {
                if (bitBuffer[0] == 0) {
                    waitForFrame();
                } else {
                    int value = bitBuffer[0];
                }
            }
            setSyncState(STATE_SCAN);
        } else {
            Logger.logDebug("tag", "onPushDataFinish->>>buff:"
                    + DataUtils.toHex(frameBytes, byteCount));
            decodeState.onDataReceived(frameBytes, byteCount);
            Logger.logError(getName(), RecentLog.dumpRecent());
            frameCount++;
            queue.clear();
            setSyncState(STATE_RESET);
        }

        byteCount = 0;
        bitCount = 0;
        lastSymbol = BIT_ZERO;
        phase = PHASE_SEARCH;
    }

    private void waitForFrame() {
        Logger.logDebug(getName(), "等待帧");
        AudioUtils.updateTimestamp();
    }



    /**
     * Follows the pulse chain one step from currentWindow; any failure (no window, no pulse found
     * within 45 samples, width outside 9 to 40) drops back to SCAN. It always returns 0, so
     * callers learn the result only from syncState.
     */
    protected int advanceWindow() {
        PerfTimer.markAnalyseStart();
        if (nextWindow == null) {
            setSyncState(STATE_SCAN);
            return 0;
        }

        int nextPeekIndex = findNextPeekIndex();
        if (nextPeekIndex == -1) {
            Logger.logDebug(tag, "nextPeekIndex is -1!");
            setSyncState(STATE_SCAN);
            return 0;
        }

        // classifyWindow pushes the pulse's symbols itself; a result of 0 means a single zero
        // symbol was pushed and the chain is lost.
        int winState = classifyWindow(nextWindow);
        if (winState == 0) {
            setSyncState(STATE_SCAN);
            return 0;
        }

        // The found pulse becomes currentWindow. After the swap, nextWindow is the previous pulse,
        // so sampleIndex moves to that pulse's last sample.
        nextWindow.enabled = true;
        AudioParams tmp = currentWindow;
        currentWindow = nextWindow;
        nextWindow = tmp;

        sampleIndex = nextWindow.gain;
        PerfTimer.markAnalyseEnd();
        return 0;
    }


    /**
     * Width is gain - frameSize, the last minus the first sample of the pulse. Widths 9 to 17 give
     * one symbol, 18 to 30 give two and 31 to 40 give three; each symbol is 1 for a muted window
     * and -1 otherwise, and bufferSize records the count. A pulse from 100 to 122 has width 22 and
     * pushes two symbols; widths under 9 or over 40 push a single 0 and return 0.
     */
    protected int classifyWindow(AudioParams w) {
        // the pulse width in samples decides how many symbols the window holds
        int val = w.gain - w.frameSize;
        if (val < 9) {
            pushSymbol(BIT_ZERO);
            return 0;
        }
        if (val <= 17) {
            pushSymbol(w.muted ? BIT_ONE : BIT_INVALID);
            w.bufferSize = 1;
            return 1;
        }
        if (val <= 30) {
            pushSymbol(w.muted ? BIT_ONE : BIT_INVALID);
            pushSymbol(w.muted ? BIT_ONE : BIT_INVALID);
            w.bufferSize = 2;
            return 2;
        }
        if (val <= 40) {
            pushSymbol(w.muted ? BIT_ONE : BIT_INVALID);
            pushSymbol(w.muted ? BIT_ONE : BIT_INVALID);
            pushSymbol(w.muted ? BIT_ONE : BIT_INVALID);
            w.bufferSize = 3;
            return 3;
        }
        pushSymbol(BIT_ZERO);
        w.bufferSize = 0;
        return 0;

    }
    /**
     * Synchronized on this thread so that callers of getSyncState on other threads see the latest
     * value.
     */
    protected synchronized void setSyncState(int state) {
        this.syncState = state;
    }

    /**
     * Logs the failure together with the partial frame, then returns to scanning and discards the
     * collected bits and bytes; symbolStart is left for processSymbols to handle.
     */
    protected void reportError(String s) {
        Logger.logError(getName(), s);
        Logger.logError(getName(), RecentLog.dumpRecent());
        Logger.logDebug("tag", "onPushDataError->>>>>" + (decodeState.reserved + sampleIndex) + "--------->");
        Logger.logDebug("tag", "has receive " + byteCount + " byte, " + bitCount + " bit");
        Logger.logDebug("tag", "buff " + DataUtils.toHex(frameBytes, byteCount));
        Logger.logDebug("tag", "CRC " + DataUtils.checkCrc(frameBytes, frameBytes.length));
        Logger.logDebug("tag", "------------------------------------------------------------->");
        setSyncState(STATE_SCAN);
        byteCount = 0;
        bitCount = 0;
        lastSymbol = BIT_ZERO;
        phase = PHASE_SEARCH;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Every symbol is processed at once; symbolBuffer has only six slots, so each push must be
     * followed by compaction, as it is here.
     */
    protected void pushSymbol(int bit) {
        symbolBuffer[symbolCount++] = bit;
        compactSymbols();
    }

    public synchronized int getSyncState() {
        return syncState;
    }

    /**
     * Starting after currentWindow's last sample and within 45 samples of it, finds the next
     * pulse. Zeros are skipped; the first nonzero sample whose sign is positive when
     * currentWindow.muted is true, and negative when it is false, opens the pulse. The next
     * nonzero sample of the other sign closes it, and the pulse ends just before that sample. On
     * success, nextWindow gets the bounds and the inverted flag and the search start is returned;
     * otherwise the method returns -1.
     */
    protected int findNextPeekIndex() {
        if (currentWindow == null) {
            return -1;
        }

        if (!currentWindow.enabled) {
            return -1;
        }

        int start = currentWindow.gain;
        int maxIndex = start + ((SYMBOL_WIDTH + 3) * 3);

        int tmpIndex = currentWindow.gain + 1;
        int peekStart = currentWindow.gain;
        int peekEnd = currentWindow.gain;
        int currentPeekSign = 0;
        // True while the start of the pulse has not yet been seen.
        boolean foundPeekStart = true;
        while (tmpIndex < maxIndex) {
            int val = samples[tmpIndex];
            if (Math.abs(val) == 1) {
                if (foundPeekStart && val > 0 == currentWindow.muted) {
                    foundPeekStart = false;
                    peekStart = tmpIndex;
                    currentPeekSign = val > 0 ? 1 : 0;
                } else if (!foundPeekStart && (val > 0 ? 1 : 0) != currentPeekSign) {
                    peekEnd = tmpIndex - 1;
                    break;
                }
            }
            tmpIndex++;
        }

        // Reaching maxIndex means no pulse was closed inside the span.
        if (tmpIndex < maxIndex) {
            this.nextWindow.frameSize = peekStart;
            this.nextWindow.gain = peekEnd;
            this.nextWindow.sampleRate = start;
            this.nextWindow.channels = this.samples[start];
            this.nextWindow.muted = !this.currentWindow.muted;
            return start;
        } else {
            return -1;
        }
    }

    /**
     * Looks within 45 samples of sampleIndex, and never past sampleCount - 5 so the lookahead
     * stays in filled data, for two equal nonzero samples followed three to five samples later by
     * the opposite sign. A positive start gives symbols 1, -1 and muted false; a negative start
     * gives -1, 1 and muted true. currentWindow then spans samples +3 to +5, and reading resumes
     * at +5. With nothing found, one zero symbol is pushed and sampleIndex skips 12 samples.
     */
    protected boolean scanForSync() {
        PerfTimer.markFindStart();
        boolean isOfCylicRedundancyCheck = true;
        int tmpIndex = sampleIndex;
        int maxIndex = sampleIndex + ((SYMBOL_WIDTH + 3) * 3);

        while (true) {
            if (tmpIndex >= maxIndex || tmpIndex >= sampleCount - 5) {
                isOfCylicRedundancyCheck = false;
                break;
            }

            if (samples[tmpIndex] == 1 && samples[tmpIndex + 1] == 1
                    && (samples[tmpIndex + 3] == -1 || samples[tmpIndex + 4] == -1 || samples[tmpIndex + 5] == -1)) {
                currentWindow.sampleRate = tmpIndex + 4;
                currentWindow.channels = samples[currentWindow.sampleRate];
                currentWindow.frameSize = tmpIndex + 3;
                currentWindow.gain = tmpIndex + 5;
                currentWindow.bufferSize = 1;
                currentWindow.enabled = true;
                currentWindow.muted = false;
                pushSymbol(BIT_ONE);
                pushSymbol(BIT_INVALID);
                sampleIndex = tmpIndex + 5;
                break;
            } else if (samples[tmpIndex] == -1 && samples[tmpIndex + 1] == -1
                    && (samples[tmpIndex + 3] == 1 || samples[tmpIndex + 4] == 1 || samples[tmpIndex + 5] == 1)){
                currentWindow.sampleRate = tmpIndex + 4;
                currentWindow.channels = samples[currentWindow.sampleRate];
                currentWindow.frameSize = tmpIndex + 3;
                currentWindow.gain = tmpIndex + 5;
                currentWindow.bufferSize = 1;
                currentWindow.enabled = true;
                currentWindow.muted = true;
                pushSymbol(BIT_INVALID);
                pushSymbol(BIT_ONE);
                sampleIndex = tmpIndex + 5;
                break;
            }
            tmpIndex++;
        }

        if (!isOfCylicRedundancyCheck) {
            pushSymbol(BIT_ZERO);
            sampleIndex = sampleIndex + SYMBOL_WIDTH;
        }

        PerfTimer.markFindEnd();

        return isOfCylicRedundancyCheck;
    }

    /**
     * Each pass handles at most one new chunk and one decoding step, all while holding the queue
     * monitor.
     */
    @Override
    public void run() {
        while (decodeState.ready) {
            synchronized (queue) {
                try {
                    // Waits only when no chunk is queued and fewer than 100 unread samples remain;
                    // a producer's notify or an interrupt wakes it.
                    if (queue.isEmpty() && sampleCount - sampleIndex < 100) {
                        queue.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Refills only when fewer than 100 samples remain unread. reserved grows by the
                // number of samples dropped, so reserved + sampleIndex stays an absolute position.
                if (sampleCount - sampleIndex < 100) {
                    PerfTimer.markReadStart();
                    decodeState.reserved += sampleIndex;

                    // move the unprocessed samples to the front of the buffer
                    int i = sampleIndex;
                    int j = 0;
                    while (i < sampleCount) {
                        samples[j] = samples[i];
                        i++;
                        j++;
                    }
                    // Window indices are shifted by the same amount, so currentWindow still points
                    // at the same samples after the move.
                    currentWindow.sampleRate -= sampleIndex;
                    currentWindow.frameSize -= sampleIndex;
                    currentWindow.gain -= sampleIndex;
                    sampleCount -= sampleIndex;
                    sampleIndex = 0;

                    try {
                        if (!queue.isEmpty()) {
                            // Only one chunk is taken per pass; it is filtered and quantized in
                            // place before being copied after the kept samples, and any exception
                            // skips the rest of this pass.
                            short[] buffer = (short[]) queue.poll();

                            DataUtils.lowPassFilter(buffer, 0, buffer.length);
                            quantize(buffer);
                            System.arraycopy(buffer, 0, samples, sampleCount, buffer.length);

                            sampleCount += buffer.length;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    PerfTimer.markReadEnd();
                }
                switch (syncState) {
                case STATE_PEEK:
                    // falls back to STATE_SCAN when no further window can be found
                    advanceWindow();
                    break;
                case STATE_SCAN:
                    // On success both pulses are already in the symbol buffer and currentWindow is
                    // set, so the next pass can follow the chain.
                    boolean found = scanForSync();
                    if (found) {
                        setSyncState(STATE_PEEK);
                    }
                    break;
                case STATE_RESET:
                    // Starts the next frame from an empty sample buffer at position zero.
                    Logger.logDebug(getName(), "解码开始,重置index");
                    sampleIndex = 0;
                    sampleCount = 0;
                    decodeState.reserved = 0;
                    setSyncState(STATE_SCAN);
                    break;
                default:
                    break;
                }
            }
        }
        Logger.logError("findThread", "findThread exit!");
    }
}
