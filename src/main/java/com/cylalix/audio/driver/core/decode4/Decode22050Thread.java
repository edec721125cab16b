/*
 * Decoder used for TYPE_0 at 22050 Hz (searchSpan 6), mapping each segment's length to one to
 * three symbols: 1 if silent, -1 otherwise.
 */
package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.IV.common.FrameState;

import java.util.LinkedList;

/**
 * 采样率 22050Hz解码线程.
 */
public class Decode22050Thread extends FrameFindThread {
	public Decode22050Thread(LinkedList sampleQueue, DecodeManager manager){
		super(sampleQueue,manager);
		searchSpan = 6;
	}
	
	@Override
	protected int classifySegment(FrameState state) {
		// Unlike the 14700 decoder, this length leaves out one end: readPos 10 and writePos 19
		// give 9, which adds two symbols. Under 4 or over 20 adds a single 0 and counts no
		// samples.
		int length = state.writePos - state.readPos;
		int sampleCount = 0;
		if (length < 4) {
			// 过短的片段不记录采样数
			sampleCount = 0;
			addSymbol(0);
			return sampleCount;
		} else if (length <= 8) {
			sampleCount = 1;
			addSymbol(state.silent ? 1 : -1);
		} else if (length <= 15) {
			sampleCount = 2;
			addSymbol(state.silent ? 1 : -1);
			addSymbol(state.silent ? 1 : -1);
		} else if (length <= 20) {
			sampleCount = 3;
			addSymbol(state.silent ? 1 : -1);
			addSymbol(state.silent ? 1 : -1);
			addSymbol(state.silent ? 1 : -1);
		} else {
			sampleCount = 0;
			addSymbol(0);
		}
		state.sampleCount = sampleCount;
		return sampleCount;
	}
}
