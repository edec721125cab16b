package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util2.AudioFrame;
import com.cylalix.audio.driver.core.util2.LogBuffer;

import java.util.LinkedList;

public class DecodeD3675 extends FrameDecodeThread {

	public DecodeD3675(LinkedList<short[]> queue, DecodeManager dm) {
		super(queue, dm);
		bitSpan = 12;
	}

	@Override
	protected int decodeSegmentBits(AudioFrame currentFrame) {
		int len = currentFrame.index - currentFrame.size;
		LogBuffer.push(len+"/"+symbolCount+"/"+symbolStart);
		int n = 1;
		if(len<=16){
			pushSymbol(currentFrame.finished?1:-1);
			n = 1;
		}else if(len<16){
			pushSymbol(0);
			n = 0;
		}else if(len<=28){
			pushSymbol(currentFrame.finished?1:-1);
			pushSymbol(currentFrame.finished?1:-1);
			n = 2;
		}else if(len<=40){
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
