/*
 * Runs the headset auto-check as a Callable: after a pause it reopens audio and probes the device
 * through DovilaSDKInterface.autoCheck3 with a short timeout and no command prefix. It then
 * restores the timeout and prefix and reduces the result code to a Boolean.
 */
package com.cylalix.audio.driver.D;

import android.app.Activity;
import android.content.Context;

import com.cylalix.audio.driver.core.D.DovilaApi;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class AutoCheckTask extends Activity  implements Callable {

    private Context context;

    public AutoCheckTask(Context context){
        this.context = context;
    }

    public Boolean autoCheck()
            throws IOException, InterruptedException,
            ParserConfigurationException, SAXException {
        boolean result = false;
        // Sleeps 1.5 s first; an interrupt during the pause, such as from shutdownNow, ends the
        // task with InterruptedException.
        Thread.sleep(1500);
        //关闭音频
        DovilaSDKInterface.uninitAudio();
        //打开音频
        DovilaSDKInterface.initAudio();
        //开始检测
        DovilaApi.setCmdPrefix(false);
        DovilaApi.setTimeOut(1000);
        int detectResult;
        try {
            detectResult = DovilaSDKInterface.autoCheck3(context);
        } finally {
            // Runs even when the check throws, so later commands get a 3000 ms timeout and the
            // prefix back.
            DovilaApi.setTimeOut(3000);
            DovilaApi.setCmdPrefix(true);
        }
        // Only RESULT_SUCCESS yields true; a skipped, failed or unknown code leaves false.
        switch (detectResult){
            case DovilaSDKInterface.RESULT_SKIPPED:
                result = false;
                break;
            case DovilaSDKInterface.RESULT_FAILED:
                result = false;
                break;
            case DovilaSDKInterface.RESULT_SUCCESS:
                result = true;
                break;
        }
        return result;
    }

    @Override
    public Object call() throws IOException, InterruptedException, ParserConfigurationException, SAXException {
        return autoCheck();
    }
}
