package com.cylalix.audio.driver.core.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

/**
 * On a headset plug event it raises music volume to the maximum. On unplug it restores the level
 * saved at plug time.
 */
public class HeadsetReceiver extends BroadcastReceiver {
	private AudioManager audioManager;
	private boolean headsetPlugged = false;
	private int maxVolume;
	private int savedVolume;
	
	public HeadsetReceiver(Activity activity) 
	{
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (intent.hasExtra("microphone")) // 检测外接麦克风
		{
			if (1 == intent.getIntExtra("microphone", 0)) 
			{
				Toast.makeText(context, "已检测到麦克风", Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(context, "没有检测到麦克风", Toast.LENGTH_LONG).show();
			}
		}
		if (intent.hasExtra("state")) 
		{
			if (0 == intent.getIntExtra("state", 0)  ) {
				// Restores only after a plug seen by this receiver, because savedVolume is set
				// only then.
				if (headsetPlugged) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_SHOW_UI);
				}
				Toast.makeText(context, "headset not connected", Toast.LENGTH_LONG).show();
				headsetPlugged = false;
			} 
			else if (1 == intent.getIntExtra("state", 0)) 
			{
				// state为1表示插入了耳机：保存当前音量，并将音量调到最大
				headsetPlugged = true;
				// The current level is saved before raising it. A second plug event without an
				// unplug in between would save the maximum.
				savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI);
				Toast.makeText(context, "headset connected", Toast.LENGTH_LONG).show();
			}
		}
	}

}
