/*
 * Decodes the 3675 Hz format on SyncSearchThread, with bitsPerF 12 and its own run-length
 * thresholds for turning runs into symbols.
 */
package com.cylalix.audio.driver.core.D.decode;

import com.cylalix.audio.driver.core.D.util.Clock;
import com.cylalix.audio.driver.core.D.util.PeekState;

import java.util.LinkedList;

/**
 * Decoder for the 3675 Hz based signal format.
 */
public class Decoder3675 extends SyncSearchThread {

	  public Decoder3675(LinkedList sampleTransferQueue, DecodeManager dataReceiver) {
		    super(sampleTransferQueue, dataReceiver);
		    bitsPerF = 12;
	  }

	  @Override
	  protected int checkSegment(PeekState peek) {
	    // Track the length of the new peek segment.
	    int segmentLength = peek.endIndex
	        - peek.startIndex;

	    // Records the run length with windowEnd and windowStart for the Clock report.
	    Clock.record(segmentLength + "/" + windowEnd
	        + "/" + windowStart);
	    // The length is endIndex - startIndex: every length up to 16 gives one symbol, 17-28 two,
	    // 29-40 three, and above 40 appends 0 and returns 0. A run from 50 to 80 has length 30 and
	    // queues three symbols.
	    if (segmentLength <= 16) {
	      // One symbol

	      appendWindow(peek.positive
	          ? 1
	          : -1);
	      peek.symbols = 1;
	    } else if (segmentLength < 16) {
	      // Bail
	      appendWindow(0);
	      peek.symbols = 0;
	    } else if (segmentLength <= 28) {
	      // Two symbols
	      appendWindow(peek.positive
	          ? 1
	          : -1);
	      appendWindow(peek.positive
	          ? 1
	          : -1);
	      peek.symbols = 2;
	    } else if (segmentLength <= 40) {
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
