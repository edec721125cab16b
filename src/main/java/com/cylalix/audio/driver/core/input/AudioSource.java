/*
 * Supplies 16-bit audio samples either from a recorder got through AudioUtils or from a raw byte
 * file, picked by a static source type. The source type, file path and file stream are static, so
 * every instance shares them; each instance keeps its own recorder and 4096-byte read buffer. read
 * picks a path by type: the mic path fetches and starts the recorder when needed, and the file
 * path reads bytes and joins each pair, low byte first, into a short.
 */
package com.cylalix.audio.driver.core.input;

import android.media.AudioRecord;

import com.cylalix.audio.driver.core.dovila.device2.AudioUtils;
import com.cylalix.audio.driver.core.dovila.device2.Recorder;
import com.cylalix.audio.driver.core.util3.ByteUtils;
import com.cylalix.audio.driver.core.util3.Logger;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 音频数据获取类，支持文件和mic源，使用read读取
 */
public class AudioSource {
	private static String TAG = "DataInput";
	public static final int SOURCE_MIC = 0;
	public static final int SOURCE_FILE = 1;

	private Recorder audioRecord = null;
	private static int sourceType;
	private byte[] buffer = new byte[4096];
	private static FileInputStream fileInputStream;
	private static String filePath;

	public static void setSourceType(int sourceTypeToSet) {
		sourceType = sourceTypeToSet;
	}

	public static void openFile(String filePathToSet) {
		filePath = filePathToSet;

		try {
			// Any open stream is closed first; if closing or opening throws, the stream is left
			// null and file reads return 0 until a later openFile succeeds.
			if (fileInputStream != null) {
				fileInputStream.close();
			}
			fileInputStream = new FileInputStream(filePath);
		} catch (Exception e) {
			Logger.logDebug(TAG, "\u521b\u5efafileinput\u5931\u8d25");
			e.printStackTrace();
			fileInputStream = null;
		}
	}

	public static int getSourceType() {
		return sourceType;
	}

	private boolean prepareRecord() {
		if (audioRecord == null) {
			if(!ensureAudioRecord()){
				Logger.logError(TAG, "audioRecord is null!");
				return false;
			}
		}

		// Only a stopped recorder is started, so reads on a running recorder skip startRecording;
		// an exception while starting makes read return 0.
		if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
			try {
				audioRecord.startRecording();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * 读取数据，mic源时按需创建并启动录音
	 * 
	 * @param sampleBuffer
	 *            存放采样数据的数组
	 * @param offsetInShorts
	 *            写入起始位置
	 * @param sizeInShorts
	 *            读取的采样数
	 * @return 实际读取的采样数
	 */
	public int read(short[] sampleBuffer, int offsetInShorts, int sizeInShorts) {
		if (sourceType == SOURCE_MIC) {
			if (prepareRecord()) {
				return audioRecord
						.read(sampleBuffer, offsetInShorts, sizeInShorts);
			}
		} else if (sourceType == SOURCE_FILE) {
			try {
				if (fileInputStream == null) {
					Logger.logDebug(TAG, "fis is null!");
					return 0;
				}
				// The byte count is twice the sample count, then capped by sampleBuffer.length and
				// by the 4096-byte buffer; e.g. 3000 samples ask for 6000 bytes, cut to 4096, so
				// at most 2048 samples come back.
				int nToRead = sizeInShorts * 2;
				nToRead = nToRead > sampleBuffer.length ? sampleBuffer.length
						: nToRead;
				nToRead = nToRead > buffer.length ? buffer.length : nToRead;
				int n = fileInputStream.read(buffer, 0, nToRead);
				if (n != -1) {
					int same1 = offsetInShorts;
					// n / 2 drops a trailing odd byte; end of stream (-1) falls through to return
					// 0.
					for (int i = 0; i < n / 2; i++) {
						sampleBuffer[offsetInShorts] = ByteUtils.bytesToShort(
								buffer[i * 2], buffer[i * 2 + 1]);
						offsetInShorts++;
					}
					return offsetInShorts - same1;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public Recorder getAudioRecord() {
		return audioRecord;
	}

	/**
	 * 重新获取录音对象
	 */
	public void initAudioRecord() {
		// Replaces the recorder even when one is already held, unlike ensureAudioRecord, which
		// fetches only when it is null.
		audioRecord = AudioUtils.getRecorder();
	}

	/**
	 * 录音对象为空时获取，返回是否可用
	 */
	public boolean ensureAudioRecord() {
		if (audioRecord == null) {
			audioRecord = AudioUtils.getRecorder();
		}
		return audioRecord != null;
	}
}
