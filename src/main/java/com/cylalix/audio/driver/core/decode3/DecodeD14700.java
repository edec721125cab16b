/*
 * Decodes with a symbol period of 3. advanceRegion finds and classifies the next region; if either
 * step yields nothing it resets the decode state to 0, otherwise that region becomes the current
 * one.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.III.util.AudioStatus;
import com.cylalix.audio.driver.core.III.util.LogBuffer;
import com.cylalix.audio.driver.core.III.util.TimingProfiler;

import java.util.LinkedList;

public class DecodeD14700 extends FrameFinder {

  public DecodeD14700(LinkedList<short[]> queue, DecodeManager manager) {
    super(queue, manager);
    this.symbolPeriod = 3;
  }

  @Override
  protected int advanceRegion() {
    TimingProfiler.markAnalyseStart();
    if (findNextRegion() == -1) {
      setDecodeState(0);
      return 0;
    }
    if (classifyRegion(this.nextRegion) == 0) {
      setDecodeState(0);
      return 0;
    }
    // The flag is set before the swap, so it lands on the region becoming current, and the old
    // current object is reused as the next slot.
    this.nextRegion.recording = true;
    AudioStatus previous = this.currentRegion;
    this.currentRegion = this.nextRegion;
    this.nextRegion = previous;
    this.sampleIndex = this.nextRegion.errorCode;
    TimingProfiler.markAnalyseEnd();

    return 0;
  }

  @Override
  protected int classifyRegion(AudioStatus region) {
    int i = 0;
    // The +1 counts both ends; e.g. errorCode 20 and writeCount 15 give 6, which adds two symbols
    // and returns 2.
    int j = region.errorCode - region.writeCount + 1;
    LogBuffer.append(j + "/" + this.symbolCount + "/" + this.symbolStart);
    if (j <= 4) {
      addSymbol(region.paused ? 1 : -1);
      region.readCount = 1;
      i = 1;
    } else if (j <= 7) {
      addSymbol(region.paused ? 1 : -1);
      addSymbol(region.paused ? 1 : -1);
      region.readCount = 2;
      i = 2;
    } else if (j <= 11) {
      addSymbol(region.paused ? 1 : -1);
      addSymbol(region.paused ? 1 : -1);
      addSymbol(region.paused ? 1 : -1);
      region.readCount = 3;
      i = 3;
    } else {
      addSymbol(0);
      region.readCount = 0;
    }

    return i;
  }
}
