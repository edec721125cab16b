/*
 * Creates, holds and frees one static playback object and one static recording object, all built
 * from an AudioConfig made from a sample rate. prepare releases any earlier pair, builds a new
 * config and player, then creates a recorder, starts it and waits for it to report that it is
 * recording. initAll and releaseAll act on whichever player and recorder prepare last stored.
 * createTrack and createRecord are package-visible factories that write buffer sizes into the
 * config they are given and return an initialized Android object or null. The getters return null
 * until prepare has assigned the objects.
 */
package com.cylalix.audio.driver.core.dovila.device2;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.V.util.AudioConstants;
import com.cylalix.audio.driver.core.V.util.Logger;


/**
 * AudioTrack和AudioRecord的工具类
 */
public class AudioUtils {
    private static String TAG = "AudioUtils";
    /**
     * AudioTrack缓存区的最小尺寸
     */
    private static int trackMinBufferSize = 0;
    /**
     * AudioRecord缓存区的最小尺寸
     */
    private static int recordBufferSize = AudioConstants.retryCount << 10;
    /**
     * AudioTrack类
     */
    private static AudioTrack audioTrack;
    /**
     * AudioRecord类
     */
    private static AudioRecord audioRecord;

    /**
     * AudioTrack互斥锁
     */
    public static Object trackLock = new Object();
    /**
     * AudioRecord互斥锁
     */
    public static Object recordLock = new Object();

    private static Player player;
    private static Recorder recorder;
    private static AudioConfig config;

    /**
     * Milliseconds from SystemClock.elapsedRealtime(), which keeps counting through deep sleep; it
     * is written only by setBaseTime.
     */
    public static long baseTime;

    /**
     * Only stored and read by setEnabled and isEnabled; nothing else in this class checks it.
     */
    private static boolean enabled;

    /**
     * 创建AudioTrack和AudioRecord
     *
     * @param samplerates 采样率
     * @return 1-如果创建Track和Record成功，其他为失败
     */
    public static synchronized int prepare(int samplerates) {
        Logger.logDebug(TAG, "AudioUtils prepare " + samplerates);
        // Releases the previous pair before the fields are overwritten; a false result from
        // releaseAll is ignored here.
        releaseAll();
        config = new AudioConfig(samplerates);

        try {
            player = new AudioTrackPlayer(config);
            // Throwing sends an unusable track to the catch block, so it gives -6 like a
            // constructor failure.
            if (player.getState() == AudioTrackPlayer.INVALID_STATE) throw new IllegalStateException("AudioTrack not created");
            recorder = new AudioRecordRecorder(config);
            recorder.startRecording();
            // Polls the recording state in a tight loop with no sleep, returning -5 once 2000 ms
            // pass without RECORDSTATE_RECORDING.
            long startRecordTime = SystemClock.elapsedRealtime();
            while (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                if (SystemClock.elapsedRealtime() - startRecordTime > 2000) {
                    Logger.logDebug(TAG, "wait for startRecordState too long!");
                    return -5;
                }
            }
            Logger.logDebug(TAG, "AudioUtils create Track AND Record Objects!");
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "create AudioTrack or AudioRecord err! samplerates:" + samplerates);
            // -6 covers any exception from building the player or recorder or from startRecording.
            return -6;
        }
    }

    /**
     * 创建AudioTrack
     */
    static AudioTrack createTrack(AudioConfig config) {

        // Android returns a negative code here (ERROR is -1, ERROR_BAD_VALUE is -2) when the
        // parameters cannot be used.
        trackMinBufferSize = AudioTrack.getMinBufferSize(config.getSampleRate()
            , config.channelConfig, config.audioFormat);

        // Stored in the config before any check, so the caller can read it even when null is
        // returned.
        config.minBufferSize = trackMinBufferSize;
        //if getting the minimum buffer size failed, set it to zero.
        if (config.minBufferSize == -1 && config.minBufferSize == -2) {
            config.minBufferSize = 0;
            return null;
        }

        // The requested buffer is AudioConstants.channelMode times the minimum; a minimum of 3840
        // bytes and a multiplier of 2 would request 7680 bytes.
        try {
            //get the AudioTrack Object.
            audioTrack = new AudioTrack(config.streamType, config
                .getSampleRate(), config.channelConfig, config.audioFormat,
                AudioConstants.channelMode * trackMinBufferSize, config.mode);
        } catch (IllegalArgumentException e) {
            // A rejected parameter gives a null track instead of an exception.
            audioTrack = null;
        }

        // Only an initialized track is returned; otherwise its native resources are freed and null
        // is returned.
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            return audioTrack;
        } else if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        return audioTrack;
    }

    /**
     * 设置AudioTrack缓存圈开关
     */
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * 得到AudioTrack缓存圈开关
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * 得到AudioTrack内部缓存的最小尺寸
     */
    public static int getBufferSize() {
        return trackMinBufferSize;
    }

    /**
     * 创建AudioRecord
     */
    static AudioRecord createRecord(AudioConfig config) {
        //The record buffer is at least the configured size in kilobytes.
        recordBufferSize = AudioConstants.retryCount << 10;

        // The minimum comes from the record rate, channel and format, which are separate from the
        // playback settings.
        config.recordBufferSize = AudioRecord.getMinBufferSize(config
            .getRecordSampleRate(), config.recordChannelConfig, config.recordAudioFormat);

        // Raises the size to a floor of retryCount << 10, that is retryCount × 1024 bytes;
        // retryCount 4 gives a floor of 4096.
        if (config.recordBufferSize < recordBufferSize)
            config.recordBufferSize = recordBufferSize;

        //Obtaining objects
        if (config.recordBufferSize != AudioRecord.ERROR) {
            if (config.recordBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                try {
                    audioRecord = new AudioRecord(config.audioSource, config
                        .getRecordSampleRate(), config.recordChannelConfig,
                        config.recordAudioFormat, config.recordBufferSize);
                } catch (IllegalArgumentException e) {
                    audioRecord = null;
                }

                // Returns null unless the new AudioRecord reports STATE_INITIALIZED.
                if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    return audioRecord;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }

    }


    /**
     * 得到AudioTrack
     *
     * @return mAudioTrackAccess
     */
    public static synchronized Player getPlayer() {
        // Synchronized like prepare, so a caller does not read the field while prepare is
        // replacing it.
        return player;
    }

    /**
     * 得到AudioRecord
     *
     * @return mAudioRecordAccess
     */
    public static Recorder getRecorder() {
        return recorder;
    }


    /**
     * 记录当前时间
     */
    public static void setBaseTime() {
        baseTime = SystemClock.elapsedRealtime();
    }

    /**
     * 初始化音频设置
     */
    public static synchronized boolean initAll() {
        // The first exception stops the rest, so a throw from player.create leaves the recorder
        // unstarted and returns false.
        try {
            if (player != null)
                player.create();
            if (recorder != null)
                recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 释放AudioTrack和AudioRecord
     */
    public static synchronized boolean releaseAll() {
        // The fields are not cleared, so getPlayer and getRecorder still return the released
        // objects.
        try {
            if (player != null) {
                player.release();
            }
            if (recorder != null) {
                recorder.release();
            }
            Logger.logDebug(TAG, "mAudioTrackAccess:" + player);
            Logger.logDebug(TAG, "mAudioRecordAccess:" + recorder);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * record 断开后重新获取
     */
    private static Recorder recreateRecorder() {
        // Returns a new recorder built from the last config without storing it in the field; it
        // returns null if prepare never ran.
        if (recorder != null)
            recorder.release();
        if (config != null) {
            return new AudioRecordRecorder(config);
        } else {
            return null;
        }
    }
}
