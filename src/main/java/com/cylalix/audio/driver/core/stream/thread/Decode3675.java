package com.cylalix.audio.driver.core.stream.thread;

import com.cylalix.audio.driver.core.util3.AudioConfig;
import com.cylalix.audio.driver.core.util3.LogHistory;

import java.util.LinkedList;

/**
 * The threaded decoder for the 3675Hz baud-rate. <br>
 */
public class Decode3675 extends SyncFindThread {

    /**
     * Constructor with parameters.
     *
     * @param inputQueue the LinkedList for audio sample input.
     * @param decodeManager the DecodeManager object for use with the decoder.
     */
    public Decode3675(LinkedList inputQueue, DecodeManager decodeManager) {
        super(inputQueue, decodeManager);

        // initialize the number of samples in each bit
        SAMPLE_SPAN = 12;
    }

    /*
     * ***********************************************************************************************************************
     *
     * Protected Instance Methods
     *
     * ***********************************************************************************************************************
     */

    /**
     * Process bits in the segment to determine the next bit in the data stream.
     */
    @Override
    protected int decodeSegment(AudioConfig segment) {

        // The span has no +1 here. Bounds are 16 or less for one symbol, 17 to 28 for two, and 29
        // to 40 for three. Above 40 the span is discarded.
        int numBits = 0;

        LogHistory.addMessage((segment.offset - segment.frameSize) + "/" + windowCount + "/"
                + windowStart);

        // a span of up to 16 samples is one symbol
        if ((segment.offset - segment.frameSize) <= 16) {

            pushSymbol(segment.isPlaying ? 1 : -1);
            numBits = 1;

        } else if ((segment.offset - segment.frameSize) >= 16)

        if ((segment.offset - segment.frameSize) <= 28) {

            // The unbraced else-if above takes this whole if-chain as its body. Its >= 16 test
            // always holds here, because 16 and below went to the first branch.
            pushSymbol(segment.isPlaying ? 1 : -1);
            pushSymbol(segment.isPlaying ? 1 : -1);
            numBits = 2;

        }
        // a 29-40 sample span is three symbols
        else if ((segment.offset - segment.frameSize) <= 40) {

            pushSymbol(segment.isPlaying ? 1 : -1);
            pushSymbol(segment.isPlaying ? 1 : -1);
            pushSymbol(segment.isPlaying ? 1 : -1);
            numBits = 3;

        }
        // a span longer than 40 samples is discarded
        else {

            // A 0 symbol is pushed, but no bits are counted.
            pushSymbol(0);
            numBits = 0;

        }

        segment.bufferSize = numBits;

        return numBits;
    }
}
