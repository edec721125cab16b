/*
 * Recorder that owns at most one AudioRecord, built by AudioUtils.createRecord and started in the
 * constructor. stop releases it, and start rebuilds and restarts it. Results come back as booleans
 * or codes rather than exceptions, except from startRecording.
 */
package com.cylalix.audio.driver.core.D.device;

import android.media.AudioRecord;
import android.os.SystemClock;

class RecordHandler implements Recorder{
    private AudioRecord audioRecord = null;
    private AudioConfig config;
    public RecordHandler(AudioConfig config) {
        this.config = config;
        start();

    }

    @Override
    synchronized public int read(short[] samples, int offset, int size) {
        // Returns -2 when no AudioRecord exists.
        return audioRecord != null ?  audioRecord.read(samples, offset, size) : -2;
    }

    @Override
    synchronized public boolean start() {
        if(audioRecord==null){
            audioRecord = AudioUtils.createRecord(config);
        } else {
            return true;
        }

        try {
            startRecording();
            long timestamp= SystemClock.elapsedRealtime();
            do {
                if (true == (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)) {
                    System.out.println("录音资源准备完成");
                    return true;
                }
            }while (SystemClock.elapsedRealtime()-timestamp<=2000);
            System.out.println("recording resource is occupied.");
            audioRecord.release();
            audioRecord = null;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            return false;
        }
    }

    @Override
    synchronized public boolean stop() {
        if(audioRecord != null){
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        return true;
    }

    @Override
    public int getState(){
        // Returns -3 when no record exists; unlike the other methods, this one is not
        // synchronized.
        return audioRecord!=null ? audioRecord.getRecordingState() : -3;
    }

    @Override
    synchronized public void startRecording() {
        // Raises the checked Exception through sneakyThrow when there is no usable record; start
        // catches it, while AudioUtils.prepare turns it into -6.
        if(audioRecord != null && audioRecord.getState()!=AudioRecord.STATE_UNINITIALIZED) {
            audioRecord.startRecording();
        } else {
            throw RecordHandler.<RuntimeException>sneakyThrow(new Exception("startRecording failed!"));
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
