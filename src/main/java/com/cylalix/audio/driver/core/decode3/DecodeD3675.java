/*
 * Decodes with a symbol period of 12; a region's span maps to one, two or three symbols signed by
 * paused, or to a single 0 symbol.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.III.util.AudioStatus;
import com.cylalix.audio.driver.core.III.util.LogBuffer;

import java.util.LinkedList;

public  class DecodeD3675 extends FrameFinder {

	public DecodeD3675(LinkedList<short[]> queue, DecodeManager manager) {
		super(queue, manager);
		this.symbolPeriod = 12;
	}

	@Override
	protected int classifyRegion(AudioStatus region) {
		int i = 0;
		int j = region.errorCode - region.writeCount;

		LogBuffer.append(j + "/" + this.symbolCount + "/" + this.symbolStart);
		// The bands are 16 or less, 17 to 28, 29 to 40, and above that none; e.g. a span of 30
		// adds three symbols and returns 3.
		if (j <= 16) {
			addSymbol(region.paused ? 1 : -1);
			region.readCount = 1;
			i = 1;
		} else if ((j >= 16) && (j <= 28)) {
			addSymbol(region.paused ? 1 : -1);
			addSymbol(region.paused ? 1 : -1);
			region.readCount = 2;
			i = 2;
		} else if ((j >= 16) && (j <= 40)) {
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
