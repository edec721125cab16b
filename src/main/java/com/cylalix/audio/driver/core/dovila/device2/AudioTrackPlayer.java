/*
 * Wraps one Android AudioTrack for playback and creates it in the constructor through
 * AudioUtils.createTrack. Every method is synchronized on the instance and tolerates a missing
 * track: write returns 0, the state getters return INVALID_STATE, and play, stop and flush do
 * nothing.
 */
package com.cylalix.audio.driver.core.dovila.device2;

import android.media.AudioTrack;

/**
 * 负责AudioTrack
 */
public class AudioTrackPlayer implements Player {
    public static final int INVALID_STATE = -1;
    private AudioConfig config;
    private AudioTrack track = null;


    public AudioTrackPlayer(AudioConfig config) {
        this.config = config;
        create();
    }

    @Override
    public synchronized int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        // Exceptions from AudioTrack.write are printed and reported as 0 shorts written.
        try {
            if (track == null)
                return 0;
            return track.write(audioData, offsetInShorts, sizeInShorts);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public synchronized boolean create() {
        // Returns true whenever a build was attempted, even if createTrack gave null; the track
        // then stays null and a later create tries again.
        if (track == null) {
            track = AudioUtils.createTrack(config);
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean release() {
        // Repeated calls return true without doing anything; otherwise stop runs before release.
        if (track == null)
            return true;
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
        if (track == null)
            return INVALID_STATE;
        else
            return track.getPlayState();
    }

    @Override
    public synchronized int getState() {
        if (track == null)
            return INVALID_STATE;
        else
            return track.getState();
    }

    @Override
    public synchronized void play() {
        if (track != null)
            track.play();
    }

    @Override
    public synchronized void stop() {
        if (track != null)
            track.stop();
    }

    @Override
    public synchronized void flush() {
        if (track != null)
            track.flush();
    }
}
