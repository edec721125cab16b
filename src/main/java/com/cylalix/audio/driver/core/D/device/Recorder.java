/*
 * Recording operations; RecordHandler implements them around AudioRecord for AudioUtils.
 */
package com.cylalix.audio.driver.core.D.device;

public interface Recorder {
    int read(short[] samples, int offset, int size);

    void startRecording();

    boolean start();

    boolean stop();

    int getState();

}
