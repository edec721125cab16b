/*
 * Runs one headset probe as a Callable on the executor in DovilaSDKInterface.handleHeadSet. After
 * a 1500 ms wait it re-creates audio, turns off the command prefix, sets a 1000 ms timeout and
 * calls autoCheck4. RESULT_SUCCESS becomes true and any other result becomes false.
 */
package com.cylalix.audio.driver.dovila2;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.III.DovilaApi;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class HeadSetCheckTask extends Activity implements Callable {

	private Context context;

	public HeadSetCheckTask(Context c) {
		context = c;
	}

	public Boolean runCheck() throws IOException, InterruptedException,
			ParserConfigurationException, SAXException {

		Thread.sleep(1500);
		DovilaSDKInterface.uninitAudio();
		DovilaSDKInterface.initAudio();
		DovilaApi.setCmdPrefix(false);
		DovilaApi.setTimeOut(1000);

		int result;
		try {
			result = DovilaSDKInterface.autoCheck4(context);
		} finally {
			DovilaApi.setTimeOut(3000);
			DovilaApi.setCmdPrefix(true);
		}
		switch (result) {
		case DovilaSDKInterface.RESULT_SUCCESS:
			return true;
		case DovilaSDKInterface.RESULT_FAILED:
			return false;
		case DovilaSDKInterface.RESULT_TIMEOUT:
			return false;
		}
		return false;
	}

	@Override
	public Object call() throws IOException, InterruptedException,
			ParserConfigurationException, SAXException {
		return runCheck();
	}

}
