/*
 * Mutable holder of the parameters AudioUtils uses to build one AudioTrack and one AudioRecord.
 * The constructor gives playback and recording the same sample rate, and createTrack and
 * createRecord read the package-private fields directly.
 */
package com.cylalix.audio.driver.core.D.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioConfig{

    /*
     * track config
     */

    int audioSource = AudioManager.STREAM_MUSIC; // stream type

    int sampleRate = 44100;

    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    int trackMode = AudioTrack.MODE_STREAM;

    /**
     * createTrack overwrites this with the track's minimum buffer size, or with 0 when that query
     * fails.
     */
    int flags = 0x0;


    /*
     * record config
     */
    int recordSampleRate = 44100;

    int recordChannelConfig =   AudioFormat.CHANNEL_CONFIGURATION_MONO;

    int recordFormat = AudioFormat.ENCODING_PCM_16BIT;

    int recordSource = MediaRecorder.AudioSource.MIC;

    /**
     * Filled by createRecord with the larger of the platform minimum and Config.initBufferArgs KB.
     */
    int recordBufferSize = 0;


    public int getRecordSampleRate() {
        return recordSampleRate;
    }

    public void setRecordConfig(int recordSampleRate, int recordChannelConfig,
                                int recordFormat, int recordSource, int recordBufferSize) {
        this.recordSampleRate = recordSampleRate;
        this.recordChannelConfig = recordChannelConfig;
        this.recordFormat = recordFormat;
        this.recordSource = recordSource;
        this.recordBufferSize = recordBufferSize;
    }

    public void setTrackConfig(int audioSource, int sampleRate, int channelConfig,
                               int audioFormat, int bufferSize, int trackMode, int flags) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.trackMode = trackMode;
        this.flags = flags;
    }


    /**
     * Only the two rates differ from the field defaults; mono 16-bit PCM, the music stream and the
     * microphone source stay.
     */
    public AudioConfig(int sampleRate){
        this.sampleRate = sampleRate;
        this.recordSampleRate = sampleRate;
    }


    public int getSampleRate() {
        return sampleRate;
    }
}
