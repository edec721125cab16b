/*
 * Decodes the 3675 Hz based format through DecodeCallable's synchronous loop with its own
 * run-length thresholds. windowSpan 12 makes detectSync and findNextPeek scan (12+3)*3 = 45
 * samples ahead.
 */
package com.cylalix.audio.driver.core.D.decode;

import com.cylalix.audio.driver.core.D.util.PeekState;

/**
 * Synchronous decoder for the 3675 Hz based signal format.
 */
public class SyncDecoder3675 extends DecodeCallable {

	  public SyncDecoder3675(DecodeManager dataReceiver) {
		    super(dataReceiver);
		    windowSpan = 12;
	  }

	  @Override
	  protected int checkSegment(PeekState peek) {
	    // Track the length of the new peek segment.
	    int segmentLength = peek.endIndex
	        - peek.startIndex;

	    // The length is endIndex - startIndex: any length up to 16 is one symbol, 17-28 two, 29-40
	    // three, and over 40 appends 0 and returns 0, sending the decoder back to sync search. A
	    // run from 0 to 20 has length 20 and queues two symbols.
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
