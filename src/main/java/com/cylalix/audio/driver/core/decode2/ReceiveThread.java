/*
 * Runs a receive loop that, while holding AudioUtils.trackLock, reads up to 44 samples at a time
 * from an AudioSource and hands each non-empty read to the DecodeManager's queue. After each read
 * it checks the owner's state and command. State 2 or command 4 pause the thread and restart the
 * loop, state 1 sets command 1 and pauses, and command 3 disables AudioUtils and pauses. Pausing
 * notifies on trackLock and then waits on it, so another thread using that lock must notify this
 * one to resume. stopReceiving ends the loop through a volatile flag plus an interrupt.
 */
package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.dovila.audio.AudioUtils;
import com.cylalix.audio.driver.core.reflect.FileUtilsReflector;
import com.cylalix.audio.driver.core.source.AudioSource;
import com.cylalix.audio.driver.core.util2.Config;
import com.cylalix.audio.driver.core.util2.Logger;
import com.cylalix.audio.driver.core.util2.PerfTimer;

/**
 * 接受采样数据的线程
 *
 */

public class ReceiveThread extends Thread {

    //SIGN to SEND RESPONSE
    public static final int RESULT_ERROR = -1;
    public static final int RESULT_IDLE = 0;
    public static final int RESULT_DATA = 1;
    private static final String TAG = "ReceiveThread";
    private int frameStatus = -1;

    private AudioSource audioReader = new AudioSource();//音源的处理
    private DecodeManager owner = null;
    private boolean paused = false;
    private int READ_SAMPLES = 44;

    private int stateCode = 0;

    short readBuffer[] = new short[READ_SAMPLES];

    private volatile boolean stopRequested = false;

    public ReceiveThread(DecodeManager om) {
        owner = om;
    }

    private void deliverSamples(int readBytes) {
        // Samples are queued only while the owner is in state 0 and the read returned at least one
        // sample, so zero or negative read results are dropped here.
        if (owner.state == 0 && readBytes > 0) {
            owner.errorCount += readBytes;
            // readBuffer is reused by the next read, so the queue gets its own copy sized to the
            // read, e.g. a 44-sample read yields a 44-element array.
            short nbuf[] = new short[readBytes];
            System.arraycopy(readBuffer, 0, nbuf, 0, readBytes);
            // The extra copy goes to FileUtilsReflector only when the configured sample rate
            // differs from the initial one; its failures are printed and do not stop queuing.
            if (Config.initialSampleRate != Config.sampleRate) {
                try {
                    FileUtilsReflector.appendData(nbuf.clone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            PerfTimer.markReceiveEnd();
            // The queue's own monitor is held for both add and notify, so a consumer waiting on
            // the queue wakes once per delivered buffer.
            synchronized (owner.queue) {
                owner.queue.add(nbuf);
                owner.queue.notify();//unlock
            }
        }
    }

    private boolean handleResendFrame() {
        if (owner.state == 2) {
            Logger.error(TAG, "处理重发帧,暂停接收线程");
            pauseReceiving();
            return true;
        }
        return false;
    }

    private boolean handleRetryRequest() {
        if (owner.getCommand() == 4) {//重发
            Logger.error(TAG, "处理重发,暂停接收线程");
            pauseReceiving();
            return true;
        }
        return false;
    }

    private void handleTimeout() {
        if (owner.getCommand() == 3) {//超时
            Logger.debug(TAG, "do Timeout!");
            AudioUtils.setEnabled(false);
            Logger.error(TAG, "通讯超时");

            PerfTimer.markDecodeEnd();
            PerfTimer.finishFrame();
            pauseReceiving();
        }
    }

    private void handleDecodeSuccess() {
        if (owner.state == 1) {
            Logger.debug(TAG, "decode success");
            owner.setCommand(1);
            PerfTimer.markDecodeEnd();
            PerfTimer.finishFrame();
            pauseReceiving();
        }
    }

    private void pauseReceiving() {
        // The caller must already hold trackLock, as run does; notify wakes a thread waiting on
        // that lock, and wait then releases it until this thread is notified back.
        AudioUtils.trackLock.notify();
        try {
            setStateCode(-1);
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e) {

            e.printStackTrace();
        }
    }

    public AudioSource getAudioReader() {
        return audioReader;
    }

    /**
     * Guarded by this object's monitor, which is separate from trackLock.
     */
    public synchronized void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized int getStateCode() {
        return stateCode;
    }

    public void stopReceiving() {
        stopRequested = true;
        // The interrupt ends any wait on trackLock so the loop can see the flag.
        interrupt();
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public int getFrameStatus() {
        return frameStatus;
    }

    public boolean isPaused() {
        return this.paused;
    }

    @Override
    public void run() {

        while (!stopRequested) {
            //开始接收
            synchronized (AudioUtils.trackLock) {
                try {
                    //因超时而退出的发送，要在此处等消息
                    if (!AudioUtils.isEnabled()) {
                        setStateCode(-1);
                        AudioUtils.trackLock.wait();
                        setStateCode(1);
                    }
                } catch (InterruptedException e) {
                    {
                        e.printStackTrace();
                    }
                }
                PerfTimer.markReceiveStart();
                // 等待录音锁空闲
                synchronized (AudioUtils.recordLock) {
                }

                int readCount = audioReader.read(readBuffer, 0, READ_SAMPLES);

                if (readCount > 0) {
                    PerfTimer.loopCount++;
                    // Logs on every 2000th iteration, whether or not the read returned samples.
                    if (PerfTimer.loopCount % 2000 == 0) {
                        Logger.debug(TAG, "read buffer:" + readCount);
                    }
                } else {
                    PerfTimer.loopCount++;
                    if (PerfTimer.loopCount % 2000 == 0) {
                        Logger.debug(TAG, "read buffer:" + readCount);
                    }
                }

                deliverSamples(readCount);


                // Resend and retry requests skip the success and timeout checks for this
                // iteration.
                if (handleResendFrame()) {
                    continue;
                }
                if (handleRetryRequest()) {
                    continue;
                }
                handleDecodeSuccess();
                handleTimeout();

            }
        }
    }
}
