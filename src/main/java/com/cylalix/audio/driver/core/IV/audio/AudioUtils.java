/*
 * Keeps one process-wide audio output and input pair in static fields and manages their lifecycle.
 * prepare stops any previous pair, builds an AudioConfig from the sample rate, creates the player
 * and recorder, then starts recording and waits for the recording state. start and stop call the
 * players' init/start and release/stop methods under the class lock. createTrack and createRecord
 * are package-level factories that size buffers from the config, store the resulting platform
 * object in a static field and return null on failure.
 */
package com.cylalix.audio.driver.core.IV.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.IV.common.Config;
import com.cylalix.audio.driver.core.IV.common.Logger;

public class AudioUtils {
    private static AudioRecord audioRecord;
    private static String TAG = "AudioUtils";
    private static AudioOutput player;
    private static AudioInput recorder;
    private static AudioConfig config;
    private static int trackBufferSize;
    private static boolean running;
    private static AudioTrack track;
    /**
     * Shifting left by 10 multiplies by 1024, so a bufferCount of 4 gives a 4096-byte record
     * floor.
     */
    private static int recordBufferSize = Config.bufferCount << 10;// 1024
    public static Object trackLock = new Object();
    public static Object recordLock = new Object();
    public static long lastTimestamp;

    //利用传入的采样率配置AudioTrack，检测AudioRecord创建与开启状态
    public static synchronized int prepare(int sampleRates) {
        Logger.debug(TAG, "AudioUtils prepare " + sampleRates);
        // Releases the earlier player and recorder before their references are overwritten below.
        stop();
        config = new AudioConfig(sampleRates);
        try {
            //创建播放实例，创建AT
            player = new AudioPlayer(config);
            // Throwing here sends control to the catch block, so a failed player makes prepare
            // return -6 before any recorder is created.
            if (player.getState() == AudioPlayer.ERROR_CODE) throw new IllegalStateException("AudioTrack not created");
            //创建录音实例，创建AR
            recorder = new AudioRecorder(config);
            //开启录音
            recorder.startRecording();
            //循环判断录音实例状态，：recording
            long startRecordState = SystemClock.elapsedRealtime();
            // Spins without sleeping, polling the recorder state, and gives up with -5 once more
            // than 2000 ms have passed; success falls through to return 1.
            while (recorder.getState() != AudioRecord.RECORDSTATE_RECORDING) {
                if (SystemClock.elapsedRealtime() - startRecordState > 2000) {
                    Logger.debug(TAG, "wait for startRecordState too long!");
                    return -5;
                }
            }
            Logger.debug(TAG, "AudioUtils create Track AND Record Objects!");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + sampleRates);
            return -6;
        }
        return 1;
    }

    //依据音频配置创建AudioTrack，缓冲区大小为最小缓冲区大小乘以Config.channelCount；创建失败返回null
    static AudioTrack createTrack(AudioConfig audioConfig) {
        // The chained assignment writes the platform minimum into both the static field and the
        // config.
        trackBufferSize = audioConfig.minBufferSize =
                AudioTrack.getMinBufferSize(audioConfig.sampleRate,
                        audioConfig.channelConfig,
                        audioConfig.format);
        // On a size error the config's minimum is reset to 0 and no track is built.
        if (audioConfig.minBufferSize == AudioTrack.ERROR || audioConfig.minBufferSize == AudioTrack.ERROR_BAD_VALUE) {
            audioConfig.minBufferSize = 0;
            return null;
        }
        try {
            // The requested buffer is the minimum times Config.channelCount; a 3840-byte minimum
            // with a channelCount of 2 asks for 7680 bytes.
            track = new AudioTrack(
                    audioConfig.streamType,
                    audioConfig.sampleRate,
                    audioConfig.channelConfig,
                    audioConfig.format,
                    trackBufferSize * Config.channelCount,
                    audioConfig.mode);
        } catch (IllegalArgumentException e) {
            track = null;
        }
        //CHECK Initialized
        if (track == null || track.getState() != AudioTrack.STATE_INITIALIZED) {
            if (track != null) {
                track.release();
                track = null;
            }
        }
        return track;
    }

    public static void setRunning(boolean running) {
        AudioUtils.running = running;
    }

    public static boolean isRunning() {
        return AudioUtils.running;
    }

    public static int getTrackBufferSize() {
        return trackBufferSize;
    }

    //依据音频配置创建AudioRecord，缓冲区不小于Config.bufferCount KB；创建失败返回null
    static AudioRecord createRecord(AudioConfig config) {
        // Recomputed on every call so it follows the current Config.bufferCount.
        recordBufferSize = Config.bufferCount << 10;
        config.recordBufferSize =
                AudioRecord.getMinBufferSize(config.recordSampleRate,
                        config.recordChannelConfig,
                        config.recordFormat);

        // Raises a small platform minimum to the floor: a 1280-byte minimum with a 4096-byte floor
        // becomes 4096.
        if (config.recordBufferSize < recordBufferSize) {
            config.recordBufferSize = recordBufferSize;
        }
        if (config.recordBufferSize == AudioRecord.ERROR || config.recordBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return null;
        }
        try {
            audioRecord = new AudioRecord(config.audioSource, config.recordSampleRate,
                    config.recordChannelConfig, config.recordFormat, config.recordBufferSize);
            // An AudioRecord that fails to initialize yields null rather than the unusable object.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            audioRecord = null;
        }
        return audioRecord;
    }

    public synchronized static AudioOutput getPlayer() {
        return player;
    }

    public static AudioInput getRecorder() {
        return recorder;
    }

    /**
     * elapsedRealtime counts milliseconds since boot and does not jump when the wall clock is
     * changed.
     */
    public static void markTimestamp() {
        lastTimestamp = SystemClock.elapsedRealtime();
    }

    //初始化音轨和录音器，返回是否成功的结果
    public synchronized static boolean start() {
        // Any exception from init or start is caught, printed and reported as false.
        try {
            if (player != null) {
                player.init();
            }
            if (recorder != null) {
                recorder.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //释放音轨和录音器
    public synchronized static boolean stop() {
        // Null fields are skipped, so stop can run before the first prepare.
        try {
            if (player != null) {
                player.release();
            }
            if (recorder != null) {
                recorder.stop();
            }
            Logger.debug(TAG, "mAudioTrackAccess:" + player);
            Logger.debug(TAG, "mAudioRecordAccess:" + recorder);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //根据预设配置，重新创建AudioRecord对象，
    private static AudioInput createRecorder() {
        // Stops the current recorder before a new one is built from the stored config; returns
        // null when prepare has never set a config.
        if (recorder != null) {
            recorder.stop();
        }
        if (config != null)
            return new AudioRecorder(config);
        return null;
    }
}
