/*
 * Plays the latest queued sample array through the AudioOutput at urgent audio priority, then
 * hands control over on AudioUtils.outputLock. It polls every 2 ms until session.getState() is 0
 * and an array is pending. It then writes the whole array, flushes, optionally sleeps, stops the
 * track, enables input and waits on outputLock. The next send can begin only after another thread
 * notifies that monitor.
 */
package com.cylalix.audio.driver.core.decode3;

import android.os.Process;

import com.cylalix.audio.driver.core.III.audio.AudioOutput;
import com.cylalix.audio.driver.core.III.audio.AudioUtils;
import com.cylalix.audio.driver.core.III.util.AudioConfig;
import com.cylalix.audio.driver.core.III.util.Logger;
import com.cylalix.audio.driver.core.III.util.TimingProfiler;

import java.util.LinkedList;

public class SendThread extends Thread {
    private LinkedList pending = new LinkedList();
    private int lastResult = -1;
    DecodeManager session = null;
    int loopCount = 0;
    private volatile AudioOutput track = AudioUtils.getOutput();
    private String threadName = "SendThread";

    public SendThread(DecodeManager dm) {
        this.session = dm;
    }

    /**
     * Called while holding outputLock. AudioUtils is enabled before notify, and wait then releases
     * the monitor until another thread notifies it.
     */
    private void pauseSend() {
        AudioUtils.setEnabled(true);

        TimingProfiler.markSendEnd();
        TimingProfiler.markDecodeStart();

        AudioUtils.outputLock.notify();
        try {
            AudioUtils.outputLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int getLastResult() {
        return lastResult;
    }

    /**
     * Keeps only the newest array, so anything run has not yet taken is discarded.
     */
    public synchronized void enqueue(short[] data) {
        synchronized (pending) {
            pending.clear();
            pending.add(data);
        }
    }

    public void refreshTrack() {
        track = AudioUtils.getOutput();

        if (track == null)
            Logger.logError(getName(), "track is null");
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        for (;;) {
            short[] samples;

            loopCount++;

            if (session.getState() != 0) {
                try {
                    sleep(2L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            synchronized (pending) {
                if (pending.size() == 0) {
                    try {
                        pending.wait(2L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Without a track, the pass restarts after fetching one; the pending array stays
                // queued because poll has not run yet.
                if (track == null) {
                    track = AudioUtils.getOutput();
                    continue;
                }
                samples = (short[]) pending.poll();
            }

            // Local copy of the volatile track, so a concurrent refreshTrack cannot swap it during
            // this send.
            AudioOutput track = this.track;
            if (((track != null) && (track.getState() != -1)) && (samples != null)) {
                if (track != null) {
                    synchronized (AudioUtils.outputLock) {
                        Logger.logDebug(threadName, "send");
                        TimingProfiler.markSingleStart();
                        TimingProfiler.markSendStart();
                        this.session.pendingCount = 0;
                        this.session.setCommandState(0);
                        track.play();
                        // The loop writes the remainder from offsetInSamples while the play state
                        // reads 3, adding each return value to the offset. A return of -3 or -2
                        // ends the send early. An empty array skips writing but is still followed
                        // by flush, stop and pauseSend.
                        int offsetInSamples = 0;
                        int sizeInSamples = samples.length;
                        int writtenSamples = samples.length;

                        while (true) {
                            if (offsetInSamples < writtenSamples) {
                                if ((track != null)
                                        && (track.getPlayState() == 3)) {
                                    int bytes = track.write(samples,
                                            offsetInSamples + 0, writtenSamples
                                                    - offsetInSamples);
                                    Logger.logDebug(threadName, "writeRet:" + bytes);
                                    if (-3 == bytes || -2 == bytes) {
                                        break;
                                    }
                                    offsetInSamples += bytes;
                                    continue;
                                }
                            }
                            break;
                        }
                        track.flush();
                        // A positive AudioConfig.lastError is slept as milliseconds between flush
                        // and stop.
                        if (AudioConfig.lastError > 0)
                            try {
                                sleep(AudioConfig.lastError);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        track.stop();
                        pauseSend();
                    }
                }
            }
        }
    }
}
