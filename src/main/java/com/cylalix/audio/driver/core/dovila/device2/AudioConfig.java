package com.cylalix.audio.driver.core.dovila.device2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

/**
 * AudioRecord和AudioTrack配置
 */
public class AudioConfig {
    //The stream type to be set.
    int streamType = AudioManager.STREAM_MUSIC; //Set the stream type to a stream type such as STREAM_MUSIC.

    //Sample rate in Hz
    int sampleRate = 44100;

    //AudioTrack channel configuration
    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    //AudioTrack audio data format.
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // The format of the audio data to be played back

    //Mode The mode in which the track must be played (MODE_STATIC or MODE_STREAM)
    int mode = AudioTrack.MODE_STREAM; //Set STREAM mode or STATIC mode

    //The total size (in bytes) of the buffer where audio data is written to during playback
    int minBufferSize = 0;

    /**
     * recorder Set the sampling rate in Hz
     */
    int recordSampleRate = 44100;
    //recorder Set channel configuration
    int recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    //recorder Set the audio data format.
    int recordAudioFormat = AudioFormat.ENCODING_PCM_16BIT;

    //Source of audio data
    int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Overwritten by AudioUtils.createRecord with the size it actually uses.
     */
    int recordBufferSize = 0;

    /**
     * Track and record share the same rate unless the setters later change one of them.
     */
    public AudioConfig(int sampleRate) {
        this.sampleRate = sampleRate;
        this.recordSampleRate = sampleRate;
    }

    public int getRecordSampleRate() {
        return recordSampleRate;
    }

    public int getSampleRate() {

        return sampleRate;
    }

    /**
     * recordBufferSize set here is replaced when createRecord builds the AudioRecord.
     */
    public void setRecordConfig(int recordSampleRate, int recordChannelConfig, int recordAudioFormat,int audioSource,int recordBufferSize) {
        this.recordSampleRate = recordSampleRate;
        this.recordChannelConfig = recordChannelConfig;
        this.recordAudioFormat = recordAudioFormat;
        this.audioSource = audioSource;
        this.recordBufferSize = recordBufferSize;
    }
    /**
     * Updates only the track-side fields; the record settings are left as they are.
     */
    public void setTrackConfig(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize,
                               int mode, int minBufferSize) {
        this.streamType = streamType;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.mode = mode;
        this.minBufferSize = minBufferSize;
    }
}
