/*
 * Holds the playback and recording settings that AudioUtils.createTrack and createRecord read when
 * they build an AudioTrack and an AudioRecord. The constructor gives both directions the same
 * sample rate, and the other fields default to mono 16-bit PCM, the music stream, streaming mode
 * and microphone input. The fields are package-private so those factories can read them directly
 * and write the computed buffer sizes back.
 */
package com.cylalix.audio.driver.core.III.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioParams {
	/**
	 * 声音输出
	 */
	int streamType = AudioManager.STREAM_MUSIC;
	int sampleRate = 44100; // 每秒采样率
	int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO; // 音轨
	int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // 每个采样点多少位(采样精度)
	int transferMode = AudioTrack.MODE_STREAM; // streaming模式
	/**
	 * Stays 0 until createTrack stores AudioTrack's minimum buffer size here, or resets it to 0 on
	 * an error code.
	 */
	int bufferSize = 0; // 缓冲区大小
	/**
	 * 声音接收
	 */
	int recordSampleRate = 44100;
	int recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	int recordAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
	int recordSource = MediaRecorder.AudioSource.MIC;
	/**
	 * createRecord fills this with the larger of AudioRecord's minimum and 1024 times
	 * AudioConfig.retryCount.
	 */
	int recordBufferSize = 0;
	
	public AudioParams(int sampleRate) {
		super();
		this.sampleRate = sampleRate;
		this.recordSampleRate = sampleRate;
	}
	
	public int getRecordSampleRate() {
		return recordSampleRate;
	}

	public void setRecordConfig(int sampleRate, int channelConfig, int format,
			int source, int bufferSize) {
		this.recordSampleRate = sampleRate;
		this.recordChannelConfig = channelConfig;
		this.recordAudioFormat = format;
		this.recordSource = source;
		this.recordBufferSize = bufferSize;
	}

	public void setTrackConfig(int streamType, int sampleRate, int channelConfig,
			int audioFormat, int buffer, int transferMode, int bufferSize) {
		this.streamType = streamType;
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
		this.transferMode = transferMode;
		this.bufferSize = bufferSize;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	
	
}
