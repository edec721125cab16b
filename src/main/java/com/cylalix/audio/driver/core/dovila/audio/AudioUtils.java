/*
 * Keeps one shared audio player and one recorder in static fields and manages their lifecycle.
 * prepare closes any previous pair, builds an AudioConfig for the requested rate, creates a
 * TrackPlayer and an AudioRecorder, starts recording and waits for it to report the recording
 * state. createTrack and createRecord build the platform AudioTrack and AudioRecord from a config
 * and write the computed buffer sizes back into that config. openAll and closeAll then reopen or
 * close the same player and recorder without replacing them.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.II.util.Config;
import com.cylalix.audio.driver.core.II.util.Logger;

public class AudioUtils {

    private static String TAG = "AudioUtils";

    /**
     * BUFFER_COUNT kilobytes as a byte count, because the shift by 10 multiplies by 1024; a
     * BUFFER_COUNT of 4 gives 4096.
     */
    private static int bufferSize = Config.BUFFER_COUNT << 10;

    private static AudioTrack track;
    private static AudioRecord audioRecord;

    private static AudioInput recorder;
    private static AudioPlayer player;

    private static AudioConfig config;

    private static int minBufferSize;

    /**
     * Milliseconds since boot, including deep sleep, as recorded by markTime.
     */
    public static long timestamp;

    private static boolean enabled;

    public static Object trackLock = new Object();
    public static Object recordLock = new Object();

    /**
     * 初始化AudioTrack和AudioRecord
     *
     * @param sampleRates 采样率
     */
    public static synchronized int prepare(int sampleRates) {
        Logger.debug(TAG, "AudioUtils prepare " + sampleRates);
        // Releases the previous player and recorder before the fields are overwritten, so the old
        // devices are not left open.
        closeAll();

        config = new AudioConfig(sampleRates);
        // 1 means success, -5 means recording never started within two seconds, and -6 means
        // creation threw.
        int status = 1;

        try {
            player = new TrackPlayer(config);
            // Throwing here sends a missing track through the catch block, so the caller gets -6.
            if (player.getState() == TrackPlayer.NO_TRACK) throw new IllegalStateException("AudioTrack not created");
            recorder = new AudioRecorder(config);

            recorder.startRecording();

            long start = SystemClock.elapsedRealtime();
            // Spins without sleeping until the recorder reports RECORDSTATE_RECORDING, and gives
            // up with -5 after 2000 ms.
            while (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                if (SystemClock.elapsedRealtime() - start > 2000) {
                    Logger.debug(TAG, "wait for startRecordState too long!");
                    return -5;
                }
            }

            Logger.debug(TAG, "AudioUtils create Track AND Record Objects!");
        } catch (Exception e) {
            e.printStackTrace();
            status = -6;
            Logger.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + sampleRates);
        }

        return status;
    }

    public static synchronized AudioPlayer getPlayer(){
        return player;
    }

    public static AudioInput getRecorder(){
        return recorder;
    }

    /**
     * Returns null when the device rejects the parameters or the track fails to initialise. The
     * track buffer is CHANNEL_COUNT times the minimum, so a minimum of 3840 with two channels
     * gives 7680 bytes.
     */
    static AudioTrack createTrack(AudioConfig config) {
        /** 检测采样率是否可以在该设备上使用 */
        minBufferSize = AudioTrack.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat);
        config.minBufferSize = minBufferSize;
        if (minBufferSize == AudioTrack.ERROR || minBufferSize == AudioTrack.ERROR_BAD_VALUE) {
            // Only the config is zeroed here, so getMinBufferSize still reports the negative error
            // code.
            config.minBufferSize = 0;
            return null;
        }

        try {
            track = new AudioTrack(config.streamType, config.sampleRate, config.channelConfig, config.audioFormat,
                    Config.CHANNEL_COUNT * minBufferSize, config.mode);
        } catch (IllegalArgumentException e) {
            track = null;
        }

        /** 判断AudioTrack未初始化成功，则释放AudioTrack */
        if (track != null && track.getState() != AudioTrack.STATE_INITIALIZED) {
            // Releases a track that was created but failed to initialise, so it does not hold the
            // native resource.
            track.release();
            track = null;
        }

        return track;
    }

    public static void setEnabled(boolean enabled) {
        AudioUtils.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static int getMinBufferSize(){
        return minBufferSize;
    }

    static AudioRecord createRecord(AudioConfig config) {
        // Recomputed on every call so that the current BUFFER_COUNT is used.
        bufferSize = Config.BUFFER_COUNT << 10;

        /** 判断手机采样率是否可用 */
        config.recordBufferSize = AudioRecord.getMinBufferSize(config.recordSampleRate,
                config.recordChannelConfig, config.recordAudioFormat);

        /** 使用更大的缓冲区 */
        if (config.recordBufferSize < bufferSize) {
            // Raises the platform minimum to the fixed floor; a minimum of 1280 with a 4096 floor
            // becomes 4096.
            config.recordBufferSize = bufferSize;
        }
        /**
         * 判断硬件是否支持此录音参数
         */
        if (config.recordBufferSize == AudioTrack.ERROR) {
            return null;
        } else if (config.recordBufferSize == AudioTrack.ERROR_BAD_VALUE) {
            return null;
        }

        /** 初始化AudioRecord */
        try {
            audioRecord = new AudioRecord(
                    config.audioSource,
                    config.recordSampleRate,
                    config.recordChannelConfig,
                    config.recordAudioFormat,
                    config.recordBufferSize);

            /** 判断AudioRecord未初始化成功 */

            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return null;
            }

        } catch (IllegalArgumentException e) {
            audioRecord = null;
        }

        return audioRecord;
    }

    /**
     * Closes the current recorder and builds a new one from the last prepared config, but does not
     * store it in the recorder field. Returns null if prepare has never set a config.
     */
    private static AudioInput resetRecorder(){
        if(recorder != null){
            recorder.close();
        }

        if(config != null){
            return new AudioRecorder(config);
        }

        return null;
    }

    public static void markTime() {
        timestamp = SystemClock.elapsedRealtime();
    }

    /**
     * Opens the player before the recorder. If the recorder throws, the method returns false and
     * the player stays open.
     */
    public static synchronized boolean openAll(){
        try {
            if(player != null){
                player.open();
            }

            if(recorder != null){
                recorder.open();
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Leaves both fields set, so a later openAll can reuse the same objects.
     */
    public static synchronized boolean closeAll() {
        try {
            if(player != null){
                player.close();
            }

            if(recorder != null){
                recorder.close();
            }

            Logger.debug(TAG,"mAudioTrackAccess:" + player);
            Logger.debug(TAG,"mAudioRecordAccess:" + recorder);

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }



}
