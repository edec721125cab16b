/*
 * Decodes at three samples per bit. advance finds the next segment, has classifySegment turn its
 * length into one to three symbols, and swaps the two AudioConfig holders so the decoded segment
 * becomes current.
 */
package com.cylalix.audio.driver.core.VI.thread;

import com.cylalix.audio.driver.core.VI.util.AudioConfig;
import com.cylalix.audio.driver.core.VI.util.Profiler;
import com.cylalix.audio.driver.core.VI.util.RecentLog;

import java.util.LinkedList;

public class Decoder14700 extends SyncFindThread
{
	public Decoder14700(LinkedList queue, DecodeManager manager)
    {
	super(queue,manager);
	SAMPLES_PER_BIT = 3;
    }

    @Override
    protected int advance()
    {
    	Profiler.markAnalyseStart();
    	// If no segment is found, or a segment can't be classified, the decode state goes back to
    	// idle.
    	if (findNextSegment() == -1)
    	{
    		setDecodeState(DecodeManager.STATE_IDLE);
    		return 0;
    	}
    	if (classifySegment(nextSegment) == 0)
    	{
    		setDecodeState(DecodeManager.STATE_IDLE);
    		return 0;
    	}
    	nextSegment.enabled = true;
    	// Swapping reuses both holders instead of allocating new ones; samplePos then takes the
    	// length of the segment that was just replaced.
    	AudioConfig temp = currentSegment;
    	currentSegment = nextSegment;
    	nextSegment = temp;
    	samplePos = nextSegment.length;
    	Profiler.markAnalyseEnd();
    	return 0;
    }    
   
    @Override
	protected int classifySegment(final AudioConfig config) {
		int length = config.length - config.offset;

		RecentLog
				.addMessage(String.valueOf(length + 1) + "/" + symbolCount
						+ "/" + symbolStart);

		// The bounds apply to length + 1: up to 4 gives one symbol, up to 7 two, up to 11 three,
		// and anything longer gives 0. Example: length 5 gives 6, so two symbols.
		if (length + 1 <= SAMPLES_PER_BIT + 1) {
			pushSymbol(config.ready ? 1 : -1);
			config.bufferSize = 1;
			return 1;
		}
		if (length + 1 <= SAMPLES_PER_BIT * 2 + 1) {
			pushSymbol(config.ready ? 1 : -1);
			pushSymbol(config.ready ? 1 : -1);
			config.bufferSize = 2;
			return 2;
		}
		if (length + 1 <= SAMPLES_PER_BIT * 3 + 2) {
			pushSymbol(config.ready ? 1 : -1);
			pushSymbol(config.ready ? 1 : -1);
			pushSymbol(config.ready ? 1 : -1);
			config.bufferSize = 3;
			return 3;
		}
		pushSymbol(0);
		config.bufferSize = 0;
		return 0;
	}
           
}
