/*
 * Mutable set of playback and capture settings shared by TrackPlayer, AudioRecorder and
 * AudioUtils. They read its package-private fields directly and write back the buffer sizes they
 * compute.
 */
package com.cylalix.audio.driver.core.VI.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioConfig {

    int streamType = AudioManager.STREAM_MUSIC;
    int sampleRate = 44100;
    int channelConfig = 2;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    int mode = AudioTrack.MODE_STREAM;
    /**
     * Overwritten by createAudioTrack with the platform minimum, or with 0 when that query fails.
     */
    int minBufferSize = 0;

    int recordSampleRate = 44100;
    int recordChannelConfig = 2;
    int recordAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    int audioSource = 1;
    /**
     * Overwritten by createAudioRecord with the larger of the platform minimum and the
     * Constants.bufferCount floor.
     */
    int recordBufferSize = 0;

    /**
     * Playback and capture start at the same rate; setRecordParams or setTrackParams can later set
     * them apart.
     */
    public AudioConfig(int sampleRate) {
        this.sampleRate = sampleRate;
        this.recordSampleRate = sampleRate;
    }

    public int getRecordSampleRate() {
        return recordSampleRate;
    }

    public void setRecordParams(int sampleRate, int channelConfig, int audioFormat, int audioSource, int bufferSize) {
        recordSampleRate = sampleRate;
        recordChannelConfig = channelConfig;
        recordAudioFormat = audioFormat;
        this.audioSource = audioSource;
        recordBufferSize = bufferSize;
    }

    public void setTrackParams(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int mode, int trackMinSize) {
        this.streamType = streamType;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.mode = mode;
        minBufferSize = trackMinSize;
    }

    public int getSampleRate()
    {
        return sampleRate;
    }
}
