package com.cylalix.audio.driver.core.util2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

public class HeadsetReceiver extends BroadcastReceiver{
    private AudioManager audioManager;
    private int savedVolume = 0;
    private int maxVolume = 0;
    private boolean headsetPlugged = false;
    public HeadsetReceiver(Activity ma) {
        audioManager = (AudioManager) ma.getSystemService(Activity.AUDIO_SERVICE);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.hasExtra("microphone")){
            int mic = intent.getIntExtra("microphone",0);
            if(mic == 1){
                Toast.makeText(context,"已检测到麦克风",Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(context,"没有检测到麦克风",Toast.LENGTH_LONG).show();
            }
        }
        if(intent.hasExtra("state")) {     //耳机插拔状态
            if(intent.getIntExtra("state",0) == 0){
                if(headsetPlugged)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 1);
                    Toast.makeText(context,"headset not connected",Toast.LENGTH_LONG).show();
                    headsetPlugged = false;
            }else if(intent.getIntExtra("state", 0) == 1){
                headsetPlugged = true;
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 1);//音量最大
                Toast.makeText(context,"headset connected",Toast.LENGTH_LONG).show();
            }
        }

    }

}
