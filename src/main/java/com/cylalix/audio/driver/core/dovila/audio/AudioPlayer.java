/*
 * Playback device contract; TrackPlayer implements it over AudioTrack, and AudioUtils.getPlayer
 * returns it.
 */
package com.cylalix.audio.driver.core.dovila.audio;

/**
 * 声音播放设备接口
 */

public interface AudioPlayer {

    int write(short[] data, int sampleOffset, int sampleWrite);

    boolean open();

    boolean close();

    int getPlayState();

    int getState();

    void play();

    void stop();

    void flush();
}
