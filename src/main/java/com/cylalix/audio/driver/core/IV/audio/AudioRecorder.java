/*
 * Wraps one AudioRecord created from an AudioConfig and starts it as soon as the object is built.
 * start creates the record, begins recording and busy-waits up to 2000 ms for the recording state.
 * On timeout or exception it releases the record and drops it. stop releases the record so that a
 * later start builds a new one. startRecording throws for a missing or uninitialized record, and
 * start catches that and returns false.
 */
package com.cylalix.audio.driver.core.IV.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

class AudioRecorder implements AudioInput {

    private AudioConfig config;
    private AudioRecord record = null;

    public AudioRecorder(AudioConfig config) {
        this.config = config;
        // The constructor does not check the result, so a recorder whose start failed holds a null
        // record, and read then returns ERROR_BAD_VALUE.
        start();
    }

    @Override
    public synchronized int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
        if (record != null) {
            return record.read(audioData, offsetInShorts, sizeInShorts);
        }
        return AudioRecord.ERROR_BAD_VALUE;
    }

    @Override
    public synchronized boolean start() {
        if (record == null) {
            //依据预设配置创建AudioRecord对象。
            record = AudioUtils.createRecord(config);
            try {
                startRecording();
                long startRecordState = SystemClock.elapsedRealtime();
                // Loops without sleeping, checking the elapsed time on each pass.
                while (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    if (SystemClock.elapsedRealtime() - startRecordState > 2000) {
                        System.out.println("recording resource is occupied.");
                        record.release();
                        record = null;
                        return false;
                    }
                }
                System.out.println("录音资源准备完成");
            } catch (Exception e) {
                e.printStackTrace();
                if (record != null) {
                    record.release();
                    record = null;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized boolean stop() {
        if (record != null) {
            record.stop();
            record.release();
            record = null;
        }
        return true;
    }

    @Override
    public int getState() {
        if (record != null) {
            return record.getRecordingState();
        }
        // ERROR_INVALID_OPERATION never equals RECORDSTATE_RECORDING, so loops that wait for
        // recording time out when no record exists.
        return AudioRecord.ERROR_INVALID_OPERATION;
    }

    @Override
    public synchronized void startRecording() {
        try {
            if (record == null || record.getState() == AudioRecord.STATE_UNINITIALIZED) {
                throw new Exception("startRecording failed!");
            }
            record.startRecording();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    //不声明受检异常地重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure leaves the cast to T unchecked at runtime, so the original Throwable is
        // thrown unchanged while callers infer T as an unchecked type. Callers write throw
        // sneakyThrow(e) so the compiler sees that path end.
        throw (T) thrown;
    }
}
