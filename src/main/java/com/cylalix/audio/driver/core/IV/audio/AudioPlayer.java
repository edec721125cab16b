/*
 * Wraps one AudioTrack built by AudioUtils.createTrack from a shared AudioConfig. The track field
 * can be null, either after release or because creation failed, and every method checks it,
 * returning 0 or -1 or doing nothing in that case. All methods are synchronized on the instance,
 * so a write never overlaps a release.
 */
package com.cylalix.audio.driver.core.IV.audio;

import android.media.AudioTrack;

public class AudioPlayer implements AudioOutput {
    private AudioConfig config;
    private AudioTrack track = null;
    public static final int ERROR_CODE = -1;
    public AudioPlayer(AudioConfig config) {
        this.config = config;
        init();
    }

    @Override
    public synchronized int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        try {
            if (track == null) {
                // Reports 0 shorts written both when there is no track and when the write throws.
                return 0;
            }
            return track.write(audioData, offsetInShorts, sizeInShorts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public synchronized boolean init() {
        if (track == null) {
            // Builds a track only when none exists, so calling init after release recreates one; a
            // call while a track exists returns false.
            track = AudioUtils.createTrack(config);
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean release() {
        if (track == null) {
            return true;
        } else if (track != null) {
            track.stop();
            track.release();
            // Clearing the field lets a later init create a fresh track.
            track = null;
            return true;
        }
        return false;
    }

    @Override
    public synchronized int getPlayState() {
        if (track == null) {
            return -1;
        }
        return track.getPlayState();
    }

    @Override
    public synchronized int getState() {
        if (track == null) {
            return ERROR_CODE;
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
