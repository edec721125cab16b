/*
 * Decoder that DecodeFactory builds for TYPE_0 at 11025 Hz and TYPE_3 at 44100 Hz, using
 * searchSpan 3. advanceSegment finds the next segment and turns its length into up to three
 * symbols with classifySegment. On success it swaps currentSegment and nextSegment, so the same
 * two FrameState objects keep being reused.
 */
package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.IV.common.FrameState;
import com.cylalix.audio.driver.core.IV.common.Profiler;
import com.cylalix.audio.driver.core.IV.common.RecentLog;

import java.util.LinkedList;

/**
 * 采样率 14700Hz解码线程.
 */
public class Decode14700Thread extends FrameFindThread {
	public Decode14700Thread(LinkedList sampleQueue, DecodeManager manager){
		super(sampleQueue,manager);
		searchSpan = 3;
	}
	@Override
	protected int advanceSegment() {
	    Profiler.startAnalyse();
		int res=findNextSegment();
		if(res==-1){
			setCurrentState(0);
			return 0;
		}else{
			
			int ret=classifySegment(nextSegment);
			if(ret==0){
				setCurrentState(0);
				return 0;
			}
			
			nextSegment.speaking = true;
			
			// After the swap, nextSegment holds the previous current segment, and currentIndex
			// takes that segment's writePos.
			FrameState tmp=currentSegment;
			currentSegment=nextSegment;
			nextSegment=tmp;
			currentIndex=nextSegment.writePos;			
		}
		Profiler.endAnalyse();
	
		return 0;
	}

	@Override
	protected int classifySegment(FrameState state) {
		// Length counts both ends. For example, readPos 10 and writePos 15 give 6, which falls in
		// the 5 to 7 band and adds two symbols.
		int length = state.writePos - state.readPos + 1;
		RecentLog.add("" + length + "/" + symbolCount + "/" + symbolStart);
		int sampleCount=0;
		if (length <= 4) {
			sampleCount=1;
			addSymbol(state.silent ? 1 : -1);
		}

		else if (length <= 7) {
			sampleCount=2;
			addSymbol(state.silent ? 1 : -1);
			addSymbol(state.silent ? 1 : -1);
		}
		else if (length<=11){
		    sampleCount=3;
		    addSymbol(state.silent ? 1 : -1);
			addSymbol(state.silent ? 1 : -1);
            addSymbol(state.silent ? 1 : -1);
		}
		else{
		    sampleCount=0;
		    addSymbol(0);
		}
		state.sampleCount = sampleCount;
		return sampleCount;
	}
}
