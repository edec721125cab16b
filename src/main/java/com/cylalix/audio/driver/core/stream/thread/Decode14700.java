package com.cylalix.audio.driver.core.stream.thread;

import com.cylalix.audio.driver.core.util3.AudioConfig;
import com.cylalix.audio.driver.core.util3.LogHistory;
import com.cylalix.audio.driver.core.util3.Profiler;

import java.util.LinkedList;

/**
 * The threaded decoder for the 14700Hz baud-rate. <br>
 */
public class Decode14700 extends SyncFindThread {

    /**
     * Constructor with parameters.
     *
     * @param inputQueue the LinkedList for audio sample input.
     * @param decodeManager the DecodeManager object for use with the decoder.
     */
    public Decode14700(LinkedList inputQueue, DecodeManager decodeManager) {
        // SAMPLE_SPAN is assigned only after the base constructor returns, so code running inside
        // that constructor cannot see the value 3.
        super(inputQueue, decodeManager);

        // initialize the number of samples in each bit
        SAMPLE_SPAN = 3;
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

        // The span counts both end samples, so offset 10 with frameSize 7 gives 4, which is one
        // symbol. Up to 4 gives one symbol, 5 to 7 two, and 8 to 11 three. A zero or negative span
        // still lands in the first branch. Each symbol is +1 when isPlaying is set and -1
        // otherwise.
        int numBits = 0;

        LogHistory.addMessage((segment.offset - segment.frameSize + 1) + "/" + windowCount + "/"
                + windowStart);

        // a span of up to 4 samples is one symbol
        if ((segment.offset - segment.frameSize + 1) <= 4) {

            pushSymbol(segment.isPlaying ? 1 : -1);
            numBits = 1;

        }
        // a 5-7 sample span is two symbols
        else if ((segment.offset - segment.frameSize + 1) <= 7) {

            pushSymbol(segment.isPlaying ? 1 : -1);
            pushSymbol(segment.isPlaying ? 1 : -1);
            numBits = 2;

        } else if ((segment.offset - segment.frameSize + 1) <= 11) {

            // An 8 to 11 sample span is three symbols.
            pushSymbol(segment.isPlaying ? 1 : -1);
            pushSymbol(segment.isPlaying ? 1 : -1);
            pushSymbol(segment.isPlaying ? 1 : -1);
            numBits = 3;

        } else {

            // Over 11 samples a 0 symbol is still pushed, but numBits stays 0, so advanceSegment
            // treats the segment as undecodable.
            pushSymbol(0);

        }

        // The segment records how many symbols it produced, 0 for a discarded span.
        segment.bufferSize = numBits;

        return numBits;

    }

    /*
     * ***********************************************************************************************************************
     *
     * Protected Instance Methods
     *
     * ***********************************************************************************************************************
     */

    @Override
    protected int advanceSegment() {

        // start analyze part... logging for performance tuning.
        Profiler.markAnalyseStart();

        // look for the next segment in the input blocks
        int nextSegmentIndex = findNextSegmentIndex();

        // if no segment was found, reset the state and take no action
        if (nextSegmentIndex == -1) {

            // Both failure paths reset the state to 0 and return before the segments are swapped.
            setState(0);
            return 0;

        }

        // decode the new nextSegment
        int numPushedBits = decodeSegment(nextSegment);

        // if we were unable to decode any bits, reset the state and take no action
        if (numPushedBits == 0) {

            setState(0);
            return 0;

        }

        // if we got here, we found a valid segment
        nextSegment.isRecording = true;

        // swap the current segment with the next one
        AudioConfig temp = currentSegment;
        // The two AudioConfig objects trade places rather than being reallocated. After the swap,
        // nextSegment holds the previous current segment, and its offset becomes decodeIndex.
        currentSegment = nextSegment;
        nextSegment = temp;

        // set the decodeSample to the ending of the previous segment
        decodeIndex = nextSegment.offset;

        // This is reached only on the success path, and every path returns 0.
        Profiler.markAnalyseEnd();

        return 0;
    }
}
