/*
 * Decodes exactly like Decode14700Thread: the queue and manager pass straight through and no
 * behaviour is changed.
 */
package com.cylalix.audio.driver.core.decode4;

import java.util.LinkedList;

/**
 * 采样率 14700Hz解码线程.
 */
public class Decode14700Alt extends Decode14700Thread {

    public Decode14700Alt(LinkedList sampleQueue, DecodeManager manager){
        super(sampleQueue,manager);
    }

}
