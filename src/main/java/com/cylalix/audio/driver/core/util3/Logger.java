/*
 * Passes debug and error messages to android.util.Log only while AudioConstants.debugEnabled is
 * true, and drops them otherwise.
 */
package com.cylalix.audio.driver.core.util3;

import android.util.Log;

/**
 * Log打印类，遵循AudioConstants参数进行打印
 * 
 * 
 */
public class Logger {
	public static void logDebug(String TAG, String message) {
		if (AudioConstants.debugEnabled) {
			Log.d(TAG, message);
		}
	}

	/**
	 * 打印错误信息
	 */
	public static void logError(String TAG, String message) {
		if (AudioConstants.debugEnabled) {
			Log.e(TAG, message);
		}
	}
}
