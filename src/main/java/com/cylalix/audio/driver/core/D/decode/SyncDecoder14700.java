/*
 * Decodes the 14700 Hz based format through DecodeCallable's synchronous call loop. windowSpan 3
 * makes detectSync and findNextPeek look (3+3)*3 = 18 samples ahead. It replaces the base
 * run-length thresholds with inclusive-length ones and repeats the base advance step.
 */
package com.cylalix.audio.driver.core.D.decode;

import com.cylalix.audio.driver.core.D.util.Clock;
import com.cylalix.audio.driver.core.D.util.DecodeHooks;
import com.cylalix.audio.driver.core.D.util.PeekState;

/**
 * Synchronous decoder for the 14700 Hz based signal format.
 */
public class SyncDecoder14700 extends DecodeCallable {

	 public SyncDecoder14700(DecodeManager dataReceiver) {
		    super(dataReceiver);
		    windowSpan = 3;
	 }

	  @Override
	  protected int checkSegment(PeekState peek) {
	    // Track the length of the new peek segment.
	    int segmentLength = peek.endIndex - peek.startIndex + 1;

	    // Records the run length together with the symbol buffer's fill and read positions,
	    // bufferIndex3 and symbolStart.
	    Clock.record(segmentLength + "/" + bufferIndex3
	        + "/" + symbolStart);
	    // The length includes both ends: up to 4 is one symbol, 5-7 two, 8-11 three. A longer run
	    // appends 0 and returns 0, which advance treats as a failed run.
	    if (segmentLength <= 4) {
	      // One symbol
	      appendWindow(peek.positive
	          ? 1
	          : -1);
	      peek.symbols = 1;
	    } else if (segmentLength <= 7) {
	      // Two symbols
	      appendWindow(peek.positive
	          ? 1
	          : -1);
	      appendWindow(peek.positive
	          ? 1
	          : -1);
	      peek.symbols = 2;
	    } else if (segmentLength <= 11) {
	      // Three symbols
	      appendWindow(peek.positive
	          ? 1
	          : -1);
	      appendWindow(peek.positive
	          ? 1
	          : -1);
	      appendWindow(peek.positive
	          ? 1
	          : -1);
	      peek.symbols = 3;
	    } else {
	      // Bail
	      appendWindow(0);
	      peek.symbols = 0;
	    }
	    return peek.symbols;
	  }

	  @Override
	  protected int advance() {
	    // Same sequence as DecodeCallable.advance: a missing or zero-symbol run restores
	    // STATE_SEARCH. Otherwise the PeekState objects swap and decodeIndex takes the previous
	    // run's endIndex.
	    DecodeHooks.begin();

	    // Search for the next peek.
	    int peekVal = findNextPeek();
	    if (peekVal == NOT_FOUND) {
	      setState(STATE_SEARCH);
	      return NONE;
	    }

	    // 当前peek位置的长度 
	    if (checkSegment(nextPeek) == NONE) {
	      setState(STATE_SEARCH);
	      return NONE;
	    }

	    // 解码参数设置
	    nextPeek.usable = true;//可解码标识
	    PeekState tmp = curPeek;
	    curPeek = nextPeek;
	    nextPeek = tmp;
	    decodeIndex = nextPeek.endIndex;

	    DecodeHooks.end();

	    return NONE;
	  }
}
