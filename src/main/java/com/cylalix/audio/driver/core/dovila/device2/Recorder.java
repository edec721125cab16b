/*
 * Capture abstraction implemented by AudioRecordRecorder, which AudioUtils uses to start, poll and
 * release recording.
 */
package com.cylalix.audio.driver.core.dovila.device2;

/**
 * AudioRecord接口
 */
public interface Recorder {
    int getRecordingState();

    int read(short[] audioData, int offsetInShorts, int sizeInShorts);

    boolean release();

    boolean start();

    void startRecording();
}
