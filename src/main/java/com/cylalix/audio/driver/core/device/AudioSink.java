/*
 * Abstracts a playback sink for 16-bit samples with create, release, write, play, stop, flush and
 * state queries.
 */
package com.cylalix.audio.driver.core.device;

public interface AudioSink {

    boolean create();

    boolean release();

    int write(short[] audioData, int offsetInShorts, int sizeInShorts);

    int getPlayState();

    int getState();

    void play();

    void stop();

    void flush();

}
