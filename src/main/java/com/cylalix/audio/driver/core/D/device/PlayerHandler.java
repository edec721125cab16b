/*
 * Player that owns at most one AudioTrack, built by AudioUtils.createTrack from a shared config.
 * Every call is synchronized, and while no track exists each call does nothing or returns 0 or
 * ERROR_CODE.
 */
package com.cylalix.audio.driver.core.D.device;

import android.media.AudioTrack;

public class PlayerHandler implements Player {
    public static final int ERROR_CODE = -1;
    private AudioTrack track =null;
    private AudioConfig config;
    /**
     * Builds the track at once; it may still be null if createTrack failed.
     */
    public PlayerHandler(AudioConfig config) {
        this.config = config;
        create();
    }

    @Override
    synchronized public int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        try {
            if(track==null) return 0;
            // Returns the count written or AudioTrack's negative error code; exceptions are
            // printed and yield 0.
            return track.write(audioData, offsetInShorts, sizeInShorts);
        }catch (Exception e){
           e.printStackTrace();
        }
        return 0;
    }

    @Override
    synchronized public boolean create() {
        if(track ==null){
            track = AudioUtils.createTrack(config);
            return true;
        }
        return false;
    }

    @Override
    synchronized public boolean release() {
        if(track == null){
            return true;
        } else {
            if (track != null){
                track.stop();
                track.release();
                track = null;
                return true;
            }
        }
        return false;
    }

    @Override
    synchronized public int getPlayState(){
        if(track == null) return ERROR_CODE;
        return track.getPlayState();
    }

    @Override
    synchronized public int getState(){
        if(track == null) return ERROR_CODE;
        return track.getState();
    }


    @Override
    synchronized public void play() {
        if(track != null) {
            track.play();
        }
    }

    @Override
    synchronized public void stop() {
        if(track != null) {
            track.stop();
        }
    }

    @Override
    synchronized public void flush() {
        if(track != null) {
            track.flush();
        }
    }

}
