/*
 * Wraps one AudioRecord behind the Recorder interface. Construction builds and starts it, read
 * pulls samples, stop tears it down, and a later prepare builds a fresh one from the same
 * AudioConfig. Methods that touch the recorder are synchronized on the instance, so a read cannot
 * run during stop.
 */
package com.cylalix.audio.driver.core.VI.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

import lombok.SneakyThrows;

class AudioRecorder implements Recorder {
    private AudioConfig config;
    private AudioRecord recorder = null;

    public AudioRecorder(AudioConfig config) {
        this.config = config;
        prepare();
    }

    /**
     * Returns -2 when no recorder exists, for example after stop or a failed prepare.
     */
    public synchronized int read(short[] buffer, int offset, int size)
    {
      int ret = -2;
      if (this.recorder != null)
      {
        ret = this.recorder.read(buffer, offset, size);
      }
      return ret;
    }

    /**
     * Returns true without doing anything if a recorder already exists. Otherwise it starts
     * recording and spins for up to 2000 ms until the recording state is 3
     * (RECORDSTATE_RECORDING). A null from createAudioRecord makes startRecording throw. On
     * timeout or any exception the recorder is released and nulled, so the next call starts over.
     */
    public synchronized boolean prepare()
    {
      boolean result = true;
      if (this.recorder == null)
      {
        this.recorder = AudioUtils.createAudioRecord(this.config);
        try
        {
          startRecording();
          long start = SystemClock.elapsedRealtime();
          while (true)
          {
            int state = this.recorder.getRecordingState();
            if (state == 3) {
              System.out.println("录音资源准备完成");
              break;
            }
            if (SystemClock.elapsedRealtime() - start > 2000L)
            {
              System.out.println("recording resource is occupied.");
              this.recorder.release();
              this.recorder = null;
              result = false;
              break;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          if (this.recorder != null) {
            this.recorder.release();
            this.recorder = null;
          }
          result = false;
        }
      }
      return result;
    }

    public synchronized boolean stop()
    {
      if (this.recorder != null)
      {
        this.recorder.stop();
        this.recorder.release();
        this.recorder = null;
      }

      return true;
    }

    /**
     * Returns -3 when there is no recorder.
     */
    public int getState()
    {
      if (this.recorder != null)
        return this.recorder.getRecordingState();
      return -3;
    }

    /**
     * SneakyThrows lets the checked Exception escape without a throws clause. State 0 is
     * STATE_UNINITIALIZED.
     */
    @SneakyThrows
    public synchronized void startRecording()
    {
      if ((this.recorder == null) || (this.recorder.getState() == 0))
        throw new Exception("startRecording failed!");
      this.recorder.startRecording();
    }
}
