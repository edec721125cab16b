/*
 * Supplies 16-bit samples from a recorder or a file, chosen by a static mode that all instances
 * share. In file mode the static stream opened by setFilePath is read as little-endian byte pairs;
 * in microphone mode each instance obtains its own recorder when first needed and starts it on
 * read. read returns how many samples it wrote, with 0 for end of data, errors or an unknown mode.
 */
package com.cylalix.audio.driver.core.IV.input;

import com.cylalix.audio.driver.core.IV.audio.AudioInput;
import com.cylalix.audio.driver.core.IV.audio.AudioUtils;
import com.cylalix.audio.driver.core.IV.common.ByteUtils;
import com.cylalix.audio.driver.core.IV.common.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioSource {
    public static final int MODE_FILE = 1;
    public static final int MODE_MIC = 0;
    private static String TAG = "DataInput";
    private static String filePath;
    private static FileInputStream fileStream;
    private static int mode;
    private byte[] buffer = new byte[4096];
    private AudioInput recorder = null;

    public static void setMode(int i) {
        mode = i;
    }

    /**
     * Closes any previous stream before opening the new path; if opening fails the stream is left
     * null and file reads return 0.
     */
    public static void setFilePath(String str) {
        filePath = str;
        try {
            if (fileStream != null) {
                fileStream.close();
            }
            fileStream = new FileInputStream(filePath);
        } catch (Exception e) {
            Logger.debug(TAG, "创建fileinput失败");
            e.printStackTrace();
            fileStream = null;
        }
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Fetches a recorder when none is held, then calls startRecording if it reports state 1; any
     * other state returns true without a start call, and a failed start returns false, so read
     * yields 0.
     */
    private boolean ensureRecording() {
        if (this.recorder == null && !prepareRecorder()) {
            Logger.error(TAG, "audioRecord is null!");
            return false;
        } else if (this.recorder.getState() == 1) {
            try {
                this.recorder.startRecording();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return true;
        }
    }

    public int read(short[] buffer, int position, int count) {
        if (mode == 0) {
            if (ensureRecording()) {
                return this.recorder.read(buffer, position, count);
            }
            return 0;
        } else if (mode != 1) {
            return 0;
        } else {
            try {
                if(fileStream == null){
                    Logger.debug(TAG, "fis is null!");
                    return 0;
                }
                // Two bytes per sample, capped by the 4096-byte buffer: count 3000 asks for 6000
                // bytes but reads at most 4096, so at most 2048 samples.
                int bytesToRead = (count * 2);
                if (bytesToRead > this.buffer.length) {
                    bytesToRead = this.buffer.length;
                }
                int size = fileStream.read(this.buffer, 0, bytesToRead);
                if (size == -1) {
                    return 0;
                }
                int offset = position;
                // size / 2 drops an odd trailing byte; samples land from position onward, so the
                // caller's array needs room for them.
                for (int i = 0; i < size / 2; i++) {
                    buffer[offset] = ByteUtils.toShort(this.buffer[i * 2], this.buffer[(i * 2) + 1]);
                    offset++;
                }
                return offset - position;
            } catch (IOException e2) {
                e2.printStackTrace();
                return 0;
            }
        }
    }

    public AudioInput getRecorder() {
        return this.recorder;
    }

    /**
     * Unlike prepareRecorder, this replaces any recorder already held.
     */
    public void initRecorder() {
        this.recorder = AudioUtils.getRecorder();
    }

    public boolean prepareRecorder() {
        if (this.recorder == null) {
            this.recorder = AudioUtils.getRecorder();
        }
        if (this.recorder != null) {
            return true;
        }
        return false;
    }
}
