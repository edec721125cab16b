package com.cylalix.audio.driver.core.stream.thread;

import java.util.LinkedList;

/**
 * A decoder that behaves exactly like {@link Decode14700}.<br>
 */
public class Decode14700Variant extends Decode14700 {

    /**
     * Adds nothing; all decoding is inherited from Decode14700.
     */
    public Decode14700Variant(LinkedList sampleQueue, DecodeManager decodeMgr) {
        super(sampleQueue, decodeMgr);
    }

}
