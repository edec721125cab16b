/*
 * Wraps one Android AudioRecord for capture and acquires it eagerly, because the constructor calls
 * start. start builds the record through AudioUtils.createRecord, starts it and spins for up to
 * 2000 ms until it reports RECORDSTATE_RECORDING. It releases the record and returns false on
 * timeout or error. read, start, release and startRecording are synchronized on the instance and
 * treat a null record as not started.
 */
package com.cylalix.audio.driver.core.dovila.device2;

import android.media.AudioRecord;
import android.os.SystemClock;

/**
 * 负责AudioRecord
 */
class AudioRecordRecorder implements Recorder {

    private AudioConfig config;
    private AudioRecord audioRecord = null;

    public AudioRecordRecorder(AudioConfig config) {
        this.config = config;
        start();
    }

    @Override
    public synchronized int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
        // Returns -2 when no record exists, for example after release or a failed start.
        if (audioRecord != null)
            return audioRecord.read(audioData, offsetInShorts, sizeInShorts);
        else
            return -2;
    }

    @Override
    public synchronized boolean start() {
        if (audioRecord != null) {
            return true;
        } else {
            audioRecord = AudioUtils.createRecord(config);
            // A null from createRecord reaches startRecording, which throws, so the catch releases
            // nothing and returns false.
            try {
                startRecording();
                long startRecordTime = SystemClock.elapsedRealtime();
                // Busy-waits without sleeping while holding the instance lock.
                while (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    if (SystemClock.elapsedRealtime() - startRecordTime > 2000) {
                        System.out.println("recording resource is occupied.");
                        audioRecord.release();
                        audioRecord = null;
                        return false;
                    }
                }
                System.out.println("录音资源准备完成");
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
    public synchronized boolean release() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        return true;
    }

    @Override
    public int getRecordingState() {
        if (audioRecord != null)
            return audioRecord.getRecordingState();
        else
            return -3;
    }

    @Override
    public synchronized void startRecording() {
        // Throws an undeclared checked Exception, which start catches. AudioUtils.prepare calls
        // this again after the constructor and turns a throw into -6.
        if (audioRecord == null || audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            throw sneakyThrow(new Exception("startRecording failed!"));
        }
        audioRecord.startRecording();
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original exception propagate unchanged; the RuntimeException
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
