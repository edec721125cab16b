/*
 * Turns queued blocks of audio samples into decoded byte frames on its own thread. run takes one
 * block at a time, smooths it, quantizes each sample to -1, 0 or +1 and appends it to samples.
 * findPreamble and findNextRegion then locate runs of one polarity, and classifyRegion converts
 * each run width into symbols. processSymbols matches those symbols against sync, bit and stop
 * patterns; bits become bytes in dataBuffer, and a stop pattern hands the bytes to the
 * DecodeManager. decodeState, phase and the symbol window are shared by every step, and errors
 * reset them.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.III.audio.AudioUtils;
import com.cylalix.audio.driver.core.III.util.AudioConfig;
import com.cylalix.audio.driver.core.III.util.AudioStatus;
import com.cylalix.audio.driver.core.III.util.ByteUtils;
import com.cylalix.audio.driver.core.III.util.LogBuffer;
import com.cylalix.audio.driver.core.III.util.Logger;
import com.cylalix.audio.driver.core.III.util.TimingProfiler;

import java.util.LinkedList;

public class FrameFinder extends Thread {
  /**
   * Source of short[] sample blocks; run polls it and uses it as the monitor to wait on, and
   * finishFrame clears it after a frame is delivered.
   */
  public LinkedList queue = null;

  public static final int BIT_NEGATIVE = -1;
  public static final int BIT_POSITIVE = 1;
  public static final int BIT_ZERO = 0;

  protected static final int STATE_SEARCH = 0;
  protected static final int STATE_PEEK = 1;

  /**
   * Set by finishFrame after a frame is delivered; run then drops all buffered samples before
   * searching again.
   */
  protected static final int STATE_RESET = -1;

  /**
   * Phases of processSymbols: looking for a sync pattern, reading bit pairs after a sync, and
   * expecting a sync or stop pattern after each completed group of four bytes.
   */
  protected static final int SYNC_SEEK = 0;
  protected static final int SYNC_HEADER_SEEN = 1;
  protected static final int SYNC_DATA = 2;

  private static final int SYMBOL_WINDOW = 6;
  private static final int BYTE_BUFFER_SIZE = 2048;
  private static final int SAMPLE_CAPACITY = BYTE_BUFFER_SIZE * 2;
  private static final int BIT_GROUP = 8;

  private int lastSignal = BIT_NEGATIVE;

  /**
   * Indices below sampleIndex are already processed and sampleIndex to sampleCount - 1 are
   * pending; session.pendingCount + sampleIndex gives the absolute sample position printed in the
   * logs.
   */
  protected short[] samples = new short[8192];
  protected int sampleIndex = 0;
  protected int sampleCount = 0;

  protected int decodeState = STATE_SEARCH;

  /**
   * advanceRegion swaps the two records instead of allocating new ones; in a region, writeCount is
   * its start sample, errorCode its end sample, and paused selects the polarity of the symbols it
   * yields.
   */
  protected AudioStatus currentRegion = new AudioStatus();
  protected AudioStatus nextRegion = new AudioStatus();

  private String threadName = "FindThread";

  /**
   * Entries from symbolStart to symbolCount - 1 are not yet matched by processSymbols; each entry
   * is BIT_NEGATIVE, BIT_ZERO or BIT_POSITIVE.
   */
  private int[] symbols = new int[SYMBOL_WINDOW];
  protected int symbolCount = 0;

  protected int symbolStart = 0;
  /**
   * Static, so it is shared by all instances; it sets the search window (symbolPeriod + 3) * 3,
   * which is 45 samples at 12, and the step findPreamble advances by when nothing matches.
   */
  protected static int symbolPeriod = 12;
  protected int phase = SYNC_SEEK;

  /**
   * Polarity of the last symbol of the previous pattern or bit pair; BIT_ZERO means no sync has
   * been seen, which SYNC_HEADER_SEEN treats as an error.
   */
  protected int lastBit = BIT_ZERO;

  /**
   * Bytes of the frame being assembled, byteCount of them valid; bitBuffer holds up to eight bits
   * of the next byte.
   */
  protected byte dataBuffer[] = new byte[BYTE_BUFFER_SIZE];

  protected int byteCount = 0;
  protected int bitCount = 0;
  private int[] bitBuffer = new int[BIT_GROUP];
  private int frameCount = 0;

  protected DecodeManager session;

  /**
   * Resets the session's pendingCount so logged sample positions count from this finder's first
   * block.
   */
  public FrameFinder(LinkedList queue, DecodeManager dm) {
    this.queue = queue;
    this.session = dm;
    session.pendingCount = 0;
  }

  /**
   * Rewrites each sample in place: a magnitude strictly above AudioConfig.connectTimeout becomes
   * +1 or -1 by sign, and everything else becomes 0. With a threshold of 1000, 1500 becomes 1,
   * -1200 becomes -1 and 1000 becomes 0.
   */
  public static void quantize(short[] samples) {
    for (int i = 0; i < samples.length; i++) {
      try {
        if (Math.abs(samples[i]) > AudioConfig.connectTimeout) {
          samples[i] = (short) (samples[i] > 0 ? BIT_POSITIVE : BIT_NEGATIVE);
        } else {
          samples[i] = BIT_ZERO;
        }
      } catch (Exception e) {
        System.err.println("mCurrentIndex->" + i);
      }
    }
  }

  private void dumpBuffer(short[] buf) {
    Logger.logDebug(threadName, "*********buf************");
    for (int k = 0; k < buf.length; k++) {
      System.out.print(buf[k]);
    }
    Logger.logDebug(threadName, "*********end************");
    Logger.logDebug(threadName, "");
  }

  /**
   * Bits are collected least significant first: the byte is built from bitBuffer[7] down to
   * bitBuffer[0], so the bit sequence 1,0,0,0,0,0,0,0 gives 0x01. Once byteCount reaches a
   * multiple of four with no partial byte, phase switches to SYNC_DATA, so the next four symbols
   * must be a sync or stop pattern rather than another bit.
   */
  private void pushBit(int bit) {
    bitBuffer[bitCount++] = bit;

    if (bitCount >= BIT_GROUP) {
      int value = 0;

      for (int i = 0; i < BIT_GROUP; i++) {
        value = value << 1 | bitBuffer[7 - i];
      }

      dataBuffer[byteCount++] = (byte) value;
      bitCount = 0;
    }
    if ((byteCount != 0) && (byteCount % 4 == 0) && (bitCount == 0)) {
      phase = SYNC_DATA;
    }
  }

  /**
   * Lets processSymbols consume what it can, then moves the unconsumed symbols to the front.
   * Example: with symbolCount 6 and symbolStart 4, symbols 4 and 5 move to positions 0 and 1,
   * leaving symbolCount 2 and symbolStart 0.
   */
  private void discardConsumed() {
    processSymbols();

    int writeIndex = 0;
    for (int readIndex = symbolStart; readIndex < symbolCount; readIndex++) {
      symbols[(writeIndex++)] = symbols[readIndex];
    }
    symbolCount -= symbolStart;
    symbolStart = 0;
  }

  /**
   * Matches symbols from symbolStart and advances symbolStart past what it accepts. If fewer
   * symbols are available than a pattern needs, it returns without consuming any, and a later call
   * with more symbols retries.
   */
  private void processSymbols() {
    switch (phase) {
      // A sync is four nonzero symbols A, A, -A, A, such as +1 +1 -1 +1; the last of them becomes
      // lastBit.
      case SYNC_SEEK: {
        if (symbolCount < symbolStart + 4) {
          return;
        }
        int p = symbolStart;
        for (; p <= symbolCount - 4; p++) {
          if ((symbols[p] != BIT_ZERO) && (symbols[p] == symbols[(p + 1)])
                  && (symbols[(p + 2)] != BIT_ZERO) && (symbols[(p + 2)] + symbols[(p + 3)] == BIT_ZERO)
                  && (symbols[(p + 1)] != symbols[(p + 2)])) {
            symbolStart = (p + 4);
            lastBit = symbols[(p + 3)];
            Logger.logDebug("tag", "\u53d1\u73b0\u540c\u6b65\u5e27 dm.decodeIndex:" + (session.pendingCount + sampleIndex) + " current->" + sampleIndex);
            phase = SYNC_HEADER_SEEN;
            break;
          }
        }
        // Without a match the loop stops at symbolCount - 3, so the last three symbols are kept
        // because they may begin a sync.
        if (phase == SYNC_SEEK) {
          // no sync frame yet: skip leading empty symbols
          symbolStart = p;
          while ((symbolStart < symbolCount)
                  && (symbols[symbolStart] == BIT_ZERO)) {
            symbolStart++;
          }
        }
        break;
      }
      // A data bit is a nonzero pair B, -B. It is 1 when B equals lastBit and 0 otherwise, and -B
      // becomes the new lastBit. With lastBit +1, the pairs (+1,-1) then (+1,-1) give bit 1 and
      // then bit 0, because lastBit has become -1.
      case SYNC_HEADER_SEEN: {
        if (lastBit == BIT_ZERO) {
          reportError("lastETUEndWith == NONE");
          return;
        }
        if (symbolCount - symbolStart < 2) {
          return;
        }
        if ((symbols[symbolStart] != BIT_ZERO)
                && (symbols[(symbolStart + 1)] + symbols[symbolStart] == BIT_ZERO)) {
          if (symbols[symbolStart] == lastBit) {
            pushBit(BIT_POSITIVE);
          } else {
            pushBit(BIT_ZERO);
          }

          lastBit = symbols[(symbolStart + 1)];
          symbolStart += 2;
        } else {
          // A pair that is not B, -B must start a stop pattern A, A, A, -A. A zero start fails at
          // once; once four symbols are available, the third must equal the second and the fourth
          // must be its opposite.
          if (symbols[symbolStart] == BIT_ZERO) {
            reportError("buff none");
            return;
          }

          if (symbolCount < symbolStart + 4) {
            return;
          }

          if ((symbols[(symbolStart + 2)] != BIT_ZERO)
                  && (symbols[(symbolStart + 2)] + symbols[(symbolStart + 3)] == BIT_ZERO)) {
            if (symbols[(symbolStart + 2)] == symbols[(symbolStart + 1)]) {
              finishFrame();
              Logger.logDebug("tag", "\u53d1\u73b0\u505c\u6b62\u5e27 dm.decodeIndex:" + (session.pendingCount + sampleIndex) + " current->" + sampleIndex);
              symbolStart += 4;
              phase = SYNC_SEEK;
              return;
            } else {
              reportError("\u7b49\u5f85\u505c\u6b62\u5e27\u51fa\u9519 2\u548c3\u4e0d\u76f8\u7b49");
              return;
            }
          } else {
            reportError("\u7b49\u5f85\u505c\u6b62\u5e27\u51fa\u9519 3\u548c4\u4e0d\u76f8\u53cd");
            return;
          }
        }
        break;
      }

      // After every four bytes, the next four symbols must be B, B followed by a nonzero pair C,
      // -C, where B is the opposite of lastBit. If C is -B, the pattern is a repeated sync and bit
      // reading resumes; if C equals B, it is a stop and the frame ends.
      case SYNC_DATA: {
        if (symbolCount - symbolStart < 4) {
          return;
        }
        if ((symbols[symbolStart] == BIT_ZERO)
                || (symbols[symbolStart] + lastBit != BIT_ZERO)
                || (symbols[(symbolStart + 1)] != symbols[symbolStart])
                || (symbols[(symbolStart + 2)] == BIT_ZERO)
                || (symbols[(symbolStart + 2)] + symbols[(symbolStart + 3)] != BIT_ZERO)) {
          Logger.logDebug("tag", "\u7b49\u5f85\u4e0b\u4e00\u4e2a\u540c\u6b65\u5e27\u51fa\u9519 dm.decodeIndex:" + (session.pendingCount + sampleIndex));
          reportError("\u7b49\u5f85\u540c\u6b65\u5e27/\u505c\u6b62\u5e27 " + "\u51fa\u9519 12\u76f8\u7b49 34\u76f8\u53cd \u4e0d\u6210\u7acb , " + String.valueOf(lastBit) + " "
                  + String.valueOf(symbols[symbolStart]) + " "
                  + String.valueOf(symbols[(symbolStart + 1)]) + " "
                  + String.valueOf(symbols[(symbolStart + 2)]) + " "
                  + String.valueOf(symbols[(symbolStart + 3)]));
          return;
        }

        if (symbols[(symbolStart + 1)] != symbols[(symbolStart + 2)]) {
          phase = SYNC_HEADER_SEEN;
          Logger.logDebug("tag", "\u53d1\u73b0\u540c\u6b65\u5e27 dm.decodeIndex:" + (session.pendingCount + sampleIndex) + " current->" + sampleIndex);
        } else {
          Logger.logDebug("tag", "\u53d1\u73b0\u505c\u6b62\u5e27 dm.decodeIndex:" + (session.pendingCount + sampleIndex) + " current->" + sampleIndex);

          finishFrame();
        }
        // For a stop, finishFrame has just cleared lastBit and this sets it again, but phase is
        // already SYNC_SEEK and the next sync overwrites it.
        lastBit = symbols[(symbolStart + 3)];
        symbolStart += 4;
        break;
      }
    }
  }

  /**
   * With bytes collected, hands dataBuffer and byteCount to session.onDataReceived, drops queued
   * sample blocks and requests STATE_RESET; the same array is refilled by the next frame. With no
   * full byte it only returns to STATE_SEARCH, calling waitForFrame when exactly one 0 bit was
   * received. In both cases bit assembly and phase start over.
   */
  private void finishFrame() {
    if (byteCount == 0) {
      if (bitCount == 1) {
        if (bitBuffer[0] == 0) {
          waitForFrame();
        } else {
          int b = bitBuffer[0];
        }
      }
      setDecodeState(STATE_SEARCH);
    } else {
      Logger.logDebug("tag", "onPushDataFinish->>>buff:" + ByteUtils.toHex(dataBuffer, byteCount));

      session.onDataReceived(dataBuffer, byteCount);

      Logger.logError(getName(), LogBuffer.dump());

      frameCount++;
      queue.clear();
      setDecodeState(STATE_RESET);
    }
    byteCount = 0;
    bitCount = 0;
    lastBit = BIT_ZERO;
    phase = SYNC_SEEK;
  }

  private void waitForFrame() {
    Logger.logDebug(getName(), "\u7b49\u5f85\u5e27");

    AudioUtils.markTimestamp();
  }

  /**
   * One STATE_PEEK step: finds the region after currentRegion and turns its width into symbols.
   * Any failure, including a width that yields no symbols, falls back to STATE_SEARCH, and the
   * method returns 0 on every path.
   */
  protected int advanceRegion() {
    TimingProfiler.markAnalyseStart();

    if (nextRegion == null) {
      setDecodeState(STATE_SEARCH);
      return 0;
    }

    if (findNextRegion() == -1) {
      Logger.logDebug("FindThread", "nextPeekIndex is -1!");
      setDecodeState(STATE_SEARCH);
      return 0;
    }

    if (classifyRegion(nextRegion) == 0) {
      setDecodeState(STATE_SEARCH);
      return 0;
    }

    // On success the records swap; nextRegion then holds the region just left, so sampleIndex
    // moves to that region's end sample.
    nextRegion.recording = true;
    AudioStatus tmp = currentRegion;
    currentRegion = nextRegion;
    nextRegion = tmp;

    sampleIndex = nextRegion.errorCode;

    TimingProfiler.markAnalyseEnd();

    return 0;
  }

  /**
   * Maps the width errorCode - writeCount to symbols of the region's polarity, +1 when paused and
   * -1 otherwise. A width of 9 to 17 gives one symbol, 18 to 30 two, and 31 to 40 three; the count
   * is stored in readCount and returned. A width under 9 or over 40 adds a single zero symbol and
   * returns 0. A width of 25, for instance, adds two symbols and returns 2.
   */
  protected int classifyRegion(AudioStatus region) {
    int width = region.errorCode - region.writeCount;

    // the region width tells how many equal symbols it holds
    if (width < 9) {
      addSymbol(BIT_ZERO);
      return 0;
    }
    if (width <= 17) {
      addSymbol(region.paused ? BIT_POSITIVE : BIT_NEGATIVE);
      region.readCount = 1;
      return 1;
    }
    if (width >= 18) {
      if (width <= 30) {
        addSymbol(region.paused ? BIT_POSITIVE : BIT_NEGATIVE);
        addSymbol(region.paused ? BIT_POSITIVE : BIT_NEGATIVE);
        region.readCount = 2;
        return 2;
      }
      if (width <= 40) {
        addSymbol(region.paused ? BIT_POSITIVE : BIT_NEGATIVE);
        addSymbol(region.paused ? BIT_POSITIVE : BIT_NEGATIVE);
        addSymbol(region.paused ? BIT_POSITIVE : BIT_NEGATIVE);
        region.readCount = 3;
        return 3;
      }
    }

    addSymbol(BIT_ZERO);
    region.readCount = 0;
    return 0;
  }

  /**
   * Synchronized together with getDecodeState so that other threads see state changes made by this
   * thread.
   */
  protected synchronized void setDecodeState(int state) {
    decodeState = state;
  }

  /**
   * Logs the failure with the partial bytes and a CRC check over the whole dataBuffer, then
   * abandons the frame. It returns to STATE_SEARCH and clears the byte, bit, lastBit and phase
   * state; symbols already in the window stay where they are.
   */
  protected void reportError(String err) {
    Logger.logError(getName(), err);

    Logger.logError(getName(), LogBuffer.dump());

    Logger.logDebug("tag", "onPushDataError->>>>>" + (session.pendingCount + sampleIndex) + "--------->");
    Logger.logDebug("tag", "has receive " + byteCount + " byte, " + bitCount + " bit");
    Logger.logDebug("tag", "buff " + ByteUtils.toHex(dataBuffer, byteCount));
    Logger.logDebug("tag", "CRC " + ByteUtils.checkCrc(dataBuffer, dataBuffer.length));
    Logger.logDebug("tag", "------------------------------------------------------------->");
    setDecodeState(STATE_SEARCH);

    byteCount = 0;
    bitCount = 0;
    lastBit = BIT_ZERO;
    phase = SYNC_SEEK;
  }

  public int getLastSignal() {
    return lastSignal;
  }

  /**
   * Each symbol is matched at once through discardConsumed, so the window holds only symbols that
   * processSymbols could not yet use.
   */
  protected void addSymbol(int type) {
    symbols[symbolCount++] = type;

    discardConsumed();
  }

  public synchronized int getDecodeState() {
    return decodeState;
  }

  /**
   * Scans up to (symbolPeriod + 3) * 3 positions past currentRegion's end. The first nonzero
   * sample whose sign (positive or not) matches currentRegion.paused marks the start of the next
   * region, and the sample before the next nonzero sample of the other sign marks its end. Zero
   * samples are skipped without ending a region. Returns -1 if currentRegion is missing or not
   * recording, or if no end lies within the window. Otherwise it fills nextRegion with the
   * opposite paused value and returns the old end index.
   */
  protected int findNextRegion() {
    if (currentRegion == null) {
      return -1;
    }

    if (!currentRegion.recording) {
      return -1;
    }

    int regionStart = currentRegion.errorCode;
    int searchCount = (symbolPeriod + 3) * 3;
    int limit = currentRegion.errorCode + searchCount;
    int errorCode = regionStart + 1;
    int lastRegionIndex = currentRegion.errorCode;
    int errorCode1 = currentRegion.errorCode;
    int lastSign = 0;
    int initState = 1;
    while (errorCode < limit) {
      int sample = samples[errorCode];
      if (Math.abs(sample) == 1) {
        if (initState != 0) {
          if ((sample > 0) == currentRegion.paused) {
            lastRegionIndex = errorCode;
            lastSign = sample > 0 ? 1 : 0;
            initState = 0;
          }
        } else if (initState == 0) {
          int sign = sample > 0 ? 1 : 0;
          if (sign != lastSign) {
            errorCode1 = errorCode - 1;
            break;
          }
        }
      }
      errorCode++;
    }
    // Reaching the limit means no region, whether or not a start was seen.
    if (errorCode >= limit) {
      return -1;
    }
    nextRegion.writeCount = lastRegionIndex;
    nextRegion.errorCode = errorCode1;
    nextRegion.bufferSize = regionStart;
    nextRegion.volume = samples[regionStart];
    nextRegion.paused = (!currentRegion.paused);
    return regionStart;
  }

  /**
   * Looks within the search window for two equal nonzero samples with the opposite value at offset
   * 3, 4 or 5. A match such as 1, 1, 0, -1 at index i records a region from i + 3 to i + 5, adds
   * the two symbols of that polarity change, and moves sampleIndex to i + 5. Without a match it
   * adds a zero symbol and skips symbolPeriod samples.
   */
  protected boolean findPreamble() {
    TimingProfiler.markFindStart();
    int index = sampleIndex;
    int windowWidth = (symbolPeriod + 3) * 3;
    int limit = sampleIndex + windowWidth;
    boolean found = false;
    // The bound sampleCount - 5 keeps index1 + 5 inside the pending samples.
    for (int index1 = index; (index1 < limit) && (index1 < sampleCount - 5); index1++) {
      if ((samples[index1] == 1) && (samples[(index1 + 1)] == 1)) {
        if ((samples[(index1 + 3)] == -1) || (samples[(index1 + 4)] == -1)
                || (samples[(index1 + 5)] == -1)) {
          currentRegion.bufferSize = (index1 + 4);
          currentRegion.volume = samples[(index1 + 4)];
          currentRegion.writeCount = (index1 + 3);
          currentRegion.errorCode = (index1 + 5);
          currentRegion.readCount = 1;
          currentRegion.recording = true;
          currentRegion.paused = false;
          addSymbol(1);
          addSymbol(-1);

          found = true;
        }
      } else if ((samples[index1] == -1) && (samples[(index1 + 1)] == -1) &&
              ((samples[(index1 + 3)] == 1) || (samples[(index1 + 4)] == 1)
                      || (samples[(index1 + 5)] == 1))) {
        currentRegion.bufferSize = (index1 + 4);
        currentRegion.volume = samples[(index1 + 4)];
        currentRegion.writeCount = (index1 + 3);
        currentRegion.errorCode = (index1 + 5);
        currentRegion.readCount = 1;
        currentRegion.recording = true;
        currentRegion.paused = true;
        addSymbol(-1);
        addSymbol(1);

        found = true;
      }

      if (found) {
        sampleIndex = index1 + 5;
        break;
      }
    }

    if (!found) {
      addSymbol(0);
      sampleIndex += symbolPeriod;
    }

    TimingProfiler.markFindEnd();

    return found;
  }

  /**
   * Each pass holds the queue's monitor for the whole step, so a producer synchronizing on the
   * same list has to wait. A pass sleeps when no block is queued and fewer than 100 samples are
   * pending, refills when fewer than 100 remain, and then performs one step of the state machine.
   * The loop ends once session.switching is false.
   */
  @Override
  public void run() {
    while (session.switching) {
      synchronized (queue) {
        try {
          if (queue.isEmpty() && sampleCount - sampleIndex < 100) {
            queue.wait();
          }
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }

        // Compaction moves the pending samples to index 0 and shifts the currentRegion indices by
        // the same amount, so they still point at the same samples.
        if (sampleCount - sampleIndex < 100) {
          TimingProfiler.markReadStart();
          session.pendingCount += sampleIndex;
          int i = sampleIndex, j = 0;
          for (; i < sampleCount; i++, j++) {
            samples[j] = samples[i];
          }

          currentRegion.bufferSize -= sampleIndex;
          currentRegion.writeCount -= sampleIndex;
          currentRegion.errorCode -= sampleIndex;

          sampleCount -= sampleIndex;
          sampleIndex = 0;

          // Only one block is appended per pass; if polling or processing throws, the pass ends
          // without running the state step.
          try {
            if (!queue.isEmpty()) {
              short[] sampleBuf = (short[]) queue.poll();
              ByteUtils.smooth(sampleBuf, 0, sampleBuf.length);
              quantize(sampleBuf);
              System.arraycopy(sampleBuf, 0, samples, sampleCount, sampleBuf.length);
              sampleCount += sampleBuf.length;
            }
          } catch (Exception e) {
            e.printStackTrace();
            continue;
          }
          TimingProfiler.markReadEnd();
        }
        switch (decodeState) {
          // Discards every buffered sample, including any not yet decoded, and restarts position
          // counting from zero.
          case STATE_RESET:
            Logger.logDebug(getName(), "\u89e3\u7801\u5f00\u59cb,\u91cd\u7f6eindex");
            sampleIndex = 0;
            sampleCount = 0;
            session.pendingCount = 0;
            setDecodeState(STATE_SEARCH);
            break;
          case STATE_SEARCH:
            if (findPreamble()) {
              setDecodeState(STATE_PEEK);
            }
            break;
          case STATE_PEEK:
            advanceRegion();
            break;
        }
      }
    }
    Logger.logError("findThread", "findThread exit!");
  }
}
