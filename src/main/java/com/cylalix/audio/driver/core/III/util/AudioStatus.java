package com.cylalix.audio.driver.core.III.util;

/**
 * Plain mutable holder with public fields and no validation.
 */
public class AudioStatus {
	/**
	 * 缓冲区大小
	 */
	public int bufferSize;
	/**
	 * 写数据量
	 */
	public int writeCount;
	/**
	 * 读取数据量
	 */
	public int readCount;
	/**
	 * 错误状态
	 */
	public int errorCode;
	/**
	 * 录音状态
	 */
	public boolean recording;
	/**
	 * 播放状态
	 */
	public boolean paused;
	/**
	 * 音量
	 */
	public short volume;
}
