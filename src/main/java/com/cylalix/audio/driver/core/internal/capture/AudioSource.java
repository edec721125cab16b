package com.cylalix.audio.driver.core.internal.capture;

import com.cylalix.audio.driver.core.internal.device.AudioRecorder;
import com.cylalix.audio.driver.core.device.AudioUtils;
import com.cylalix.audio.driver.core.util.DataUtils;
import com.cylalix.audio.driver.core.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;

/*音频数据来源：麦克风录音或文件*/
public class AudioSource
{
	// 内部变量
	private AudioRecorder recorder = null;// 录音对象
	private byte[] buffer = new byte[4096];
	
	public static final int SOURCE_MIC=0;
	public static final int SOURCE_FILE=1;
	
	// 用于打印日志
	private static String TAG = "DataInput";

	/**
	 * These are static, so the open file and source type are shared by every AudioSource instance.
	 */
	private static FileInputStream inputStream;
	private static int sourceType;
	private static String filePath;
	
	public static void setSourceType(int type)
	{
		sourceType=type;
	}
	public static void openFile(String path)
	{
		filePath=path;
		try
		{
			// Any earlier stream is closed before reopening. On failure inputStream is null and
			// read returns 0.
			if(inputStream!=null)
				inputStream.close();
			inputStream = new FileInputStream(filePath);
		}
		catch (Exception e)
		{
			Logger.logDebug(TAG, "创建fileinput失败");
			e.printStackTrace();
			inputStream=null;
		}
	}
	public static int getSourceType()
	{
		return sourceType;
	}
	
	private boolean ensureStarted(){
		// ensureRecorder runs only when recorder is null. If it succeeds, the state check below
		// still runs.
		if (recorder == null && !ensureRecorder()) {
			Logger.logError(TAG, "audioRecord is null!");
			return false;
		}
		// 状态为1时启动录音
		else if (recorder.getRecordingState() == 1) 
		{
			try {
				recorder.startRecording();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		else{
			return true;
		}
	}
	/**
	 * Returns how many shorts were written starting at offsetInShorts. It returns 0 for no data,
	 * no file, end of file or an IOException.
	 */
	public int read(short[] audioData, int offsetInShorts, int lengthInPlays){
		if(sourceType==SOURCE_MIC){
			if(ensureStarted())
				return recorder.read(audioData, offsetInShorts, lengthInPlays);
		}else if(sourceType==SOURCE_FILE){
			try{
				if (inputStream == null) {
					Logger.logDebug(TAG, "fis is null!");
					return 0;
				}
				// Each sample takes two bytes, and the request is capped by audioData.length and
				// the 4096-byte buffer. For example, lengthInPlays 3000 asks for 6000 bytes, reads
				// at most 4096 and yields 2048 samples.
				int length = lengthInPlays*2;
				if(length>audioData.length)
					length=audioData.length;
				if(length>buffer.length)
					length=buffer.length;
				int readResult = inputStream.read(buffer, 0, length);
				int counter=offsetInShorts;
						
				if (readResult != -1) {
					// An odd trailing byte from a short read is dropped.
					for (int i = 0; i < readResult / 2; i++) {
						audioData[counter++] = DataUtils.bytesToShort(buffer[2*i],buffer[2*i+1]);
						
					}
					return counter-offsetInShorts;
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	public AudioRecorder getRecorder() {
		return recorder;
	}

	public void initRecorder() {
		recorder = AudioUtils.getSource();
	}
	
	public boolean ensureRecorder(){
		if (recorder == null) {
			recorder = AudioUtils.getSource();
		}
		return recorder != null;
	}
	
	
}
