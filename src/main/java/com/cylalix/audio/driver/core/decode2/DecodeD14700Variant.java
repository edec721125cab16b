package com.cylalix.audio.driver.core.decode2;

import java.util.LinkedList;

public class DecodeD14700Variant extends DecodeD14700 {

	public DecodeD14700Variant(LinkedList<short[]> queue, DecodeManager dm) {
		super(queue, dm);
	}


}
