package com.cylalix.audio.driver.core.stream.thread;

import com.cylalix.audio.driver.core.util3.AudioConfig;

import java.util.LinkedList;

/**
 * The threaded decoder for the 22050Hz baud-rate. <br>
 */
public class Decode22050 extends SyncFindThread {

    /**
     * Constructor with parameters.
     *
     * @param inputQueue the LinkedList for audio sample input.
     * @param decodeManager the DecodeManager object for use with the decoder.
     */
    public Decode22050(LinkedList inputQueue, DecodeManager decodeManager) {

        super(inputQueue, decodeManager);

        // initialize the number of samples in each bit
        SAMPLE_SPAN = 6;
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

        // Unlike Decode14700, the span here has no +1, so offset 10 with frameSize 7 gives 3,
        // which is discarded as clipping.
        int numBits = 0;

        // a span shorter than 4 samples is just "clipping"; toss it out
        if ((segment.offset - segment.frameSize) < 4) {

            pushSymbol(0);
            // This returns before bufferSize is written, so the segment keeps whatever count it
            // held before.
            return 0;

        }
        // a 4-8 sample span is one symbol
        else if ((segment.offset - segment.frameSize) <= 8) {

            pushSymbol(segment.isPlaying ? 1 : -1);
            numBits = 1;

        } else if ((segment.offset - segment.frameSize) <= 15) {

            // A 9 to 15 sample span is two symbols.
            pushSymbol(segment.isPlaying ? 1 : -1);
            pushSymbol(segment.isPlaying ? 1 : -1);
            numBits = 2;

        }
        // a span longer than 20 samples is discarded
        else if ((segment.offset - segment.frameSize) > 20) {

            // The over-20 test comes before the final else, so that else covers only spans of 16
            // to 20 samples.
            pushSymbol(0);
            numBits = 0;

        } else {

            // Spans of 16 to 20 samples give three symbols.
            pushSymbol(segment.isPlaying ? 1 : -1);
            pushSymbol(segment.isPlaying ? 1 : -1);
            pushSymbol(segment.isPlaying ? 1 : -1);
            numBits = 3;
        }

        segment.bufferSize = numBits;

        return numBits;
    }
}
