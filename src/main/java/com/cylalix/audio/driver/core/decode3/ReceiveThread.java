/*
 * Reads fixed-size frames of audio samples from an AudioSource on a dedicated thread and queues
 * copies for a DecodeManager while the session is in state 0. Each pass of run() happens inside a
 * block synchronized on AudioUtils.outputLock. The pass waits there while audio is disabled, reads
 * one frame, delivers it, then checks the session's state and command state. On a resend, a decode
 * success or a timeout, the thread wakes another waiter on that lock and parks until notified. The
 * mode field reports 1 while receiving and -1 while parked.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.III.audio.AudioUtils;
import com.cylalix.audio.driver.core.III.input.AudioSource;
import com.cylalix.audio.driver.core.III.reflect.ReflectFileUtils;
import com.cylalix.audio.driver.core.III.util.AudioConfig;
import com.cylalix.audio.driver.core.III.util.Logger;
import com.cylalix.audio.driver.core.III.util.TimingProfiler;

public class ReceiveThread extends Thread {
  public static final int STATUS_OK = 1;
  public static final int STATUS_ERROR = -1;
  public static final int STATUS_IDLE = 0;

  private static final String THREAD_NAME = "ReceiveThread";
  private int lastReadCount = -1;

  private AudioSource reader = new AudioSource();
  private DecodeManager session = null;

  private boolean paused = false;

  /**
   * Caps each read at 44 samples; buffer is sized from it when the object is built, so a later
   * change here would not resize buffer.
   */
  private int frameSize = 44;

  private int mode = 0;
  short[] buffer = new short[frameSize];
  private volatile boolean stopRequested = false;

  public ReceiveThread(DecodeManager dm) {
    this.session = dm;
  }

  private void deliverSamples(int readCount) {
    // Frames are dropped unless the session is in state 0 and the read returned at least one
    // sample; zero or negative counts never reach the queue.
    if ((session.state == 0) && (readCount > 0)) {
      session.attempts += readCount;
      // The copy is needed because buffer is overwritten on the next read, while queued arrays
      // must keep their contents.
      short[] details = new short[readCount];
      System.arraycopy(buffer, 0, details, 0, readCount);
      if (AudioConfig.defaultSession != AudioConfig.session) {
        try {
          ReflectFileUtils.appendData(details.clone());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      TimingProfiler.markReceiveEnd();
      synchronized (session.sampleQueue) {
        session.sampleQueue.add(details);
        // notify wakes at most one thread waiting on sampleQueue for new data.
        session.sampleQueue.notify();
      }
    }
  }

  private boolean handleResendFrame() {
    if (session.state == 2) {
      Logger.logError("ReceiveThread", "\u5904\u7406\u91cd\u53d1\u5e27,\u6682\u505c\u63a5\u6536\u7ebf\u7a0b");
      pauseReceive();
      return true;
    }
    return false;
  }

  private boolean handleResendRequest() {
    if (session.getCommandState() == 4) {
      Logger.logError("ReceiveThread", "\u5904\u7406\u91cd\u53d1,\u6682\u505c\u63a5\u6536\u7ebf\u7a0b");
      pauseReceive();
      return true;
    }
    return false;
  }

  private void handleTimeout() {
    if (session.getCommandState() == 3) {
      Logger.logDebug("ReceiveThread", "do Timeout!");
      AudioUtils.setEnabled(false);
      Logger.logError("ReceiveThread", "\u901a\u8baf\u8d85\u65f6");
      TimingProfiler.markDecodeEnd();
      TimingProfiler.markSingleEnd();
      pauseReceive();
    }
  }

  private void handleDecodeSuccess() {
    if (session.state == 1) {
      Logger.logDebug("ReceiveThread", "decode success");
      session.setCommandState(1);
      TimingProfiler.markDecodeEnd();
      TimingProfiler.markSingleEnd();
      pauseReceive();
    }
  }

  /**
   * Must run while holding outputLock, as every caller in run() does. Otherwise notify and wait
   * would throw. The notify wakes another waiter, which can proceed once wait releases the lock.
   */
  private void pauseReceive() {
    AudioUtils.outputLock.notify();
    try {
      setMode(STATUS_ERROR);

      AudioUtils.outputLock.wait();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public AudioSource getReader() {
    return reader;
  }

  public synchronized void setMode(int mode) {
    this.mode = mode;
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  public synchronized int getMode() {
    return mode;
  }

  /**
   * The interrupt breaks a pending wait; the caught exception is printed and the loop condition
   * then sees the flag.
   */
  public void requestStop() {
    stopRequested = true;
    interrupt();
  }

  public boolean isStopRequested() {
    return stopRequested;
  }

  public int getLastReadCount() {
    return lastReadCount;
  }

  public boolean isPaused() {
    return paused;
  }

  @Override
  public void run() {
    while (!stopRequested) {
      synchronized (AudioUtils.outputLock) {
        if (!AudioUtils.isEnabled()) {
          try {
            // If an interrupt ends this wait, the mode stays -1 because the next line is skipped.
            setMode(STATUS_ERROR);

            AudioUtils.outputLock.wait();
            setMode(STATUS_OK);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }

        TimingProfiler.markReceiveStart();
        // Taking and releasing inputLock makes the read wait until any other holder of that lock
        // lets it go.
        synchronized (AudioUtils.inputLock) {
        }

        int readCount = reader.read(buffer, 0, frameSize);
        if (readCount > 0) {
          TimingProfiler.sampleCount++;
          // Logs only on every 2000th pass, such as the 2000th and 4000th, whatever the read
          // returned.
          if (TimingProfiler.sampleCount % 2000 == 0) {
            Logger.logDebug(THREAD_NAME, "read buffer:" + readCount);
          }
        } else {
          TimingProfiler.sampleCount++;
          if (TimingProfiler.sampleCount % 2000 == 0) {
            Logger.logDebug(THREAD_NAME, "read buffer:" + readCount);
          }
        }

        deliverSamples(readCount);
        // The second check runs only if the first is false. After either pause resumes, continue
        // starts a new pass, so the success and timeout checks are skipped.
        if (handleResendFrame() || handleResendRequest()) {
          continue;
        }
        handleDecodeSuccess();
        // A timeout disables audio, so after resuming, the next pass parks at the top until audio
        // is enabled again.
        handleTimeout();
      }
    }
  }
}
