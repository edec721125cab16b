/*
 * Decodes at twelve samples per bit, turning each segment's length into one to three signed
 * symbols.
 */
package com.cylalix.audio.driver.core.VI.thread;

import com.cylalix.audio.driver.core.VI.util.AudioConfig;
import com.cylalix.audio.driver.core.VI.util.RecentLog;

import java.util.LinkedList;

public class Decoder3675 extends SyncFindThread
{
	
    
    public Decoder3675(LinkedList queue, DecodeManager manager)
    {
    	super(queue,manager);
    	SAMPLES_PER_BIT = 12;
    }

    @Override
    protected int classifySegment(final AudioConfig config) {
		int length = config.length - config.offset;

		RecentLog
				.addMessage(String.valueOf(length) + "/" + symbolCount + "/"
						+ symbolStart);

		// The bounds are 16, 28 and 40. Any length up to 16, zero included, gives one symbol; 17
		// to 28 gives two, 29 to 40 three, and anything longer pushes 0 with bufferSize 0. Each
		// symbol is +1 when config.ready, otherwise -1.
		if (length <= SAMPLES_PER_BIT + 4) {
			pushSymbol(config.ready ? 1 : -1);
			config.bufferSize = 1;
			return 1;
		}

		if (length >= SAMPLES_PER_BIT + 4) {

			if (length <= SAMPLES_PER_BIT * 2 + 4) {
				pushSymbol(config.ready ? 1 : -1);
				pushSymbol(config.ready ? 1 : -1);
				config.bufferSize = 2;
				return 2;
			}

			if (length <= SAMPLES_PER_BIT * 3 + 4) {
				pushSymbol(config.ready ? 1 : -1);
				pushSymbol(config.ready ? 1 : -1);
				pushSymbol(config.ready ? 1 : -1);
				config.bufferSize = 3;
				return 3;
			}

		}

		pushSymbol(0);
		config.bufferSize = 0;
		return 0;
	}       
}
