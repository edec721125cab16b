package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util2.AudioFrame;

import java.util.LinkedList;

public class DecodeD22050 extends FrameDecodeThread {

	public DecodeD22050(LinkedList<short[]> queue, DecodeManager dm) {
		super(queue, dm);
		bitSpan = 6;
	}

	@Override
	protected int decodeSegmentBits(AudioFrame currentFrame) {
		int len = currentFrame.index - currentFrame.size;
		int n = 1;
		if(len<4){
			// too short to be a symbol; the frame offset is left untouched
			pushSymbol(0);
			return 0;
		}else if(len<=8){
			pushSymbol(currentFrame.finished?1:-1);
			n = 1;
		}else if(len<=15){
			pushSymbol(currentFrame.finished?1:-1);
			pushSymbol(currentFrame.finished?1:-1);
			n = 2;
		}else if(len<=20){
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
