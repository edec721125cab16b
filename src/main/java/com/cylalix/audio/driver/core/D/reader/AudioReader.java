package com.cylalix.audio.driver.core.D.reader;

import com.cylalix.audio.driver.core.D.device.AudioUtils;
import com.cylalix.audio.driver.core.D.device.Recorder;
import com.cylalix.audio.driver.core.D.util.Log2;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 音频数据来源：麦克风录音（模式 0），或 16 位小端 PCM 文件（模式 1，decodeFromFile）。
 */
public class AudioReader {
    private static final String TAG = "AudioReader";
    private static FileInputStream inputStream;
    private static int mode;
    private Recorder recorder = AudioUtils.getRecordHandler();
    private byte[] buffer = new byte[8192];

    public static void setMode(int mode) {
        AudioReader.mode = mode;
    }

    public static void setSource(String path) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            inputStream = new FileInputStream(path);
        } catch (IOException e) {
            Log2.error(TAG, "open " + path + " failed");
            inputStream = null;
        }
    }

    public void reset() {
        recorder = AudioUtils.getRecordHandler();
    }

    public int read(short[] data, int offset, int size) {
        if (mode == 0) {
            if (recorder == null) {
                reset();
            }
            return recorder != null ? recorder.read(data, offset, size) : 0;
        }
        if (inputStream == null) {
            return 0;
        }
        try {
            int n = inputStream.read(buffer, 0, Math.min(size * 2, buffer.length));
            for (int i = 0; i < n / 2; i++) {
                data[offset + i] = (short) (buffer[2 * i] & 0xff | buffer[2 * i + 1] << 8);
            }
            return n > 0 ? n / 2 : 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
