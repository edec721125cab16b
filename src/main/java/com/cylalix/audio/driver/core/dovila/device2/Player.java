/*
 * Playback abstraction over an Android AudioTrack, implemented by AudioTrackPlayer, through which
 * AudioUtils creates, releases and writes audio.
 */
package com.cylalix.audio.driver.core.dovila.device2;

/**
 * AudioTrack接口
 */
public interface Player {
    /**
     * 创建AudioTrack
     */
    boolean create();

    /**
     * 释放
     */
    boolean release();

    void play();

    void stop();

    void flush();

    int getPlayState();

    int getState();

    int write(short[] audioData, int offsetInShorts, int sizeInShorts);
}
