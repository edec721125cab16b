package com.cylalix.audio.driver.V;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.V.DovilaApi;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Callable submitted by handleHeadSet to the single worker thread; call() returns the Boolean from
 * runAutoCheck.
 */
class AutoCheckTask extends Activity implements Callable {

	private Context context;

	public AutoCheckTask(Context context) {
		this.context = context;
	}

	/**
	 * @return true if the auto check succeeded, false otherwise
	 */
	public Boolean runAutoCheck() throws IOException, InterruptedException,
			ParserConfigurationException, SAXException {
		// Waits 1500 ms before the audio restart, so the caller of handleHeadSet blocks at least
		// that long.
		Thread.sleep(1500);
		// Uninit after plug-in-headset
		DovilaSDKInterface.uninitAudio();
		// Init after plug-in-headset
		DovilaSDKInterface.initAudio();
		// settings
		DovilaApi.setCmdPrefix(false);
		DovilaApi.setTimeOut(1000);
		int result;
		// The finally restores timeout 3000 and command prefix on, even when the check throws.
		try {
			result = DovilaSDKInterface.autoCheck6(context);
		} finally {
			// settings
			DovilaApi.setTimeOut(3000);
			DovilaApi.setCmdPrefix(true);
		}

		// Only RESULT_SUCCESS maps to true.
		switch (result) {
		case DovilaSDKInterface.RESULT_DISABLED:
			// The check is disabled
			return false;

		case DovilaSDKInterface.RESULT_FAILED:
			// The check is failed
			return false;

		case DovilaSDKInterface.RESULT_SUCCESS:
			// The check is successfully completed.
			return true;

		default:
			return false;

		}
	}

	@Override
	public Object call() throws IOException, InterruptedException,
			ParserConfigurationException, SAXException {
		return runAutoCheck();
	}

}
