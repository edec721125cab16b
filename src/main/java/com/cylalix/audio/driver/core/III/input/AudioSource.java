/*
 * Feeds 16-bit samples to callers from one of two inputs, chosen by a static mode switch: a
 * recorder fetched when first needed, or a raw byte stream opened by openFile. The mode and the
 * file stream are static, so every instance shares them, while each instance keeps its own
 * recorder and staging buffer. read picks the input from the mode, and in recorder mode it first
 * starts recording if needed.
 */
package com.cylalix.audio.driver.core.III.input;

import android.media.AudioRecord;

import com.cylalix.audio.driver.core.III.audio.AudioUtils;
import com.cylalix.audio.driver.core.III.util.ByteUtils;
import com.cylalix.audio.driver.core.III.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioSource {
	public static final int SOURCE_RECORDER = 0;
	public static final int SOURCE_FILE = 1;
	private static int sourceType = SOURCE_RECORDER; // 默认用录音
	private static FileInputStream fileStream;//用于读取文件数据
	private static String filePath;
	private static String TAG = "DataInput";
	private com.cylalix.audio.driver.core.III.audio.AudioSource recorder = null;//录音源
	/**
	 * Staging area for file bytes. Its 4096-byte length caps one file read at 2048 samples.
	 */
	private byte[]buffer = new byte[4096];
	
	public static void setSourceType(int sourceType) {
		AudioSource.sourceType = sourceType;
	}

	/**
	 * 文件输入
	 */
	public static void openFile(String file) {
		AudioSource.filePath = file;
		try {
			// A stream left by an earlier call is closed first. If closing or opening throws, the
			// stream is set to null, so read logs and returns 0.
			if(fileStream != null){
				fileStream.close();
			}
			fileStream = new FileInputStream(AudioSource.filePath);
		} catch (Exception e) {
			Logger.logDebug(TAG, "创建fileinput失败");
			e.printStackTrace();
			AudioSource.fileStream = null;
		}
	}

	public static int getSourceType() {
		return sourceType;
	}

	private boolean startRecordingIfNeeded(){
		if (this.recorder == null && !obtainRecorder()) {
			Logger.logError(TAG, "audioRecord is null!");
			return false;
		}
		
		// Recording is started only from the stopped state. Any other state counts as already
		// running.
		if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
			// 打开录音
			try {
				recorder.startRecording();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} 
		}
		return true;
	}
	
	public int read(short[]audioData,int offsetInShorts,int sizeInShorts){
		if (sourceType == SOURCE_RECORDER) {//从录音读取
			if(startRecordingIfNeeded()){
				return recorder.read(audioData, offsetInShorts, sizeInShorts);
			}
		}else if(sourceType == SOURCE_FILE){
			try {
				if (fileStream == null) {
					Logger.logDebug(TAG, "fis is null!");
					return 0;
				}else{
					// The byte count is capped by audioData.length and then by the buffer. Asking
					// for 3000 shorts into a 5000-element array gives min(6000, 5000, 4096) = 4096
					// bytes, which is 2048 samples.
					int size = sizeInShorts * 2;
					int bufferSize = size > audioData.length ? audioData.length:size;
					bufferSize = Math.min(bufferSize, buffer.length);
			        int count = fileStream.read(buffer,0,bufferSize);
			        if(count != -1){
						int index = 0;
						// Each byte pair becomes one sample, and an odd trailing byte is not
						// converted. At end of file read returns -1, which falls through to return
						// 0.
						for(int i = 0; i <count/2; i ++){
							audioData[offsetInShorts++] = ByteUtils.toShort(buffer[i*2], buffer[i * 2 + 1]);
							index ++;
						}
						return index;
			        }
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	public com.cylalix.audio.driver.core.III.audio.AudioSource getRecorder() {
		return recorder;
	}
	
	public void initRecorder(){
		this.recorder = AudioUtils.getInput();
	}
	
	public boolean obtainRecorder(){
		// Unlike initRecorder, which always replaces the recorder, this fetches one only when none
		// is held.
		if (this.recorder == null) {
			this.recorder = AudioUtils.getInput();
		}
		return this.recorder != null;
	}
}
