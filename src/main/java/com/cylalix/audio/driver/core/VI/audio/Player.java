/*
 * Playback abstraction over 16-bit sample output; TrackPlayer implements it around an AudioTrack,
 * and AudioUtils hands out the shared instance.
 */
package com.cylalix.audio.driver.core.VI.audio;

public abstract interface Player
{
  public abstract int write(short[] audioData, int offsetInShorts, int sizeInShorts);

  public abstract boolean prepare();

  public abstract boolean release();

  public abstract int getPlayState();

  public abstract int getState();

  public abstract void play();

  public abstract void stop();

  public abstract void flush();
}
