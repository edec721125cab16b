package com.cylalix.audio.driver.core.D.decode;

import java.util.LinkedList;

/**
 * Variant of {@link Decoder14700} with the same decoding behaviour.
 */
public class PlainDecoder14700 extends Decoder14700 {

    public PlainDecoder14700(LinkedList linkedList, DecodeManager sink) {
        super(linkedList, sink);
    }

}
