/*
 * Wraps android.util.Log behind one static switch, so debug, verbose and error output are silenced
 * or restored together. DovilaSDKInterface.setLog flips it, and logging starts enabled.
 */
package com.cylalix.audio.driver.dovila2;

import android.util.Log;

public class AudioLog {
	
	private static boolean enabled = true;

	protected static void disableLog() {
		enabled = false;
	}

	protected static void enableLog() {
		enabled = true;
	}

	protected static void logDebug(String tag, String content) {
		if (enabled) {
			Log.d(tag, content);
		}
	}
	
	protected static void logVerbose(String tag, String content) {
		if (enabled) {
			Log.v(tag, content);
		}
	}

	protected static void logError(String tag, String content) {
		if (enabled) {
			Log.e(tag, content);
		}
	}
    public static void main(String[] args) {
        int a = 0;
        System.out.print(a);

    }

}
