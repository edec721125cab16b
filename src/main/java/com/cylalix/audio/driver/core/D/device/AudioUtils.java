/*
 * Sets up and controls one shared pair of audio playback and recording handlers, with all state
 * held in static fields. prepare first stops both handlers, then releases any native track and
 * record. It builds an AudioConfig for the requested sample rate, creates a PlayerHandler and a
 * RecordHandler, and waits for recording to begin. createTrack and createRecord build the platform
 * AudioTrack and AudioRecord from a config. prepare, startAll, stopAll and getTrackHandler
 * synchronize on the class, so those calls run one at a time.
 */
package com.cylalix.audio.driver.core.D.device;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.D.util.Config;
import com.cylalix.audio.driver.core.D.util.Log2;

public class AudioUtils {
    private static String TAG = "AudioUtils";
    private static boolean enabled = false;
    private static int trackBufferSize;
    private static int recordBufferSize = Config.initBufferArgs * 1024;
    private static AudioConfig config;
    private static Recorder recorder;
    private static AudioTrack track;
    private static Player trackHandler;
    private static AudioRecord audioRecord;

    public static Object trackLock = new Object();
    public static Object recordLock = new Object();

    /**
     * Returns 1 once the recorder reports RECORDSTATE_RECORDING, -5 if that state isn't seen
     * within 2000 ms, and -6 if creating either handler throws.
     */
    public static synchronized int prepare(int sampleRates) {
        Log2.debug(TAG, "AudioUtils prepare "+sampleRates);
        // Handlers are stopped before their native objects are released below.
        stopAll();
        if (track != null) {
            track.release();
            track = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        config = new AudioConfig(sampleRates);
        try {
            trackHandler = new PlayerHandler(config);
            // A player reporting ERROR_CODE is turned into an exception, so the caller gets -6.
            if (trackHandler.getState() == PlayerHandler.ERROR_CODE) throw new IllegalStateException("AudioTrack not created");
            recorder = new RecordHandler(config);
            recorder.startRecording();

            long timestamp= SystemClock.elapsedRealtime();
            // Busy-polls with no sleep, so the calling thread is held for up to two seconds.
            do {
                if (true == (recorder.getState() == AudioRecord.RECORDSTATE_RECORDING)) {
                    Log2.debug(TAG, "AudioUtils create Track AND Record Objects!");
                    return 1;
                }
            }while (SystemClock.elapsedRealtime()-timestamp<=2000);

            Log2.debug(TAG, "wait for startRecordState too long!");
            return -5;

        }catch (Exception e){
            e.printStackTrace();
            Log2.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + sampleRates);
            return -6;
        }
    }

    static AudioTrack createTrack(AudioConfig config) {
        // The platform minimum size is kept both as the track buffer size and in config.flags, and
        // -1 or -2 are the platform's error results.
        trackBufferSize = config.flags = AudioTrack.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat);
        if (config.flags == -1 || config.flags == -2) {
            // On failure, flags is cleared to 0 so later readers don't see an error code there.
            config.flags = 0x0;
            return null;
        }
        try {
            // The requested buffer is the platform minimum times Config.initTrackBufferArgs; for
            // example, a minimum of 3528 and a factor of 2 asks for 7056 bytes.
            track = new AudioTrack(config.audioSource, config.sampleRate, config.channelConfig, config.audioFormat, trackBufferSize * Config.initTrackBufferArgs, config.trackMode);
        } catch (IllegalArgumentException e) {
            track = null;
        }
        // A track that was built but never reached STATE_INITIALIZED is released, so callers get
        // null instead of an unusable track.
        if ((track == null || track.getState() != AudioTrack.STATE_INITIALIZED) && track != null) {
            track.release();
            track = null;
        }
        return track;
    }


    public static void setEnabled(boolean aEnabled) {
        enabled = aEnabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static int getTrackBufferSize() {
        return trackBufferSize;
    }

    static AudioRecord createRecord(AudioConfig config) {
        recordBufferSize = Config.initBufferArgs * 1024;
        config.recordBufferSize = AudioRecord.getMinBufferSize(config.recordSampleRate, config.recordChannelConfig, config.recordFormat);
        // Raises the platform minimum to a floor of initBufferArgs KiB; for example, a factor of 4
        // turns a minimum of 3840 into 4096.
        if (config.recordBufferSize < recordBufferSize) {
            config.recordBufferSize = recordBufferSize;
        }
        if (config.recordBufferSize == -1) {
            return null;
        } else if (config.recordBufferSize == -2) {
            return null;
        } else {
            try {
                audioRecord = new AudioRecord(config.recordSource, config.recordSampleRate, config.recordChannelConfig, config.recordFormat, config.recordBufferSize);
                // An AudioRecord that didn't initialize gives null to the caller.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    return null;
                }
            } catch (IllegalArgumentException e) {
                audioRecord = null;
            }
            return audioRecord;
        }
    }

    synchronized public static Player getTrackHandler() {
        return trackHandler;
    }

    public static Recorder getRecordHandler() {
        return recorder;
    }

    /**
     * Stops the current recorder and returns a fresh RecordHandler for the last prepared config,
     * or null if prepare never ran; the result isn't stored in the recorder field.
     */
    private static Recorder recreateRecorder() {
        if(recorder!=null){
            recorder.stop();
        }
        return config != null ?  new RecordHandler(config) :null;
    }

    public static long lastTimestamp;

    public static void markTime() {
        lastTimestamp = SystemClock.elapsedRealtime();
    }

    /**
     * Null handlers are skipped, and any exception from either handler gives false.
     */
    synchronized public static boolean startAll(){
        try {
            if(trackHandler!=null)trackHandler.create();
            if(recorder!=null)recorder.start();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    synchronized public static boolean stopAll(){
        try {
            if(trackHandler!=null)trackHandler.release();
            if(recorder!=null)recorder.stop();

            Log2.debug(TAG, "mAudioTrackAccess:" + trackHandler);
            Log2.debug(TAG, "mAudioRecordAccess:" + recorder);
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
}
