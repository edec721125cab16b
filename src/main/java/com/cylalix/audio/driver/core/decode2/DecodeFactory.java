package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util2.Logger;

import java.util.LinkedList;

class DecodeFactory {
	private static final String TAG = "DecodeFactory";
	
	public static FrameDecodeThread createDecoder(int sampleRate,int mode,LinkedList<short[]>queue,DecodeManager dm){
		int baudRate = 0;
		switch(mode){
		case WaveformGenerator.MODE_STANDARD:
			 baudRate = sampleRate/3675;
			 break;
		case WaveformGenerator.MODE_HIGH:
			baudRate = sampleRate/14700;
			break;
		default:
			return null;
		}
		switch(baudRate){
		case 3:
			Logger.debug(TAG, "create D14700 thread!");
			return new DecodeD14700(queue,dm);
		case 6:
			Logger.debug(TAG, "create D22050 thread!");
			return new DecodeD22050(queue,dm);
		case 12:
			Logger.debug(TAG, "create D3675 thread!");
			return new DecodeD3675(queue,dm);
		default:
			return null;
		}
	}
}
