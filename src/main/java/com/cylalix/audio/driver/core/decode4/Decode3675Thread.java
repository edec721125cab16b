/*
 * Decoder used for TYPE_0 at 44100 Hz (searchSpan 12), mapping each segment's length to one to
 * three symbols (1 silent, -1 sound) and logging every length.
 */
package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.IV.common.FrameState;
import com.cylalix.audio.driver.core.IV.common.RecentLog;

import java.util.LinkedList;

/**
 * 采样率 3675Hz解码线程.
 */
public class Decode3675Thread extends FrameFindThread {
	public Decode3675Thread(LinkedList sampleQueue, DecodeManager manager){
		super(sampleQueue,manager);
		searchSpan = 12;
	}

	@Override
	protected int classifySegment(FrameState state) {
		int length = state.writePos - state.readPos;
		RecentLog.add("" + length + "/" + symbolCount + "/" + symbolStart);
		int sampleCount=0; 
		// Bands are tried in order: 16 gives one symbol, 17 to 28 give two, 29 to 40 give three,
		// and anything above 40 gives a single 0 with sampleCount 0.
		if (length <= 16) {
			sampleCount=1;
			addSymbol(state.silent ? 1 : -1);
		} else if (length>=16&&length<=28) {
			sampleCount = 2;
			addSymbol(state.silent ? 1 : -1);
			addSymbol(state.silent ? 1 : -1);
		} else if(length>=16&&length<=40){
		    sampleCount = 3;
            addSymbol(state.silent ? 1 : -1);
            addSymbol(state.silent ? 1 : -1);
            addSymbol(state.silent ? 1 : -1);
		}else{
		    sampleCount=0;
		    addSymbol(0);
		}
		state.sampleCount = sampleCount;
		return sampleCount;
	}

}
