/*
 * Holds the playback and recording settings that AudioUtils reads when it builds an AudioTrack and
 * an AudioRecord. The fields are package-private so those factories can read them directly and
 * write back the buffer sizes they compute. The constructor sets the track rate and the record
 * rate to the same value.
 */
package com.cylalix.audio.driver.core.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioParams {


    /*
     * config of track
     */


    int audioSource = AudioManager.STREAM_MUSIC;
    int sampleRate = 44100;
    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    int trackMode = AudioTrack.MODE_STREAM;
    /**
     * Written by AudioUtils.createTrack with the platform minimum buffer size, or with 0 when that
     * query fails.
     */
    int trackBufferSize = 0;

    /*
     * config of recorder
     */
    int recordSampleRate = 44100;
    int recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int recordFormat = AudioFormat.ENCODING_PCM_16BIT;
    int recordSource = MediaRecorder.AudioSource.MIC;


    /**
     * Written by createRecord with the larger of the platform minimum and retryCount << 10 bytes.
     */
    int recordBufferSize = 0;

    public AudioParams(int s) {
        sampleRate = s;
        recordSampleRate = s;
    }

    public int getRecordSampleRate() {
        return recordSampleRate;
    }

    public void setRecordParams(int recordSampleRate, int channelInMono, int format, int recordSource, int bufferSize) {
        this.recordSampleRate = recordSampleRate;
        this.recordChannelConfig = channelInMono;
        this.recordFormat = format;
        this.recordSource = recordSource;
        this.recordBufferSize = bufferSize;
    }

    /**
     * Overwrites the track settings. trackBufferSize is replaced again by createTrack when the
     * track is built.
     */
    public void setTrackParams(int audioSource, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int trackMode, int trackBufferSize) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.trackMode = trackMode;
        this.trackBufferSize = trackBufferSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
