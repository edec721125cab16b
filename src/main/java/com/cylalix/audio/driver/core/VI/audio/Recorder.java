/*
 * Capture abstraction that AudioRecorder implements around an AudioRecord; AudioUtils creates and
 * shares the instance.
 */
package com.cylalix.audio.driver.core.VI.audio;

public abstract interface Recorder
{
  public abstract int read(short[] buffer, int offset, int size);

  public abstract boolean prepare();

  public abstract boolean stop();

  public abstract int getState();

  public abstract void startRecording();
}
