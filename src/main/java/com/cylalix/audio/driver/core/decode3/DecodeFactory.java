/*
 * Picks the decoder for a chip mode and sample rate. MODE_A divides the rate by 3675 and MODE_D by
 * 14700, using integer division, and the quotient selects DecodeD14700 (3), DecodeD22050 (6) or
 * DecodeD3675 (12). For example, MODE_A at 22050 gives 6. Any other mode or quotient returns null,
 * which DecodeManager logs as an unsupported pair.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.III.util.Logger;

import java.util.LinkedList;

class DecodeFactory {

	private static final String TAG = "DecodeFactory";

	public static FrameFinder create(int sampleRateHz, int chip, LinkedList<short[]> queue, DecodeManager manager) {
		int div = 0;

		switch (chip) {
		case PulseEncoder.MODE_A:
			div = sampleRateHz / (PulseEncoder.SAMPLE_RATE_11025 / 3);
			break;
		case PulseEncoder.MODE_D:
			div = sampleRateHz / (PulseEncoder.SAMPLE_RATE_44100 / 3);
			break;
		default:
			return null;
		}

		switch (div) {

		case 3: // 11025/3675=3
			Logger.logDebug(TAG, "create D14700 thread!");
			return new DecodeD14700(queue, manager);

		case 5:
			return null;

		case 6: // 22050/3675=6
			Logger.logDebug(TAG, "create D22050 thread!");
			return new DecodeD22050(queue, manager);

		case 9: // 44100/4900=9
			return null;

		case 12: // 44100/3675=12
			Logger.logDebug(TAG, "create D3675 thread!");
			return new DecodeD3675(queue, manager);

		}
		return null;
	}

}
