/*
 * Wraps android.util.Log so that debug and error messages are written only while AudioConfig.DEBUG
 * is true.
 */
package com.cylalix.audio.driver.core.III.util;

import android.util.Log;

public class Logger {
	/**
	 * 调试日志输出
	 */
	public static void logDebug(String tag,String msg){
		if (AudioConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}
	/**
	 * 错误日志输出
	 */
	public static void logError(String tag,String msg){
		if(AudioConfig.DEBUG){
			Log.e(tag, msg);
		}
	}
}
