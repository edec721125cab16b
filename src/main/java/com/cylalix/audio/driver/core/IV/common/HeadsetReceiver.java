/*
 * Reacts to headset broadcasts: it shows a toast on microphone presence, and on plug-in saves the
 * music stream volume and raises it to maximum, restoring the saved level on unplug. The
 * headsetPlugged flag links the two events, so a volume is restored only after a plug-in was seen.
 */
package com.cylalix.audio.driver.core.IV.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

public class HeadsetReceiver extends BroadcastReceiver {
    private AudioManager audioManager;
    private boolean headsetPlugged = false;
    private int maxVolume;
    private int savedVolume;

    public HeadsetReceiver(Activity playMain) {
        this.audioManager = (AudioManager) playMain.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("microphone")) {
            Toast.makeText(context, intent.getIntExtra("microphone", 0) == 1 ? "已检测到麦克风" : "没有检测到麦克风", 1).show();
        }
        if (intent.hasExtra("state")) {
            if (intent.getIntExtra("state", 0) == 0) {
                if (this.headsetPlugged) {
                    // Stream 3 is the music stream and flag 1 shows the volume UI; restoring only
                    // after a plug-in avoids writing the default savedVolume of 0.
                    this.audioManager.setStreamVolume(3, this.savedVolume, 1);
                }
                Toast.makeText(context, "headset not connected", 1).show();
                this.headsetPlugged = false;
                return;
            } else if (intent.getIntExtra("state", 0) == 1) {
                this.headsetPlugged = true;
                this.savedVolume = this.audioManager.getStreamVolume(3);
                this.maxVolume = this.audioManager.getStreamMaxVolume(3);
                this.audioManager.setStreamVolume(3, this.maxVolume, 1);
                Toast.makeText(context, "headset connected", 1).show();
            }
        }
    }
}
