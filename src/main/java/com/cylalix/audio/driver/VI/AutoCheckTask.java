/*
 * Runs the device probe as a Callable for DovilaSDKInterface.handleHeadSet. After a 1500 ms wait
 * it restarts audio and probes with the command prefix off and a 1000 ms timeout. It then restores
 * a 3000 ms timeout and the prefix, and reduces the result code to true only for RESULT_SUCCESS.
 */
package com.cylalix.audio.driver.VI;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.VI.DovilaApi;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class AutoCheckTask extends Activity implements Callable {
    private Context context;

    public AutoCheckTask(Context context) {
        this.context = context;
    }

    public Boolean runAutoCheck() throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        // The sleep lets an unplug interrupt the task early, because shutdownNow makes
        // Thread.sleep throw InterruptedException.
        Thread.sleep(1500L);
        DovilaSDKInterface.uninitAudio();
        DovilaSDKInterface.initAudio();
        DovilaApi.setCmdPrefix(false);
        DovilaApi.setTimeOut(1000);
        int result;
        try {
            result = DovilaSDKInterface.autoCheck(this.context);
        } finally {
            // This runs even when autoCheck throws, so later commands never keep the probe's
            // timeout or prefix setting.
            DovilaApi.setTimeOut(3000);
            DovilaApi.setCmdPrefix(true);
        }
        switch(result) {
            case DovilaSDKInterface.RESULT_DISABLED:
                return false;
            case DovilaSDKInterface.RESULT_FAILED:
                return false;
            case DovilaSDKInterface.RESULT_SUCCESS:
                return true;
            default:
                return false;
        }
    }

    @Override
    public Object call() throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        return this.runAutoCheck();
    }
}
