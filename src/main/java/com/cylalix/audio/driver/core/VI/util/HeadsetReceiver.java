/*
 * Reacts to headset broadcasts. It shows whether a microphone is present, and it raises music
 * volume to maximum on plug-in and restores the earlier level on unplug. The saved level and
 * plugged flag live in the instance between broadcasts.
 */
package com.cylalix.audio.driver.core.VI.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

public class HeadsetReceiver extends BroadcastReceiver {

    /**
     * Remembers whether a plug-in was seen, so an unplug restores volume only after a level has
     * been saved.
     */
    private boolean headsetPlugged = false;
    private AudioManager audioManager;
    private int savedVolume;
    private int maxVolume;

    public HeadsetReceiver(Activity context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("microphone")) {
            String mic;
            switch (intent.getIntExtra("microphone", 0)) {
                case 1:
                    mic = "已检测到麦克风";
                    break;
                default:
                    mic = "没有检测到麦克风";
            }
            Toast.makeText(context, mic, Toast.LENGTH_LONG).show();
        }

        if (intent.hasExtra("state")) {
            if (intent.getIntExtra("state", 0) == 0) {
                if (headsetPlugged) {
                    // The flag 1 is AudioManager.FLAG_SHOW_UI, so the system volume panel appears.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 1);
                }
                Toast.makeText(context, "headset not connected", Toast.LENGTH_LONG).show();
                headsetPlugged = false;
            } else if (intent.getIntExtra("state", 0) == 1) {
                headsetPlugged = true;
                // Reads the current level before forcing the maximum, so the level saved is the
                // one from before plug-in.
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 1);
                Toast.makeText(context, "headset connected", Toast.LENGTH_LONG).show();
            }
        }
    }
}
