/*
 * Captures audio samples in a loop and hands them to the decoder, taking turns with the send
 * thread through the shared AudioUtils.trackLock monitor. Each pass holds trackLock, waits on it
 * while audio is disabled, reads one buffer through AudioReader, and queues a copy for decoding
 * only while the decoder's decodeState is idle. It then checks the decoder's state. When the
 * decoder is processing, waiting to resend, finished or failed, the thread notifies trackLock and
 * waits on it, which gives control back until another thread notifies it again.
 */
package com.cylalix.audio.driver.core.D.decode;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.cylalix.audio.driver.core.D.device.AudioUtils;
import com.cylalix.audio.driver.core.D.sender.AudioSender;
import com.cylalix.audio.driver.core.D.reader.AudioReader;
import com.cylalix.audio.driver.core.D.util.Config;
import com.cylalix.audio.driver.core.D.util.DecodeHooks;
import com.cylalix.audio.driver.core.D.util.Log2;

public class ReceiveThread extends Thread {
    private static final String TAG = "ReceiveThread";
    public static final int STATUS_FAIL = -1;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_OK = 1;
    /**
     * 录音音频数据缓冲区大小
     */
    public static int readBufferSize = 4096;
    private boolean isPause = false;
    /**
     * Reused for every read; deliverSamples copies out the first n samples into a new array, so
     * later reads do not change chunks already queued.
     */
    short[] buffer = new short[readBufferSize];
    private DecodeManager decoder = null;
    private int lastIndex = -1;
    private AudioReader reader = new AudioReader();
    /**
     * Read and written only through synchronized accessors, so other threads see STATUS_FAIL while
     * this thread waits on trackLock and STATUS_OK after it wakes from the disabled-audio wait.
     */
    private int status = 0;
    private volatile boolean stopped = false;

    private boolean handleResend() {
        if (this.decoder.decodeState == DecodeManager.STATE_PROCESSING) {
            Log2.info(TAG, "处理重发帧,暂停接收线程");
            pauseReceive();
            return true;
        }
        return false;
    }

    private boolean handleRetry() {
        if (this.decoder.getWorkState() == DecodeManager.STATE_RESEND) {
            Log2.info(TAG, "处理重发,暂停接收线程");
            pauseReceive();
            return true;
        }
        return false;
    }

    private void handleSuccess() {
        if (this.decoder.decodeState == DecodeManager.STATE_RECEIVED) {
            Log2.debug(TAG, "decode success");
            this.decoder.setWorkState(DecodeManager.STATE_RECEIVED);
            DecodeHooks.resetTimeout();
            DecodeHooks.resetDecode();
            pauseReceive();
        }
    }

    private void handleTimeout() {
        if (this.decoder.getWorkState() == DecodeManager.STATE_FAILED) {
            Log2.debug(TAG, "do Timeout!");
            AudioUtils.setEnabled(false);
            Log2.info(TAG, "通讯超时");
            DecodeHooks.resetTimeout();
            DecodeHooks.resetDecode();
            pauseReceive();
        }
    }

    /**
     * Does nothing when n <= 0 or the decoder is not idle, so sendCount grows by exactly the
     * number of samples queued.
     */
    private void deliverSamples(int n) {
        if (this.decoder.decodeState != DecodeManager.STATE_IDLE || n <= 0) {
            return;
        }
        this.decoder.sendCount += n;
        short[] chunk = new short[n];
        System.arraycopy(this.buffer, 0, chunk, 0, n);
        // The chunk is also sent out only when the file save mode differs from the expected mode;
        // a send failure is printed and queuing still goes ahead.
        if (Config.fileSaveMode != Config.expectedMode) {
            try {
                AudioSender.send(chunk.clone());
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        DecodeHooks.endReceive();
        synchronized (this.decoder.sampleQueue) {
            this.decoder.enqueueSamples(chunk);
        }
    }

    private void waitForLock() {
        // blocks until the decoder's lock is free
        synchronized (this.decoder.bufferLock) {
        }
    }

    /**
     * Must run while holding AudioUtils.trackLock, as every call from run does; otherwise notify
     * and wait throw IllegalMonitorStateException. notify wakes one thread waiting on trackLock,
     * such as SendThread in finishSend, and wait releases the lock until someone notifies back.
     */
    private void pauseReceive() {
        AudioUtils.trackLock.notify();
        try {
            setStatus(STATUS_FAIL);
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public ReceiveThread(DecodeManager c) {
        this.decoder = c;
    }

    public synchronized void setStatus(int i) {
        this.status = i;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void pause() {
        this.isPause = true;
    }

    public boolean isPaused() {
        return this.isPause;
    }

    public AudioReader getReader() {
        return this.reader;
    }

    public int getLastIndex() {
        return this.lastIndex;
    }

    public synchronized int getStatus() {
        return this.status;
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public void run() {

        // stopped is volatile, so setStopped(true) from another thread ends the loop after the
        // current pass finishes.
        while (!this.stopped) {
            synchronized (AudioUtils.trackLock) {
                if (!AudioUtils.isEnabled()) {
                    try {
                        setStatus(STATUS_FAIL);
                        // After waking, the pass goes on to read without checking isEnabled again.
                        AudioUtils.trackLock.wait();
                        setStatus(STATUS_OK);
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }

                DecodeHooks.beginReceive();
                // blocks until recordLock is free
                synchronized (AudioUtils.recordLock) {
                }
                int read = this.reader.read(this.buffer, 0, readBufferSize);
                deliverSamples(read);
                waitForLock();
                // The checks short-circuit: a pause for STATE_PROCESSING skips the resend check
                // and the success and timeout checks for this pass.
                if (!handleResend() && !handleRetry()) {
                    // handleSuccess and handleTimeout run one after the other, so if the work
                    // state reads STATE_FAILED after a success pause resumes, a second pause
                    // follows in the same pass.
                    handleSuccess();
                    handleTimeout();
                }
            }
        }
    }
}
