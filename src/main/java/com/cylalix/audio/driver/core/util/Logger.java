package com.cylalix.audio.driver.core.util;

import android.util.Log;

/**
 * Both levels are silenced while AudioConfig.debugEnabled is false.
 */
public class Logger {
	public static void logDebug(String tag,String message){
		if(AudioConfig.debugEnabled){
			Log.d(tag, message);
		}
	}
	
	public static void logError(String tag,String message){
		if(AudioConfig.debugEnabled){
			Log.e(tag, message);
		}
	}
}
