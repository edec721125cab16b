/*
 * Turns bytes into 16-bit PCM for the audio link using a two-level code in which every bit spans
 * sampleRatio samples and changes level mid-bit. A 0 bit also changes level at its start, while a
 * 1 bit keeps the previous level across the boundary, so encodeBit must read the last written
 * sample. encodeData writes a preamble of zero bits, a sync header before each group of up to four
 * bytes sent low bit first, an end marker and a trailer; computePreambleLength sizes the array to
 * exactly that. buildPreamble and buildInvertedPreamble emit a short preamble-only frame ending in
 * a 0 or a 1 bit.
 */
package com.cylalix.audio.driver.core.stream.thread;

import com.cylalix.audio.driver.core.util3.Profiler;

/**
 * 音频编码.
 */
public class WaveEncoder {
	public static int LEAD_IN = 100;
	public static int LEAD_OUT = 100;
	/**
	 * Number of 0 bits at the beginning of all transmissions.
	 */
	public static int PREAMBLE_REPEAT = 64;

	/**
	 * Number of bit units in the trailer.
	 */
	public static int SYNC_UNITS = 300;
	public static int reserved1 = 0;
	public static int reserved2 = 0;

	public static final int MODE_ZERO = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;

	public static final int RATE_44100 = 44100;
	public static final int RATE_22050 = 22050;
	public static final int RATE_11025 = 11025;

	/**
	 * samples per bit
	 */
	private static final int BITS_6 = 6;
	private static final int BITS_24 = 24;
	private static final int BITS_12 = 12;
	  
	  
	/**
	 * Levels are static and shared by all instances. LOW_LEVEL is derived once at class load, so
	 * setHighLevel leaves it unchanged.
	 */
	private static short HIGH_LEVEL = (short) 16383;
	private static short LOW_LEVEL = (short) -(HIGH_LEVEL + 1);

	
	
	/**
	 * 输出处理后的采样值
	 * @param data	- 输入原始字节
	 * @param output- 输出
	 * @param offset- 输出的索引位置
	 * @param sampleRatio
	 * @return 		- 字节值已经处理为采样值后, 下一次继续处理的输出索引位置
	 */
	private int encodeByte(byte data, short[] output, int offset, int sampleRatio) {
		// Bits go out least significant first. The shift on a signed byte only moves higher bits
		// down, so the eight reads cover every original bit.
		for (int i = 0; i < 8; i++) {
			if ((data & 1) == 1) {
				offset = encodeBit(1, output, offset, sampleRatio);
			} else {
				offset = encodeBit(0, output, offset, sampleRatio);
			}
			data >>= 1;
		}
		return offset;
	}

	
	/**
	 * Writes one bit; the transition chosen depends on the bit and on the previous sample.
	 */
	private int encodeBit(int bit, short[] output, int offset, int sampleRatio) {
		// The first bit has no previous sample and is always low-then-high.
		if (offset == 0) {
			return writeLowThenHigh(output, offset, sampleRatio);
		}

		// Example with sampleRatio 6 after a HIGH sample: a 0 gives LLLHHH, changing level at the
		// boundary; a 1 gives HHHLLL, extending the HIGH run across the boundary.
		if (bit == 0) {
			if (output[offset - 1] == HIGH_LEVEL) {
				return writeLowThenHigh(output, offset, sampleRatio);
			}
			return writeHighLow(output, offset, sampleRatio);
		} else {
			if (output[offset - 1] == HIGH_LEVEL) {
				return writeHighLow(output, offset, sampleRatio);
			}
			return writeLowThenHigh(output, offset, sampleRatio);
		}
	}

	
	
	
	
	
	
	/*
	 * *************************************************************************
	 * **************************************
	 * 
	 * Writers
	 * 
	 * *************************************************************************
	 * **************************************
	 */

	
	private int writeLowThenHigh(short[] output, int offset, int sampleRatio) {
		// The first sampleRatio/2 samples are low. With the even ratios from getSamplesPerBit,
		// both halves are equal.
		for (int i = 0; i < sampleRatio; i++) {
			if (i < sampleRatio / 2) {
				output[offset + i] = LOW_LEVEL;
			} else {
				output[offset + i] = HIGH_LEVEL;
			}
		}
		return offset + sampleRatio;
	}

	/**
	 * get the HighLevel
	 * 
	 * @return HighLevel
	 */
	public static short getHighLevel() {
		return HIGH_LEVEL;
	}

	/**
	 * set the HighLevel
	 * 
	 * @param highLevel
	 *            the HighLevel value
	 */
	public static void setHighLevel(short highLevel) {
		HIGH_LEVEL = highLevel;
	}
	
	
	/**
	 * Fills one bit slot with silence; both branches write 0.
	 */
	private int writeZeros(short[] output, int offset, int sampleRatio) {
		for (int i = 0; i < sampleRatio; i++) {
			if (i < sampleRatio / 2) {
				output[offset + i] = (short) 0;
			} else {
				output[offset + i] = (short) 0;
			}
		}
		return offset + sampleRatio;
	}

	
	public static short getLowLevel() {
		return LOW_LEVEL;
	}
	
	/**
	 * set the LowLevel
	 * 
	 * @param lowLevel
	 *            the LowLevel value
	 */
	public static void setLowLevel(short lowLevel) {
		LOW_LEVEL = lowLevel;
	}
	
	
	
	/**
	 * Mirrors encodeData: 64 preamble bits, SYNC_UNITS trailer slots, 2 slots per sync header, 8
	 * per byte and 3 for the end. Example: 5 bytes at ratio 6 gives 384+1800, then 4 bytes plus
	 * header 204, 1 byte plus header 60, end 18, for a total of 2466. Empty data still counts one
	 * header because the do-while runs once.
	 */
	private int computePreambleLength(int dataLength, int sampleRatio) {
		int samples = PREAMBLE_REPEAT * sampleRatio;
		samples += SYNC_UNITS * sampleRatio;
		// 每4个字节,加上一个同步帧
		int width = 4;
		int pos = 0;
		do {
			for (int i = 0, len = sampleRatio * 8; i < width && pos < dataLength; i++, pos++) {
				samples = samples + len;
			}
			samples += sampleRatio * 2;
		} while (pos < dataLength);
		samples += sampleRatio * 3;
		return samples;
	}
	
	
	
	private int writeHighLow(short[] output, int offset, int sampleRatio) {
		for (int i = 0; i < sampleRatio; i++) {
			if (i < sampleRatio / 2) {
				output[offset + i] = HIGH_LEVEL;
			} else {
				output[offset + i] = LOW_LEVEL;
			}
		}
		return offset + sampleRatio;
	}

	
	
	private int writeHigh(short[] output, int offset, int sampleRatio) {
		for (int i = 0; i < sampleRatio; i++) {
			output[offset + i] = HIGH_LEVEL;
		}
		return offset + sampleRatio;
	}
	

	private int writeLow(short[] output, int offset, int sampleRatio) {
		for (int i = 0; i < sampleRatio; i++) {
			output[offset + i] = LOW_LEVEL;
		}
		return offset + sampleRatio;
	}

	
	private int writePreamble(short[] output, int offset, int sampleRatio) {
		for (int i = 0; i < PREAMBLE_REPEAT; i++) {
			offset = encodeBit(0, output, offset, sampleRatio);
		}
		return offset;
	}

	
	/**
	 * Integer 7/10 and 3/10 of SYNC_UNITS. For 300 that is 210 zero bits, then 90 silent slots.
	 */
	private int writeTrailer(short[] output, int offset, int sampleRatio) {
		for (int i = 0, len = SYNC_UNITS * 7 / 10; i < len; i++) {
			offset = encodeBit(0, output, offset, sampleRatio);
		}
		for (int i = 0, len = SYNC_UNITS * 3 / 10; i < len; i++) {
			offset = writeZeros(output, offset, sampleRatio);
		}
		return offset;
	}
	
	

	
	/**
	 * Needs offset > 0. Writes one flat slot at the level opposite the last sample, then a 0 bit.
	 */
	private int writeSyncHeader(short[] output, int offset, int sampleRatio) {
		if (output[offset - 1] == HIGH_LEVEL) {
			offset = writeLow(output, offset, sampleRatio);
		} else {
			offset = writeHigh(output, offset, sampleRatio);
		}
		return encodeBit(0, output, offset, sampleRatio);
	}

	
	
	
	/**
	 * Three flat slots that alternate, starting opposite the last sample; after HIGH this is LOW,
	 * HIGH, LOW.
	 */
	private int writeEnd(short[] output, int offset, int sampleRatio) {
		if (output[offset - 1] == HIGH_LEVEL) {
			return writeLow(output, writeHigh(output, writeLow(output, offset,
					sampleRatio), sampleRatio), sampleRatio);
		} else {
			return writeHigh(output, writeLow(output, writeHigh(output, offset,
					sampleRatio), sampleRatio), sampleRatio);
		}
	}

	
	/**
	 * MODE_ZERO picks 24, 12 or 6 samples per bit for 44100, 22050 or 11025 Hz, and MODE_THREE is
	 * 6 at any rate. Anything else stays -1, which callers turn into a null result.
	 */
	private int getSamplesPerBit(int baudRate, int sampleRate) {
		int sampleRatio = -1;
		switch (baudRate) {
		case MODE_ZERO:
			if (sampleRate == RATE_44100) {
				sampleRatio = BITS_24;
			} else if (sampleRate == RATE_22050) {
				sampleRatio = BITS_12;
			} else if (sampleRate == RATE_11025) {
				sampleRatio = BITS_6;
			}

			break;
		case MODE_ONE:
		case MODE_TWO:
			break;
		case MODE_THREE:
			sampleRatio = BITS_6;
			break;
		default:
			break;
		}
		return sampleRatio;
	}


	
	
	public short[] buildPreamble(int baudRate, int sampleRate) {
		int samplesPerBit = getSamplesPerBit(baudRate, sampleRate);
		if (samplesPerBit == -1) {
			return null;
		}

		// 64 preamble bits plus the sync header (2), one bit and the end (3) fill the array
		// exactly.
		int nLength = PREAMBLE_REPEAT * samplesPerBit + samplesPerBit * 6;
		short[] output = new short[nLength];

		int offset = 0;
		offset = writePreamble(output, offset, samplesPerBit);

		offset = writeSyncHeader(output, offset, samplesPerBit);
		offset = encodeBit(0, output, offset, samplesPerBit);
		offset = writeEnd(output, offset, samplesPerBit);
		return output;
	}

	
	/**
	 * 音频编码
	 * 
	 * @param data 待编码播放的数据
	 * @param sampleRate 指定采样率，44100，22050，11025
	 * @param baudRate 波特率模式，0 或 3
	 * @return 编码后的采样值; 模式与采样率不匹配时返回 null
	 */
	public short[] encodeData(final byte[] data, int sampleRate, int baudRate) {

		Profiler.markEncodeStart();

		// 数据采样率与相应发送协议匹配标志
		int samplesPerBit = getSamplesPerBit(baudRate, sampleRate);
		if (samplesPerBit == -1) {
			return null;
		}
		// Sized exactly, so any change to the writers below must be matched in
		// computePreambleLength.
		int nLength = computePreambleLength(data.length, samplesPerBit);
		short[] output = new short[nLength];

		int offset = writePreamble(output, 0, samplesPerBit);

		// 每4个字节,加上一个同步帧
		int j = 0;
		// A sync header precedes each group of up to four bytes, and one is written even for empty
		// data.
		do {
			// 同步帧
			offset = writeSyncHeader(output, offset, samplesPerBit);
			// 每个字节的编码,低位优先
			for (int i = 0; i < 4 && j < data.length; i++, j++) {
				offset = encodeByte(data[j], output, offset, samplesPerBit);
			}
		} while (j < data.length);

		offset = writeEnd(output, offset, samplesPerBit);
		// The trailer is the last writer, so its return value is not needed.
		writeTrailer(output, offset, samplesPerBit);

		Profiler.markEncodeEnd();

		return output;
	}


	
	/**
	 * Same layout as buildPreamble, except the bit before the end marker is a 1.
	 */
	public short[] buildInvertedPreamble(int baudRate, int sampleRate) {
		int samplesPerBit = getSamplesPerBit(baudRate, sampleRate);
		if (samplesPerBit == -1) {
			return null;
		}

		int nLength = PREAMBLE_REPEAT * samplesPerBit + samplesPerBit * 6;
		short[] output = new short[nLength];

		int offset = 0;
		offset = writePreamble(output, offset, samplesPerBit);

		offset = writeSyncHeader(output, offset, samplesPerBit);
		offset = encodeBit(1, output, offset, samplesPerBit);
		offset = writeEnd(output, offset, samplesPerBit);
		return output;
	}


	

}
