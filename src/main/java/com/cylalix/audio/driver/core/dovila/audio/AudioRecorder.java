/*
 * Wraps one AudioRecord from AudioUtils.createRecord and starts it as soon as it is opened, which
 * the constructor already does. close stops and releases it and clears the field, so a later open
 * creates and starts a new one. Reading, opening, closing and starting are synchronized on the
 * instance, and read returns AudioRecord.ERROR_BAD_VALUE while no record exists.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

/**
 * 录音设备
 */
class AudioRecorder implements AudioInput {

    private AudioConfig config;

    private AudioRecord audioRecord = null;

    public AudioRecorder(AudioConfig config) {
        this.config = config;
        // After construction the instance either holds a started record or none at all.
        open();
    }

    @Override
    public synchronized int read(short[] buffer, int sampleOffset, int sampleRead) {
        if (audioRecord != null) {
            return audioRecord.read(buffer, sampleOffset, sampleRead);
        }
        return AudioRecord.ERROR_BAD_VALUE;
    }

    @Override
    public synchronized boolean open() {
        if (audioRecord == null) {
            audioRecord = AudioUtils.createRecord(config);

            try {
                startRecording();
                long start = SystemClock.elapsedRealtime();
                // Polls without sleeping for up to 2000 ms; on timeout the record is released and
                // open reports false.
                while (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    if (SystemClock.elapsedRealtime() - start > 2000) {
                        System.out.println("recording resource is occupied.");
                        audioRecord.release();
                        audioRecord = null;
                        return false;
                    }
                }
                System.out.println("录音资源准备完成" );
            } catch (Exception e) {
                e.printStackTrace();
                if (audioRecord != null) {
                    audioRecord.release();
                    audioRecord = null;
                }
                return false;
            }
        }

        return true;
    }

    @Override
    public synchronized boolean close() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        return true;
    }

    @Override
    public int getRecordingState() {
        if(audioRecord != null){
            return audioRecord.getRecordingState();
        } else {
            // -3 never equals RECORDSTATE_RECORDING, so a wait loop polling a closed recorder runs
            // until its timeout.
            return -3;
        }

    }

    @Override
    public synchronized void startRecording() {
        try {
            if ((audioRecord == null) || (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED)) {
                throw new Exception("startRecording failed!");
            }

            audioRecord.startRecording();

        } catch (Throwable throwable) {
            // The checked Exception raised above is rethrown as it is, so callers such as
            // AudioUtils.prepare receive it without a throws clause.
            throw rethrow(throwable);
        }
    }

    /**
     * 不经包装地抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The unchecked cast lets a checked throwable leave without being declared; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) throwable;
    }
}
