/*
 * Handles broadcasts that carry microphone and state extras. It toasts whether a microphone is
 * present, raises the music stream to its maximum when state is 1, and restores the earlier level
 * when state is 0. Other state values do nothing.
 */
package com.cylalix.audio.driver.core.III.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

public class HeadsetReceiver extends BroadcastReceiver  {
	private boolean headsetConnected=false;
	private AudioManager audioManager;
	private int savedVolume;
	private int maxVolume;
	public HeadsetReceiver(Activity activity){
		audioManager = (AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("microphone")) {  
              boolean hasMicrophone = intent.getIntExtra("microphone", 0) == 1;
              Toast.makeText(context, hasMicrophone ? "已检测到麦克风" : "没有检测到麦克风", Toast.LENGTH_LONG).show();
          }
        if(intent.hasExtra("state")){
        	 if (intent.getIntExtra("state", 0) == 0) {  
        		 // Restoring only after a recorded connection keeps a first disconnect from
        		 // setting the volume to savedVolume's default of 0.
        		 if (headsetConnected) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_SHOW_UI);
				}
        		 Toast.makeText(context, "headset not connected", Toast.LENGTH_LONG).show();  
        		 headsetConnected = false;
        	 } else if (intent.getIntExtra("state", 0) == 1) {  
        		 headsetConnected = true;
        		 // A second connected event overwrites this with the current level, which by then
        		 // is the maximum.
        		 savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        		 maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        		 audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
        		 Toast.makeText(context, "headset connected", Toast.LENGTH_LONG).show();  
        	}
        }  
	}
}
