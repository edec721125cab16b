/*
 * Mutable holder of the AudioTrack and AudioRecord parameters for one sample rate, with playback
 * and recording settings kept apart. AudioUtils reads its package-private fields directly when
 * creating the track and the record. It also writes the computed buffer sizes back into
 * minBufferSize and recordBufferSize.
 */
package com.cylalix.audio.driver.core.IV.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioConfig {
    //################### for output ###################
    int streamType = AudioManager.STREAM_MUSIC;
    int sampleRate = 44100;
    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int format = AudioFormat.ENCODING_PCM_16BIT;
    int mode = AudioTrack.MODE_STREAM;
    /**
     * Filled in by AudioUtils.createTrack from AudioTrack.getMinBufferSize, and reset to 0 when
     * that call reports an error.
     */
    int minBufferSize = 0;

    //################### for input ###################
    int recordSampleRate = 44100;
    int recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int recordFormat = AudioFormat.ENCODING_PCM_16BIT;
    int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Filled in by AudioUtils.createRecord, raised to at least Config.bufferCount KB.
     */
    int recordBufferSize = 0;

    /**
     * Sets playback and recording to the same rate; the other fields keep their mono 16-bit PCM
     * defaults.
     */
    public AudioConfig (int sampleRate) {
        this.sampleRate = sampleRate;
        this.recordSampleRate = sampleRate;
    }

    public int getRecordSampleRate() {
        return this.recordSampleRate;
    }

    public void setRecordConfig(int recordSampleRate, int recordChannelConfig,
                              int recordFormat, int audioSource, int recordBufferSize) {

        this.recordSampleRate = recordSampleRate;
        this.recordChannelConfig = recordChannelConfig;
        this.recordFormat = recordFormat;
        this.audioSource = audioSource;
        this.recordBufferSize = recordBufferSize;
    }

    public void setTrackConfig(int streamType,
                            int sampleRate,
                            int channelConfig,
                            int format,
                            int buffSizeInByte,
                            int mode,
                            int minBufferSize){
        this.streamType = streamType;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.format = format;
        this.mode = mode;
        this.minBufferSize = minBufferSize;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }
}
