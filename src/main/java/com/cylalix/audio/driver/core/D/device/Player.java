/*
 * Playback operations over one output track; PlayerHandler wraps an AudioTrack behind them for
 * AudioUtils.
 */
package com.cylalix.audio.driver.core.D.device;

public interface Player {

    int write(short[] audioData, int offsetInShorts, int sizeInShorts);

    void play();

    void flush();

    void stop();

    boolean create();

    boolean release();

    int getPlayState();

    int getState();

}
