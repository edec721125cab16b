/*
 * Playback abstraction: 16-bit samples are written from short arrays to a track that init creates
 * and release frees.
 */
package com.cylalix.audio.driver.core.IV.audio;

public interface AudioOutput {

    int write(short[] audioData, int offsetInShorts, int sizeInShorts);

    boolean init();

    boolean release();

    int getPlayState();

    int getState();

    void play();

    void stop();

    void flush();
}
