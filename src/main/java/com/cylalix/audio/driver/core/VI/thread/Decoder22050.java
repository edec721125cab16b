/*
 * Decodes at six samples per bit, turning each segment's length into a run of signed symbols.
 */
package com.cylalix.audio.driver.core.VI.thread;

import com.cylalix.audio.driver.core.VI.util.AudioConfig;

import java.util.LinkedList;

public class Decoder22050 extends SyncFindThread
{
    public Decoder22050(LinkedList queue, DecodeManager manager)
    {
    	super(queue,manager);
    	SAMPLES_PER_BIT = 6;
    }

    @Override
    protected int classifySegment(final AudioConfig config)
    {
    	int length = config.length - config.offset;
    	
    	// With SAMPLES_PER_BIT 6 the bounds are 3, 8, 15 and 20. Up to 3 pushes 0 and leaves
    	// bufferSize unchanged; 4 to 8 gives one symbol, 9 to 15 two, 16 to 20 three, and anything
    	// above pushes 0. Each symbol is +1 when config.ready, otherwise -1.
    	if (length <= SAMPLES_PER_BIT / 2)
    	{
    		pushSymbol(0);
    		return 0;
    	}
    	else if (length <= SAMPLES_PER_BIT * 3 / 2 - 1)
    	{
    		pushSymbol(config.ready ? 1 : -1);
    		config.bufferSize = 1;
    		return 1;
    	}
    	else if (length <= SAMPLES_PER_BIT * 5 / 2)
    	{
    		pushSymbol(config.ready ? 1 : -1);
    		pushSymbol(config.ready ? 1 : -1);
    		config.bufferSize = 2;
    		return 2;
    	}
    	else if (length <= SAMPLES_PER_BIT * 7 / 2 - 1)
    	{
    		pushSymbol(config.ready ? 1 : -1);
    		pushSymbol(config.ready ? 1 : -1);
    		pushSymbol(config.ready ? 1 : -1);
    		config.bufferSize = 3;
    		return 3;
    	}
    	else
    	{
    		pushSymbol(0);
    		config.bufferSize = 0;
    		return 0;
    	}
    }           
}
