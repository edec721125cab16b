/*
 * Adds nothing to Decode14700 and decodes exactly as its parent does.
 */
package com.cylalix.audio.driver.core.decode;

import java.util.LinkedList;

public class Decode14700Alt extends Decode14700 {
	public Decode14700Alt(LinkedList lis, DecodeManager sf) {
		super(lis, sf);
	}
}
