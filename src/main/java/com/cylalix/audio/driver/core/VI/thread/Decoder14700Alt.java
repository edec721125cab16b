/*
 * Behaves exactly as Decoder14700 and adds no overrides.
 */
package com.cylalix.audio.driver.core.VI.thread;

import java.util.LinkedList;

public class Decoder14700Alt extends Decoder14700
{
	public Decoder14700Alt(LinkedList queue, DecodeManager manager)
    {
		super(queue,manager);
    }
}
