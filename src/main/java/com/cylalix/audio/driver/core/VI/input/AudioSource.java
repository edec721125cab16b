/*
 * Supplies 16-bit samples from either a recorder or a raw file, chosen by a mode that every
 * instance shares. The mode and the open file stream are static, while each instance owns its
 * recorder and byte buffer. For file input, callers set the mode and call openFile before
 * readSamples.
 */
package com.cylalix.audio.driver.core.VI.input;

import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.audio.Recorder;
import com.cylalix.audio.driver.core.VI.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioSource {

    private static String TAG = "DataInput";
    public static final int MODE_RECORD = 0;
    public static final int MODE_FILE = 1;
    /**
     * Starts at 0, which is MODE_RECORD; setMode accepts any int, and any value other than the two
     * modes makes readSamples return 0.
     */
    private static int mode;
    private static String filePath;
    private static FileInputStream fileInput;
    private Recorder recorder = null;
    private byte[] buffer = new byte[4096];

    public static void setMode(int mode) {
        AudioSource.mode = mode;
    }

    /**
     * Closes the stream from any earlier call before opening the new path. If opening fails, the
     * stream stays null, so file reads return 0.
     */
    public static void openFile(String path) {
        filePath = path;
        try {
            if (fileInput != null) {
                fileInput.close();
            }
            fileInput = new FileInputStream(filePath);
        } catch (Exception e) {
            Logger.debug(TAG, "创建fileinput失败");
            e.printStackTrace();
            fileInput = null;
        }
    }

    public static int getMode() {
        return mode;
    }

    private boolean prepareRecorder() {
        if (recorder == null && !ensureRecorder()) {
            Logger.error(TAG, "audioRecord is null!");
            return false;
        }

        // Recording is started only when getState() returns 1; any other state is treated as ready
        // as it is.
        if (recorder.getState() == 1) {
            try {
                recorder.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public int readSamples(short[] samples, int offset, int length) {

        if (mode == MODE_RECORD) {
            if (prepareRecorder()) {
                return recorder.read(samples, offset, length);
            }
        } else if (mode == MODE_FILE) {

            try {
                if (fileInput == null) {
                    Logger.debug(TAG, "fis is null!");
                    return 0;
                }
                // Caps the read, in samples, at the smallest of the request, the room after offset
                // and half the buffer, then doubles it to get bytes. For example, length 1000, a
                // 1500-slot array and offset 600 give 900 samples, or 1800 bytes.
                int readLimit = Math.min(Math.min(length, samples.length - offset), buffer.length / 2) * 2;
                int lenOfRead = fileInput.read(buffer, 0, readLimit);
                if (lenOfRead != -1) {
                    int p = offset;
                    // Pairs are decoded low byte first, and an odd byte count drops the last byte.
                    // End of stream (-1) falls through and returns 0.
                    for (int i = 0; i < lenOfRead / 2; i++) {
                        samples[p] = com.cylalix.audio.driver.core.VI.util.AudioUtils.bytesToShort(buffer[i * 2], buffer[i * 2 + 1]);
                        p++;
                    }
                    return p - offset;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public Recorder getRecorder() {
        return recorder;
    }

    public void createRecorder() {
        recorder = AudioUtils.getRecorder();
    }

    public boolean ensureRecorder() {
        if (recorder == null) {
            recorder = AudioUtils.getRecorder();
        }

        return recorder != null;
    }
}
