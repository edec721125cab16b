package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util2.AudioFrame;
import com.cylalix.audio.driver.core.util2.LogBuffer;
import com.cylalix.audio.driver.core.util2.PerfTimer;

import java.util.LinkedList;

public class DecodeD14700  extends FrameDecodeThread {

	public DecodeD14700(LinkedList<short[]> queue, DecodeManager dm) {
		super(queue, dm);
		bitSpan = 3;
	}
	@Override
	protected int advanceFrame() {
		PerfTimer.markAnalyseStart();
		int errorCode = 0;
		final int index = findNextSegment();
		if(index==-1){
			setState(DecodeManager.STATE_IDLE);
			return 0;
		}
		errorCode = decodeSegmentBits(nextFrame);
		if(errorCode==0){
			setState(DecodeManager.STATE_IDLE);
			return 0;
		}
		nextFrame.valid = true;
		// swap the decoded frame in and reuse the old one for the next segment
		AudioFrame temp = currentFrame;
		currentFrame = nextFrame;
		nextFrame = temp;
		
		decodeIndex = nextFrame.index;
        PerfTimer.markAnalyseEnd();
		return 0;
	}

	

	@Override
	protected int decodeSegmentBits(AudioFrame currentFrame) {
		int len = currentFrame.index - currentFrame.size + 1
				;
		int n = 1;
		LogBuffer.push(len+"/"+symbolCount+"/"+symbolStart);
		if(len<=4){
			pushSymbol(currentFrame.finished?1:-1);
			n = 1;
		}else if(len<=7){
			pushSymbol(currentFrame.finished?1:-1);
			pushSymbol(currentFrame.finished?1:-1);
			n = 2;
		}else if(len<=11){
			pushSymbol(currentFrame.finished?1:-1);
			pushSymbol(currentFrame.finished?1:-1);
			pushSymbol(currentFrame.finished?1:-1);
			n = 3;
		}else{
			pushSymbol(0);
			n = 0;
		}
		currentFrame.offset = n; 
		return n;
	}
}
