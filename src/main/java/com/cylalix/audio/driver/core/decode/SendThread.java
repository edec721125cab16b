/*
 * Plays the most recently enqueued sample frame through the audio sink whenever the decode state
 * is 0, then passes control to the receiving thread. Playback runs under AudioUtils.sinkLock. It
 * resets the decoder's reserved offset and pending action, writes the frame while the sink reports
 * play state 3, optionally sleeps AudioConfig.counter milliseconds and stops. It then sets the
 * shared flag, notifies the lock and waits on it until woken. In any other decode state it polls
 * every 2 ms.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.device.AudioSink;
import com.cylalix.audio.driver.core.device.AudioUtils;
import com.cylalix.audio.driver.core.util.AudioConfig;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.PerfTimer;

import java.util.LinkedList;

public class SendThread extends Thread {

    private LinkedList       sendQueue = new LinkedList();
    private int              lastResult = -1;
    DecodeManager            decodeState = null;
    int                      loopCount = 0;
    /**
     * Volatile so that a refreshTrack call from another thread is seen by run, which copies the
     * value into a local before use.
     */
    private volatile AudioSink track = AudioUtils.getSink();
    private String           THREAD_NAME = "SendThread";

    public SendThread(DecodeManager state) {
        this.decodeState = state;
    }

    /**
     * Called while holding AudioUtils.sinkLock: setting the flag lets the receiving loop go on
     * instead of waiting, and this thread then blocks until notified back.
     */
    private void pauseSending() {
        AudioUtils.setFlag(true);
        PerfTimer.markSendEnd();
        PerfTimer.markDecodeStart();
        AudioUtils.sinkLock.notify();
        try {
            AudioUtils.sinkLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int getLastResult() {
        return lastResult;
    }

    /**
     * Clears the queue first, so at most one frame waits and a new frame replaces one not yet
     * sent.
     */
    public synchronized void enqueue(short[] frame) {
        synchronized (sendQueue) {
            sendQueue.clear();
            sendQueue.add(frame);
        }
    }

    public void refreshTrack() {
        track = AudioUtils.getSink();
        if (track == null) {
            Logger.logError(getName(), "track is null");
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        int offsetInBytes = 0;
        while (true) {
            loopCount++;
            if (decodeState.getState() == 0) {
                short[] buffer = null;
                synchronized (sendQueue) {
                    if (sendQueue.size() == 0) {
                        try {
                            // Waits at most 2 ms for a frame; with a null sink it fetches one and
                            // retries without taking the frame.
                            sendQueue.wait(2);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (track == null) {
                        track = AudioUtils.getSink();
                        continue;
                    }

                    buffer = (short[]) sendQueue.poll();

                }
                AudioSink track = this.track;
                // A sink reporting state -1, a missing sink or a missing frame skips the pass.
                if ((track != null && track.getState() == -1) || buffer == null || track == null) {
                    continue;
                }
                synchronized (AudioUtils.sinkLock) {
                    Logger.logDebug(THREAD_NAME, "send");
                    PerfTimer.markSingleStart();
                    PerfTimer.markSendStart();
                    offsetInBytes = 0;
                    decodeState.reserved = 0;
                    decodeState.setPendingAction(0);
                    track.play();
                    // Offset and size are counted in shorts, matching the buffer length.
                    int sizeInBytes = buffer.length;
                    int written = 0;
                    // play state 3 means playing; -3 and -2 are write errors
                    while (offsetInBytes < sizeInBytes && track != null && track.getPlayState() == 3) {
                        written = track.write(buffer, offsetInBytes, sizeInBytes - offsetInBytes);
                        offsetInBytes += written;
                        Logger.logDebug(THREAD_NAME, "writeRet:" + written);
                        if (-3 == written
                                || -2 == written) {
                            break;
                        }
                    }
                    track.flush();
                    if (AudioConfig.counter > 0) {
                        try {
                            sleep(AudioConfig.counter);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    track.stop();
                    pauseSending();
                }
            } else {
                try {
                    sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
