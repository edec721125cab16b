/*
 * Wraps one AudioTrack created by AudioUtils.createTrack; the constructor opens it, close releases
 * it, and a later open builds a new one. Every method is synchronized on the instance and does
 * nothing or returns a fixed value while the track is null, whether creation failed or the player
 * was closed.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioTrack;

/**
 * 声音播放设备
 */
public class TrackPlayer implements AudioPlayer {

    /**
     * Returned by getPlayState and getState while no track exists.
     */
    public static final int NO_TRACK = -1;
    private AudioTrack track = null;
    private AudioConfig config;

    public TrackPlayer(AudioConfig config) {
        this.config = config;
        open();
    }

    @Override
    public synchronized int write(short[] data, int sampleOffset, int sampleWrite) {
        try {
            if (track == null) {
                // Returns 0 both without a track and on an exception; otherwise it returns the
                // count or negative error code from AudioTrack.write.
                return 0;
            }
            return track.write(data, sampleOffset, sampleWrite);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public synchronized boolean open() {
        boolean useful = false;
        if (track == null) {
            track = AudioUtils.createTrack(config);
            // True whenever creation was attempted, even if createTrack returned null; an existing
            // track gives false.
            useful = true;
        }
        return useful;
    }

    @Override
    public synchronized boolean close() {
        if (track == null) {
            return true;
        }

        if (track != null) {
            track.stop();
            track.release();
            track = null;
            return true;
        }

        return false;
    }

    @Override
    public synchronized int getPlayState() {
        if (track == null) {
            return NO_TRACK;
        }
        return track.getPlayState();
    }

    @Override
    public synchronized int getState() {
        if (track == null) {
            return NO_TRACK;
        }
        return track.getState();
    }

    @Override
    public synchronized void play() {
        if (track != null) {
            track.play();
        }
    }

    @Override
    public synchronized void stop() {
        if (track != null) {
            track.stop();
        }
    }

    @Override
    public synchronized void flush() {
        if (track != null) {
            track.flush();
        }
    }
}
