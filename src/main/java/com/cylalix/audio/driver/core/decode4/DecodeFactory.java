/*
 * Picks the decode thread for a sample rate and baud type by integer division, and returns null
 * for any unsupported pair.
 */
package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.IV.common.Logger;

import java.util.LinkedList;

class DecodeFactory {
	private static final String TAG = "DecodeFactory";
	
	public static FrameFindThread create(int sampleRate, int baudRate, LinkedList sampleQueue, DecodeManager manager){
		// TYPE_0 divides by 3675, so 44100 gives 12, 22050 gives 6 and 11025 gives 3. TYPE_3
		// divides by 14700, so only 44100 reaches a decoder, through case 3.
		int rate = sampleRate / 3675;
		if(baudRate == WaveformGenerator.TYPE_3){
			rate = sampleRate / 14700;
		} else if(baudRate != WaveformGenerator.TYPE_0){
			// 使用不支持的波特率时返回null。
			return null;
		}
		
		switch (rate) {
		case 3:
			Logger.debug(TAG, "create D14700 thread!");
			return new Decode14700Thread(sampleQueue, manager);
		case 5:
			return null;
		case 6:
			Logger.debug(TAG, "create D22050 thread!");
			return new Decode22050Thread(sampleQueue, manager);
		case 9:
			return null;
		case 12:
			Logger.debug(TAG, "create D3675 thread!");
			return new Decode3675Thread(sampleQueue, manager);
			
		default:
			return null;
		}
	}

}
