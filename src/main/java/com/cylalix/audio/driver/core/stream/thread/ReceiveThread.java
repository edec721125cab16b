/*
 * Reads blocks of up to 44 samples from an AudioSource in an endless loop and passes each
 * non-empty block to the DecodeManager through its sampleQueue. Each loop iteration holds
 * AudioUtils.trackLock, so this thread and SendThread take turns: when audio is disabled, or when
 * the decoder's state or mode asks for a pause, this thread notifies trackLock and waits on it.
 * While parked, the read state is READ_ERROR; after waking from the disabled wait it becomes
 * READ_OK. Other threads can poll that state through the synchronized getReadState.
 */
package com.cylalix.audio.driver.core.stream.thread;

import com.cylalix.audio.driver.core.dovila.device2.AudioUtils;
import com.cylalix.audio.driver.core.input.AudioSource;
import com.cylalix.audio.driver.core.reflect2.ReflectFileUtils;
import com.cylalix.audio.driver.core.util3.AudioConstants;
import com.cylalix.audio.driver.core.util3.Logger;
import com.cylalix.audio.driver.core.util3.Profiler;

/**
 * 音频数据接收
 */
public class ReceiveThread extends Thread {

    /**
     * Read-state values. run sets READ_ERROR before waiting on trackLock and READ_OK after being
     * woken there; pauseAndWait sets READ_ERROR without resetting it.
     */
    public static final int READ_OK = 1;
    public static final int READ_ERROR = -1;
    public static final int READ_EMPTY = 0;
    private static final String TAG = "ReceiveThread";
    private int lastReadCount = -1;
    private AudioSource reader = new AudioSource();
    private DecodeManager decoder = null;
    private boolean recording = false;


    /**
     * Samples requested per read; readBuffer is sized from this value at field initialization, so
     * the two must be changed together.
     */
    private int SAMPLE_LENGTH = 44;
    short readBuffer[] = new short[SAMPLE_LENGTH];
    private boolean paused = false; // 是否暂停
    private int state = 0;

    /**
     * 构造函数，获取调用的decoder
     *
     * @param decoder
     */
    public ReceiveThread(DecodeManager decoder) {
        super();
        this.decoder = decoder;
    }

    /**
     * 将读取到的采样数据交给解码线程
     *
     * @param readCount 读取的采样数
     */
    private void deliverSamples(int readCount) {
        // Nothing is queued while decoder.state is non-zero: the block is dropped and
        // decoder.sampleCount is not advanced.
        if (decoder.state != 0) return;

        if (readCount > 0) {
            decoder.sampleCount += readCount;

            // A fresh array is needed because readBuffer is overwritten by the next read while the
            // queued block may still be waiting; a read of 30 samples queues a 30-element array.
            short buff[] = new short[readCount];
            System.arraycopy(readBuffer, 0, buff, 0, readCount);
            // Unless defaultMode is modeNone, a further clone goes to ReflectFileUtils.appendData;
            // any exception there is only printed, and the block is still queued.
            if (AudioConstants.defaultMode != AudioConstants.modeNone) {
                try {
                    ReflectFileUtils.appendData(buff.clone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Profiler.markRecvEnd();

            // The add and notify happen under the queue's monitor, so one thread waiting on that
            // queue wakes and sees the new block.
            synchronized (this.decoder.sampleQueue) {
                this.decoder.sampleQueue.add(buff);
                this.decoder.sampleQueue.notify();
            }
        }

    }

    /**
     * Returns true after pausing when decoder.state is 2, so run skips the success and timeout
     * checks for this iteration.
     */
    private boolean handleResendRequest() {
        if (decoder.state == 2) {
            Logger.logError(TAG, "处理重发帧,暂停接收线程");
            pauseAndWait();
            return true;
        }
        return false;
    }

    /**
     * Checked only when handleResendRequest returned false, because of the short-circuit in run.
     */
    private boolean handleRetransmit() {
        if (decoder.getMode() == 4) {
            Logger.logError(TAG, "处理重发,暂停接收线程");
            pauseAndWait();
            return true;
        }
        return false;
    }

    /**
     * Disabling AudioUtils before pausing means that, once woken, the next loop iteration waits
     * again at the top until SendThread re-enables audio in flushAndWait.
     */
    private void handleTimeout() {
        if (decoder.getMode() == 3) {
            Logger.logDebug(TAG, "do Timeout!");

            AudioUtils.setEnabled(false);
            Logger.logError(TAG, "通讯超时");			
            Profiler.markDecodeEnd();
            Profiler.finishFrame();
            pauseAndWait();

        }
    }

    /**
     * Sets the decoder mode to 1 before pausing, so the decoder leaves decode-success state before
     * control passes to the sender.
     */
    private void handleDecodeSuccess() {
        if (decoder.state == 1) {
            Logger.logDebug(TAG, "decode success");
            decoder.setMode(1);
            Profiler.markDecodeEnd();
            Profiler.finishFrame();
            pauseAndWait();
        }
    }

    /**
     * Must be called while holding AudioUtils.trackLock, otherwise notify and wait throw
     * IllegalMonitorStateException; every call here runs inside run's synchronized block. The
     * notify wakes a thread parked on trackLock, such as SendThread in flushAndWait, and wait then
     * releases the lock to it.
     */
    private void pauseAndWait() {

        AudioUtils.trackLock.notify();
        try {
            this.setReadState(READ_ERROR);
            AudioUtils.trackLock.wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public AudioSource getReader() {
        return reader;
    }

    public synchronized void setReadState(int state) {
        this.state = state;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public synchronized int getReadState() {
        return state;
    }

    public void pause() {
        this.paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    public int getLastReadCount() {
        return lastReadCount;
    }

    public boolean isRecording() {
        return this.recording;
    }

    @Override
    public void run() {
        while (true) {

            // The whole iteration holds trackLock, so SendThread's send block can only run while
            // this thread is inside a wait on that lock.
            synchronized (AudioUtils.trackLock) {

                // The flag is tested once rather than in a loop, so after any wake-up the thread
                // goes on to read whatever the flag's value.
                if (!AudioUtils.isEnabled()) {
                    try {
                        setReadState(READ_ERROR);
                        AudioUtils.trackLock.wait();
                        setReadState(READ_OK);
                    } catch (java.lang.InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Profiler.markRecvStart();

                // 等待录音锁释放
                synchronized (AudioUtils.recordLock) {
                }

                // readCount may be zero or negative; it is still passed on, and deliverSamples
                // ignores such values.
                int readCount = reader.read(readBuffer, 0, SAMPLE_LENGTH);

                // Both branches do the same thing: frameIndex counts every read attempt, and every
                // 2000th attempt is logged with its result.
                if (readCount > 0) {
                    Profiler.frameIndex++;
                    if (Profiler.frameIndex % 2000 == 0) {
                        Logger.logDebug(TAG, "read buffer:" + readCount);
                    }
                } else {
                    Profiler.frameIndex++;
                    if (Profiler.frameIndex % 2000 == 0) {
                        Logger.logDebug(TAG, "read buffer:" + readCount);
                    }
                }

                deliverSamples(readCount);

                // A resend or retransmit pause restarts the loop, so handleDecodeSuccess and
                // handleTimeout run only when neither of them fired.
                if (handleResendRequest() || handleRetransmit()) {
                    continue;
                }

                // 正常解码成功
                handleDecodeSuccess();
                // 处理通讯超时接口
                handleTimeout();
            }
        }
    }
}
