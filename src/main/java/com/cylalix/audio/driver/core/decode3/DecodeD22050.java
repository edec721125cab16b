/*
 * Decodes with a symbol period of 6 and overrides only how a region's span becomes up to three
 * repeated symbols.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.III.util.AudioStatus;

import java.util.LinkedList;

public class DecodeD22050 extends FrameFinder {

	public DecodeD22050(LinkedList<short[]> queue, DecodeManager manager) {
		super(queue, manager);
		this.symbolPeriod = 6;
	}

	@Override
	protected int classifyRegion(AudioStatus region) {
		int i = 0;
		int j = region.errorCode - region.writeCount;
		// Spans under 4 add a 0 symbol and return 0 but leave readCount as it was; e.g. a span of
		// 10 adds two symbols.
		if (j < 4) {
			addSymbol(0);
			i = 0;
		} else if (j <= 8) {
			addSymbol(region.paused ? 1 : -1);
			region.readCount = 1;
			i = 1;
		} else if (j <= 15) {
			addSymbol(region.paused ? 1 : -1);
			addSymbol(region.paused ? 1 : -1);
			region.readCount = 2;
			i = 2;
		} else if (j <= 20) {
			addSymbol(region.paused ? 1 : -1);
			addSymbol(region.paused ? 1 : -1);
			addSymbol(region.paused ? 1 : -1);
			region.readCount = 3;
			i = 3;
		} else {
			addSymbol(0);
			i = region.readCount = 0;
		}

		return i;
	}
}
