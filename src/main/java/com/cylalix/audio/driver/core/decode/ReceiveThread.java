/*
 * Runs a loop that reads fixed-size sample frames from an AudioSource and passes them to a
 * DecodeManager's queue, then checks the manager's state to decide whether to park. Each loop pass
 * runs while holding AudioUtils.sinkLock, and the thread waits on that lock whenever the shared
 * flag is false. After a frame is delivered, owner state 2 or pending action 4 pauses and restarts
 * the loop; otherwise decode success and timeout are checked in turn. Pausing notifies a waiter on
 * sinkLock before waiting, so control passes to the thread sharing that lock.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.capture.AudioSource;
import com.cylalix.audio.driver.core.device.AudioUtils;
import com.cylalix.audio.driver.core.dovila.utils.FileUtilsBridge;
import com.cylalix.audio.driver.core.util.AudioConfig;
import com.cylalix.audio.driver.core.util.Logger;
import com.cylalix.audio.driver.core.util.PerfTimer;

public class ReceiveThread extends Thread {

    private static final String THREAD_NAME   = "ReceiveThread";

    public static final int    STATUS_RUNNING  = 1;
    public static final int    STATUS_WAITING  = -1;
    public static final int    STATUS_IDLE     = 0;

    private int                lastStatus = -1;
    private AudioSource        reader = new AudioSource();
    private DecodeManager      owner = null;
    private boolean            paused = false;
    /**
     * The buffer below is sized from this value once, at construction, and each read asks for
     * exactly this many samples.
     */
    private int                frameSize = 44;
    private int                status = STATUS_IDLE;
    short[]                    readBuffer = new short[frameSize];
    /**
     * Volatile so the loop sees a stop requested from another thread.
     */
    private volatile boolean   stopRequested = false;



    public ReceiveThread(DecodeManager owner) {
        this.owner = owner;
    }

    /**
     * Copies the first frameLength samples into a new array because readBuffer is overwritten by
     * the next read; a read of 44 samples queues a 44-element frame and adds 44 to errorCount.
     */
    private void deliverFrame(int frameLength) {
        if (owner.state == 0 && frameLength > 0) {
            owner.errorCount+=frameLength;
            short[] frame = new short[frameLength];
            System.arraycopy(readBuffer, 0, frame, 0, frameLength);
            if (AudioConfig.defaultSourceType != AudioConfig.initialMode) {
                try {
                    FileUtilsBridge.appendAudio(frame.clone());
                } catch (Exception e) {
                    // A failed append is only printed, so the frame is still queued.
                    e.printStackTrace();
                }
            }
            PerfTimer.markReceiveEnd();
            // Notifying under the queue's own lock wakes one thread waiting for frames.
            synchronized (owner.sampleQueue) {
                owner.sampleQueue.add(frame);
                owner.sampleQueue.notify();
            }
        }
    }

    /**
     * Returning true makes run skip the remaining checks and start a new pass.
     */
    private boolean handleResendFrame() {
        if (owner.state == 2) {
            Logger.logError(THREAD_NAME, "处理重发帧,暂停接收线程");
            pauseReceiving();
            return true;
        }
        return false;
    }

    private boolean handleRetransmit() {
        if (owner.getPendingAction() == 4) {
            Logger.logError(THREAD_NAME, "处理重发,暂停接收线程");
            pauseReceiving();
            return true;
        }
        return false;
    }

    /**
     * Clearing the flag makes the next pass wait at the top of run until notified.
     */
    private void handleTimeout() {
        if (owner.getPendingAction() == 3) {
            Logger.logDebug(THREAD_NAME, "do Timeout!");
            AudioUtils.setFlag(false);
            Logger.logError(THREAD_NAME, "通讯超时");
            PerfTimer.markDecodeEnd();
            PerfTimer.finishRound();
            pauseReceiving();
        }
    }

    private void handleDecodeSuccess() {
        if (owner.state == 1) {
            Logger.logDebug(THREAD_NAME, "decode success");
            // Because pending action becomes 1, the timeout check that follows in the same pass
            // does not fire unless another thread changes it while this one waits.
            owner.setPendingAction(1);
            PerfTimer.markDecodeEnd();
            PerfTimer.finishRound();
            pauseReceiving();
        }
    }

    /**
     * Must be called while holding sinkLock, as run does; status stays waiting after waking, since
     * only run sets it back to running.
     */
    private void pauseReceiving() {
        AudioUtils.sinkLock.notify();
        try {
            setStatus(STATUS_WAITING);
            AudioUtils.sinkLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public AudioSource getReader() {
        return reader;
    }

    /**
     * Synchronized with getStatus so other threads see the latest value.
     */
    public synchronized void setStatus(int status) {
        this.status = status;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized int getStatus() {
        return status;
    }

    public void requestStop() {
        this.stopRequested = true;
        // The interrupt breaks a wait on sinkLock; the pass then carries on with one more read
        // before the stop flag is checked.
        interrupt();
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void run() {
        while (!stopRequested) {
            synchronized (AudioUtils.sinkLock) {
                if (!AudioUtils.getFlag()) {
                    try {
                        setStatus(STATUS_WAITING);
                        AudioUtils.sinkLock.wait();
                        setStatus(STATUS_RUNNING);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                PerfTimer.markReceiveStart();
                // The empty block only waits until any holder of sourceLock releases it before
                // reading.
                synchronized (AudioUtils.sourceLock) {
                }
                int readSize = reader.read(readBuffer, 0, frameSize);
                if (readSize > 0) {
                    // The shared counter rises every pass, so only every 2000th read is logged.
                    PerfTimer.unused++;
                    if(PerfTimer.unused%2000==0)
                    Logger.logDebug(THREAD_NAME, "read buffer:" + readSize);
                } else {
                    PerfTimer.unused++;
                    if(PerfTimer.unused%2000==0)
                    Logger.logDebug(THREAD_NAME, "read buffer:" + readSize);
                }

                deliverFrame(readSize);
                if (handleResendFrame()) {
                    continue;
                }
                if (handleRetransmit()) {
                    continue;
                }

                handleDecodeSuccess();
                handleTimeout();
            }
        }
    }
}
