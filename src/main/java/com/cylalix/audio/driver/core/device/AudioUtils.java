/*
 * Keeps one process-wide playback sink and recording source in static fields, both built from the
 * same AudioParams by prepare. prepare releases any existing pair, builds the sink and then the
 * source, starts recording, and polls until the recorder reports it is recording or two seconds
 * pass; it returns 1, -5 or -6. createTrack and createRecord size the buffers, build the platform
 * AudioTrack and AudioRecord, and keep the last objects they built in static fields. startAll and
 * stopAll call create or release on whichever of the pair is non-null.
 */
package com.cylalix.audio.driver.core.device;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.I.util.AudioConfig;
import com.cylalix.audio.driver.core.I.util.Logger;

public class AudioUtils {

    private static String TAG = "AudioUtils";

    private static AudioSink sink;
    private static AudioInput source;
    private static AudioParams trackConfig;

    private static AudioTrack audioTrack;
    private static AudioRecord audioRecord;


    public static synchronized AudioSink getSink() {
        return sink;
    }

    public static AudioInput getSource() {
        return source;
    }

    public static Object sinkLock = new Object();
    public static Object sourceLock = new Object();


    public static long lastTimestamp;

    public static void updateTimestamp() {
        lastTimestamp = SystemClock.elapsedRealtime();
    }

    private static int minBufferSize;
    private static boolean flag = false;
    /**
     * Left shift by 10 multiplies by 1024, so a retryCount of 4 gives a 4096-byte floor for the
     * record buffer.
     */
    private static int bufferSize = AudioConfig.retryCount << 10;

    public static synchronized int prepare(int sampleRate) {

        Logger.logDebug(TAG, "AudioUtils prepare " + sampleRate);
        stopAll();
        trackConfig = new AudioParams(sampleRate);

        int rs = 1;
        try {
            sink = new AudioTrackWrapper(trackConfig);
            // The sink is checked before the source is built, so a failed track throws into the
            // catch below and no recorder is created.
            if (sink.getState() == AudioTrackWrapper.STATE_ERROR) throw new IllegalStateException("AudioTrack not created");
            source = new AudioRecordWrapper(trackConfig);
            source.startRecording();
            final long t = SystemClock.elapsedRealtime();
            // Checks the recording state over and over with no pause, until it reads
            // RECORDSTATE_RECORDING or more than 2000 ms of elapsedRealtime have passed.
            while (true) {
                if (source.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    rs = 1;
                    Logger.logDebug(TAG, "AudioUtils create Track AND Record Objects!");
                    break;
                }
                if (SystemClock.elapsedRealtime() - t > 2000) {
                    rs = -5;
                    Logger.logDebug(TAG, "wait for startRecordState too long!");
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception while building or starting gives -6, and sink or source may still hold
            // the object assigned before the failure.
            rs = -6;
            e.printStackTrace();
            Logger.logError(TAG, "create AudioTrack or AudioRecord err! samplerates:" + sampleRate);
        }
        return rs;
    }


    static AudioTrack createTrack(AudioParams audioConfig) {
        // This local shadows the static bufferSize field that createRecord uses.
        int bufferSize = AudioTrack.getMinBufferSize(audioConfig.sampleRate, audioConfig.channelConfig, audioConfig.audioFormat);

        // Stored before the error check, so after a failed size query getMinBufferSize returns the
        // platform error code.
        minBufferSize = bufferSize;
        audioConfig.trackBufferSize = bufferSize;

        if (bufferSize == AudioTrack.ERROR || bufferSize == AudioTrack.ERROR_BAD_VALUE) {
            audioConfig.trackBufferSize = 0;
            return null;
        }
        try {
            // The requested buffer is the platform minimum multiplied by AudioConfig.threadCount.
            audioTrack = new AudioTrack(audioConfig.audioSource, audioConfig.sampleRate, audioConfig.channelConfig,
                    audioConfig.audioFormat, minBufferSize * AudioConfig.threadCount, audioConfig.trackMode);
        } catch (IllegalArgumentException e) {
            audioTrack = null;
        }

        // A track that failed to initialize is released and null is returned in its place.
        if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
        return audioTrack;
    }


    public static void setFlag(boolean flags) {
        flag = flags;
    }

    public static boolean getFlag() {
        return flag;
    }

    public static int getMinBufferSize() {
        return minBufferSize;
    }


    static AudioRecord createRecord(AudioParams audioConfig) {
        // Resets the static floor on each call, before it is compared with the platform minimum.
        bufferSize = AudioConfig.retryCount << 10;
        int bufferSize = AudioRecord.getMinBufferSize(audioConfig.recordSampleRate, audioConfig.recordChannelConfig, audioConfig.recordFormat);

        // The floor is applied before the error check, so when the floor is positive a negative
        // error code is replaced by it.
        if (bufferSize < AudioUtils.bufferSize) {
            bufferSize = AudioUtils.bufferSize;
        }

        audioConfig.recordBufferSize = bufferSize;


        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return null;
        }
        try {
            audioRecord = new AudioRecord(audioConfig.recordSource, audioConfig.recordSampleRate, audioConfig.recordChannelConfig,
                    audioConfig.recordFormat, audioConfig.recordBufferSize);
            // On this path the audioRecord field still refers to the uninitialized recorder.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            audioRecord = null;
        }
        return audioRecord;
    }


    /**
     * create is called on the sink before the source, so an exception from the sink skips the
     * source and returns false.
     */
    public static synchronized boolean startAll() {
        boolean isOK = true;

        try {
            if (sink != null) {
                sink.create();
            }
            if (source != null) {
                source.create();
            }
        } catch (Exception e) {
            isOK = false;
            e.printStackTrace();
        }
        return isOK;
    }

    /**
     * The fields are not cleared after release, so getSink and getSource still return the released
     * objects.
     */
    public static synchronized boolean stopAll() {
        boolean isOK = true;

        try {
            if (sink != null) {
                sink.release();
            }

            if (source != null) {
                source.release();
            }

            Logger.logDebug(TAG, "mAudioTrackAccess:" + sink);
            Logger.logDebug(TAG, "mAudioRecordAccess:" + source);

        } catch (Exception e) {
            isOK = false;
            e.printStackTrace();
        }


        return isOK;
    }


    /**
     * Releases the current source and builds a new one from the last prepared config. It returns
     * null if prepare has never run, and it does not assign the source field.
     */
    private static AudioInput recreateRecord() {
        if (source != null) {
            source.release();
        }
        if (trackConfig != null) {
            return new AudioRecordWrapper(trackConfig);
        } else {
            return null;
        }
    }
}
