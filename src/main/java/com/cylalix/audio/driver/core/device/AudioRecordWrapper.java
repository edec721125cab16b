/*
 * Wraps one AudioRecord built from shared AudioParams; the constructor creates it and starts
 * capture. Every member that touches the record checks for null. read returns -2 and
 * getRecordingState returns -3 once there is no record, while startRecording throws. All members
 * are synchronized except getRecordingState.
 */
package com.cylalix.audio.driver.core.device;

import android.media.AudioRecord;
import android.os.SystemClock;

import lombok.SneakyThrows;

class AudioRecordWrapper implements AudioInput {

    private AudioParams config = null;
    private AudioRecord record = null;

    public AudioRecordWrapper(AudioParams config) {
        super();
        this.config = config;
        create();
    }

    @Override
    public synchronized boolean create() {
        if (record == null) {
            record = AudioUtils.createRecord(config);
            try {
                startRecording();
                long time = SystemClock.elapsedRealtime();
                while (true) {
                    if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        System.out.println("录音资源准备完成");

                        return true;
                    }
                    if (SystemClock.elapsedRealtime() - time > 2000) {
                        System.out.println("recording resource is occupied.");
                        record.release();
                        record = null;
                        return false;
                    }
                }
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
    public synchronized boolean release() {
        if (record != null) {
            record.stop();
            record.release();
            record = null;
        }
        return true;
    }

    @Override
    public synchronized int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
        if (record != null) {
            return record.read(audioData, offsetInShorts, sizeInShorts);
        } else {
            return -2;
        }
    }

    @Override
    public int getRecordingState() {
        if (record != null) {
            return record.getRecordingState();
        }

        return -3;
    }

    @Override
    @SneakyThrows
    public synchronized void startRecording() {
        if (record == null || record.getState() == AudioRecord.STATE_UNINITIALIZED) {
            throw new Exception("startRecording failed!");
        }
        record.startRecording();
    }

}
