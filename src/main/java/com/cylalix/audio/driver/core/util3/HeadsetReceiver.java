/*
 * Handles intents carrying "microphone" and "state" extras. It shows a toast on microphone
 * detection. On state 1 it saves the music stream volume and raises it to maximum, and on state 0
 * it restores the saved level. The AudioManager comes from the Activity passed in, and each volume
 * change shows the system volume UI.
 */
package com.cylalix.audio.driver.core.util3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

/**
 * 耳机插拔接受器
 *
 */
public class HeadsetReceiver extends BroadcastReceiver {
    private AudioManager am;
    // 记录耳机是否插着的
    private boolean headsetPlugged = false;
    private int savedVolume; // 音量
    private int maxVolume; // 音量
    /**
     * 获取AudioManager
     */
    public HeadsetReceiver(Activity activity) {
        am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 接收耳机插拔广播
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.hasExtra("microphone")) {
            int hasMic = intent.getIntExtra("microphone", 0);
            Toast.makeText(context, (hasMic == 1 ? "\u5df2\u68c0\u6d4b\u5230\u9ea6\u514b\u98ce" : "\u6ca1\u6709\u68c0\u6d4b\u5230\u9ea6\u514b\u98ce"),
                    Toast.LENGTH_LONG).show();
        }
        // State values other than 0 and 1 are ignored; the extra is read with a default of 0 each
        // time.
        if (intent.hasExtra("state")) {
            if (intent.getIntExtra("state", 0) == 0) {
                // Restoring only after a plug was seen stops an unplug with no prior plug from
                // setting the volume to savedVolume's default of 0.
                if (headsetPlugged) {
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
                            AudioManager.FLAG_SHOW_UI);
                }
                Toast.makeText(context, "headset not connected",
                        Toast.LENGTH_LONG).show();
                headsetPlugged = false;
            } else if (intent.getIntExtra("state", 0) == 1) {
                headsetPlugged = true;
                savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
                        AudioManager.FLAG_SHOW_UI);
                Toast.makeText(context, "headset connected", Toast.LENGTH_LONG)
                        .show();
            }
        }
    }
}
