/*
 * Holds one playback path and one capture path for a chosen sample rate in static state. prepare
 * tears down any earlier pair, builds an AudioConfig, wraps it in a TrackPlayer and an
 * AudioRecorder, and starts recording. startAudio then prepares both objects, and releaseAudio
 * releases the player and stops the recorder. createAudioTrack and createAudioRecord size their
 * buffers from the platform minimums and keep what they create in static fields. The ready flag,
 * the timestamp and the two lock objects are shared with callers, who set or synchronize on them.
 */
package com.cylalix.audio.driver.core.VI.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.VI.util.Constants;
import com.cylalix.audio.driver.core.VI.util.Logger;

public class AudioUtils {
    private static String TAG = "AudioUtils";
    public static long timestamp;
    /**
     * The shift by 10 multiplies bufferCount by 1024, so a bufferCount of 4 would give a 4096-byte
     * floor for the capture buffer.
     */
    private static int recordBufferSize = Constants.bufferCount << 10;

    private static int trackBufferSize;
    private static AudioTrack audioTrack;
    private static AudioRecord audioRecord;
    private static Player trackPlayer;
    private static Recorder recorder;
    private static boolean ready;
    public static Object trackLock = new Object();

    public static Object recordLock = new Object();

    private static AudioConfig config;


    /**
     * Returns 1 on success, -5 if recording does not reach state 3 within 2000 ms, and -6 if
     * creating or starting either object throws. It is synchronized on the class, like startAudio
     * and releaseAudio, so these calls never overlap.
     */
    public static synchronized int  prepare( int samplerate) {
        Logger.debug(TAG, "AudioUtils prepare " + samplerate);
        releaseAudio();
        config = new AudioConfig(  samplerate);
        int retval = 0;
        try {
            trackPlayer = new TrackPlayer(config);
            // If the player reports ERROR_VALUE, this throws into the catch below, so prepare
            // returns -6 and never creates a recorder.
            if (trackPlayer.getState() == TrackPlayer.ERROR_VALUE) throw new IllegalStateException("AudioTrack not created");
            recorder = new AudioRecorder(config);
            recorder.startRecording();
            long start = SystemClock.elapsedRealtime();
            // Polls getState in a tight loop with no sleep. On the -5 timeout path the recorder is
            // left started.
            while (true) {
                int state = recorder.getState();
                if (state == 3) {
                    break;
                }
                if (SystemClock.elapsedRealtime() - start > 2000L) {
                    Logger.debug(TAG, "wait for startRecordState too long!");
                    return -5;
                }
            }
            Logger.debug(TAG, "AudioUtils create Track AND Record Objects!");
            retval = 1;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + samplerate);
            retval = -6;
        }
        return retval;
    }

    static AudioTrack createAudioTrack(AudioConfig config) {
        // getMinBufferSize returns -1 (ERROR) or -2 (ERROR_BAD_VALUE) when the platform rejects
        // the format. The next check turns either value into a null result with minBufferSize set
        // to 0.
        trackBufferSize = AudioTrack.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat);

        config.minBufferSize = trackBufferSize;

        if ((config.minBufferSize == -1) || (config.minBufferSize == -2)) {
            config.minBufferSize = 0;
            return null;
        }

        try {
            // Requests channelCount times the platform minimum. If the constructor rejects the
            // arguments, the track becomes null.
            audioTrack = new AudioTrack(config.streamType, config.sampleRate, config.channelConfig, config.audioFormat, Constants.channelCount * trackBufferSize, config.mode);
        } catch (IllegalArgumentException localIllegalArgumentException) {
            audioTrack = null;
        }
        // State 1 is AudioTrack.STATE_INITIALIZED. A track that fails to initialize is released
        // and the static field is cleared, so the method returns null.
        if ((audioTrack == null) || (audioTrack.getState() != 1)) {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
        return audioTrack;
    }

    public static void setReady(boolean ready) {
        AudioUtils.ready = ready;
    }

    public static boolean isReady() {
        return ready;
    }

    public static int getBufferSize() {
        return trackBufferSize;
    }

    static AudioRecord createAudioRecord(AudioConfig config) {
        recordBufferSize = Constants.bufferCount << 10;
        config.recordBufferSize = AudioRecord.getMinBufferSize(config.recordSampleRate, config.recordChannelConfig, config.recordAudioFormat);

        // Raises the platform minimum to the bufferCount-based floor. For example, a minimum of
        // 3840 with a 4096 floor becomes 4096.
        if (config.recordBufferSize < recordBufferSize) {
            config.recordBufferSize = recordBufferSize;
        }

        if ((config.recordBufferSize == -1) || (config.recordBufferSize == -2)) {

            return null;
        }

        try {
            audioRecord = new AudioRecord(config.audioSource, config.recordSampleRate, config.recordChannelConfig, config.recordAudioFormat, config.recordBufferSize);

            // State 1 is AudioRecord.STATE_INITIALIZED.
            if (audioRecord.getState() != 1) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            audioRecord = null;
        }

        return audioRecord;
    }

    public static synchronized Player getTrackPlayer() {
        return trackPlayer;
    }

    public static Recorder getRecorder() {
        return recorder;
    }

    public static void updateTimestamp() {
        timestamp = SystemClock.elapsedRealtime();
    }

    /**
     * Prepares the player before the recorder. If the player throws, the recorder is not prepared
     * and the result is false.
     */
    public synchronized static boolean startAudio() {
        boolean result = false;
        try {
            if (trackPlayer != null) {
                trackPlayer.prepare();
            }
            if (recorder != null) {
                recorder.prepare();
            }

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The fields are not cleared, so getTrackPlayer and getRecorder still return the released
     * objects until prepare replaces them.
     */
    public synchronized static boolean releaseAudio() {
        boolean result = false;
        try {
            if (trackPlayer != null) {
                trackPlayer.release();
            }
            if (recorder != null) {
                recorder.stop();
            }
            Logger.debug(TAG, "mAudioTrackAccess:" + trackPlayer);
            Logger.debug(TAG, "mAudioRecordAccess:" + recorder);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stops the current recorder and builds a new one from the last config. Returns null if
     * prepare has never set a config.
     */
    private static Recorder recreateRecorder() {
        if (recorder != null) recorder.stop();
        if (config != null) {
            return new AudioRecorder(config);
        }
        return null;
    }


}
