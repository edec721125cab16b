/*
 * Recording abstraction: 16-bit samples are read into short arrays between start and stop.
 */
package com.cylalix.audio.driver.core.IV.audio;

public interface AudioInput {

    int read(short[] audioData, int offsetInShorts, int sizeInShorts);

    boolean start();

    boolean stop();

    int getState();

    void startRecording();
}
