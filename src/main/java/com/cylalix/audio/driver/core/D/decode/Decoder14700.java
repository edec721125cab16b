/*
 * Decodes the 14700 Hz based format on the SyncSearchThread pipeline. advanceFrame finds the next
 * run of alternating sign, turns its length into symbols with checkSegment, and swaps the two
 * PeekState objects so the new run becomes current. A missing or unusable run returns the thread
 * to decode state 0.
 */
package com.cylalix.audio.driver.core.D.decode;

import com.cylalix.audio.driver.core.D.util.Clock;
import com.cylalix.audio.driver.core.D.util.DecodeHooks;
import com.cylalix.audio.driver.core.D.util.PeekState;

import java.util.LinkedList;

/**
 * Decoder for the 14700 Hz based signal format.
 */
public class Decoder14700 extends SyncSearchThread {

	  public Decoder14700(LinkedList sampleTransferQueue, DecodeManager dataReceiver) {
		    super(sampleTransferQueue, dataReceiver);
		    // bitsPerF is a SyncSearchThread field set per format; Decoder22050 sets 6 and
		    // Decoder3675 sets 12.
		    bitsPerF = 3;
		  }

		  @Override
		  protected int advanceFrame() {
		    DecodeHooks.begin();

		    // Search for the next peek.
		    if (findPeekIndex() == -1) {
		      setDecodeState(0);
		      return 0;
		    }

		    // Determine the length for the new peek position.
		    if (checkSegment(nextPeek) == 0) {
		      setDecodeState(0);
		      return 0;
		    }

		    // Found success.
		    nextPeek.usable = true;
		    PeekState tmp = curPeek;
		    curPeek = nextPeek;
		    nextPeek = tmp;
		    decodeIndex = nextPeek.endIndex;

		    DecodeHooks.end();

		    return 0;
		  }

		  @Override
		  protected int checkSegment(PeekState peek) {
		    // Track the length of the new peek segment.
		    int segmentLength = peek.endIndex - peek.startIndex + 1;

		    // Records the run length with windowEnd and windowStart for the Clock report.
		    Clock.record(segmentLength + "/" + windowEnd
		        + "/" + windowStart);
		    // The length counts both ends of the run, so indices 10..13 give 4. Up to 4 is one
		    // symbol, 5-7 two, 8-11 three, and anything longer appends 0 and returns 0. There is
		    // no lower bound, so a one-sample run still yields a symbol.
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
}
