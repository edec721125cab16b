/*
 * Wraps one AudioTrack built by AudioUtils from shared AudioParams, and creates it in the
 * constructor. All members are synchronized and check for a null track. After release or a failed
 * build they do nothing, write returns 0 and the state getters return STATE_ERROR.
 */
package com.cylalix.audio.driver.core.device;

import android.media.AudioTrack;

public class AudioTrackWrapper implements AudioSink {

    public static final int STATE_ERROR = -1;

    private AudioParams config = null;
    private AudioTrack track = null;

    public AudioTrackWrapper(AudioParams config) {
        super();
        this.config = config;
        create();
    }

    @Override
    public synchronized boolean create() {
        boolean result = false;
        if (track == null) {
            track = AudioUtils.createTrack(config);
            result = true;
        }
        return result;
    }

    @Override
    public synchronized boolean release() {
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
    public synchronized int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        int result = 0;
        try {
            if (track == null) {
                return result;
            }
            result = track.write(audioData, offsetInShorts, sizeInShorts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public synchronized int getPlayState() {
        if (track == null) {
            return STATE_ERROR;
        }
        return track.getPlayState();
    }

    @Override
    public synchronized int getState() {
        if (track == null) {
            return STATE_ERROR;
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
