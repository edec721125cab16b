/*
 * Abstracts an audio recorder that can be created, released, started, read as 16-bit samples and
 * queried for its state.
 */
package com.cylalix.audio.driver.core.device;

public interface AudioInput {

    boolean create();

    boolean release();

    int read(short[] audioData, int offsetInShorts, int sizeInShorts);

    void startRecording();

    int getRecordingState();

}
