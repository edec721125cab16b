/*
 * Holds the parameters for one playback track and one recording pipe, both starting at the sample
 * rate given to the constructor. AudioUtils.createTrack and createRecord read the package-private
 * fields directly and write the computed buffer sizes back into this object.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioConfig {
    
    /* 以下是音频播放参数 */
    int streamType = AudioManager.STREAM_MUSIC;
    /**
     * Shares its initial value with recordSampleRate; setTrackConfig and setRecordConfig can set
     * the two rates apart.
     */
    int sampleRate = 44100;
    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    int mode = AudioTrack.MODE_STREAM;
    /**
     * Written back by createTrack with the platform minimum, or with 0 when the platform reports
     * an error.
     */
    int minBufferSize = 0;
    
    /* 以下是录音管道参数 */
    int recordSampleRate = 44100;
    int recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    int recordAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Replaced by createRecord with the platform minimum raised to the Config buffer size, so a
     * value passed to setRecordConfig lasts only until a recorder is created.
     */
    int recordBufferSize = 0;

    public AudioConfig(int sampleRate){
        this.sampleRate = sampleRate;
        this.recordSampleRate = sampleRate;
    }

    public int getRecordSampleRate(){
        return recordSampleRate;
    }

    public void setRecordConfig(int recordSampleRate,int recordChannelConfig, int recordAudioFormat, int audioSource,int recordBufferSize){
        this.recordSampleRate = recordSampleRate;
        this.recordChannelConfig = recordChannelConfig;
        this.recordAudioFormat = recordAudioFormat;
        this.audioSource = audioSource;
        this.recordBufferSize = recordBufferSize;

    }

    public void setTrackConfig(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int channelCount, int mode, int minBufferSize) {
        this.streamType = streamType;
        this.sampleRate = sampleRateInHz;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.mode = mode;
        this.minBufferSize = minBufferSize;
    }

    public int getTrackSampleRate(){
        return sampleRate;
    }

}
