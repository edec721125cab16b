package com.cylalix.audio.driver.core.dovila.audio;

/**
 * read returns a sample count, or a negative code when no device is open.
 */
public interface AudioInput {

    /**
     * 从流中读取一段
     *
     * @param buffer        缓冲区
     * @param sampleOffset  偏移
     * @param sampleRead    读取样本数
     * @return 读取样本数或错误码
     */
    int read(short[] buffer, int sampleOffset, int sampleRead);

    boolean open();

    boolean close();

    int getRecordingState();

    void startRecording();
}
