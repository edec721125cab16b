/*
 * Wraps one AudioTrack behind the Player interface, creating it at construction and again on
 * prepare after release. Every method is synchronized on the instance and does nothing, or returns
 * a fallback value, when no track exists.
 */
package com.cylalix.audio.driver.core.VI.audio;

import android.media.AudioTrack;

public class TrackPlayer implements Player {
    public static final int ERROR_VALUE = -1;
    private AudioConfig config;
    private AudioTrack track = null;

    public TrackPlayer(AudioConfig config)
    {
      this.config = config;
      prepare(); }

    /**
     * Returns 0 both when no track exists and when the write throws, because the exception is only
     * printed.
     */
    public synchronized int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
      int ret = 0;
      try {
        if (this.track != null)
        {
          ret = this.track.write(audioData, offsetInShorts, sizeInShorts);
        }

      }
      catch (Exception e)
      {
        e.printStackTrace();
      }return ret;
    }

    /**
     * Returns true when creation was attempted, even if createAudioTrack returned null, and false
     * when a track already existed.
     */
    public synchronized boolean prepare()
    {
      boolean result = false;
      if (this.track == null)
      {
        this.track = AudioUtils.createAudioTrack(this.config);
        result = true;
      }
      return result;
    }

    /**
     * Nulls the track so the next prepare builds a fresh one.
     */
    public synchronized boolean release()
    {
      if (this.track == null) return true;
      if (this.track != null)
      {
        this.track.stop();
        this.track.release();
        this.track = null;
        return true; }
      return false;
    }

    public synchronized int getPlayState()
    {
      // Returns -1, matching ERROR_VALUE, when there is no track.
      if (this.track == null) return -1;
      return this.track.getPlayState();
    }

    public synchronized int getState()
    {
      if (this.track == null) return -1;
      return this.track.getState();
    }

    public synchronized void play()
    {
      if (this.track != null)
        this.track.play();
    }

    public synchronized void stop()
    {
      if (this.track != null)
        this.track.stop();
    }

    public synchronized void flush()
    {
      if (this.track != null)
        this.track.flush();
    }
}
