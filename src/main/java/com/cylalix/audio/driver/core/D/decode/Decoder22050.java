/*
 * Decodes the 22050 Hz format on SyncSearchThread, supplying only bitsPerF 6 and its own
 * run-length thresholds.
 */
package com.cylalix.audio.driver.core.D.decode;

import com.cylalix.audio.driver.core.D.util.PeekState;

import java.util.LinkedList;

/**
 * Decoder for the 22050 Hz signal format.
 */
public class Decoder22050 extends SyncSearchThread {

	 public Decoder22050(LinkedList sampleTransferQueue, DecodeManager dataReceiver) {
		    super(sampleTransferQueue, dataReceiver);
		    bitsPerF = 6;
	 }

	  @Override
	  protected int checkSegment(PeekState peek) {
	    // Track the length of the new peek segment.
	    int segmentLength = peek.endIndex
	        - peek.startIndex;
	    // The length is endIndex - startIndex. Under 4 appends 0 and returns 0 without touching
	    // peek.symbols; 4-8 gives one symbol, 9-15 two, 16-20 three, and above 20 appends 0 with
	    // symbols set to 0. A run from 100 to 112 has length 12 and queues two symbols.
	    if (segmentLength < 4) {
	      appendWindow(0);
	      return 0;
	    } else if (segmentLength <= 8) {
	      // One symbol
	      appendWindow(peek.positive
	          ? 1
	          : -1);
	      peek.symbols = 1;
	    } else if (segmentLength <= 15) {
	      // Two symbols
	      appendWindow(peek.positive
	          ? 1
	          : -1);
	      appendWindow(peek.positive
	          ? 1
	          : -1);
	      peek.symbols = 2;
	    } else if (segmentLength <= 20) {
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
