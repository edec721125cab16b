package com.cylalix.audio.driver.core.decode.pipeline;

import java.util.LinkedList;

/**
 * Variant of {@link Decoder14700} with the same decoding behaviour.
 */
public class PlainDecoder14700 extends Decoder14700 {

    public PlainDecoder14700(LinkedList linkedList, FrameSink sink) {
        super(linkedList, sink);
    }

}
