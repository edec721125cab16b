/*
 * Turns framed bytes into a square-wave sample array. Each bit spans a fixed number of samples
 * with one level change in the middle, and whether a bit starts high or low depends on its value
 * and on the sample before it. encodeData sizes the array with countSamples, then writes a
 * preamble of 0 bits, groups of up to four bytes each led by a start sequence, a three-level end
 * sequence, and a trailer of 0 bits and silence. buildPreamble and buildIdleWave assemble short
 * fixed waves from the same pieces. Levels and bit counts are static, so a change to them affects
 * every instance.
 */
package com.cylalix.audio.driver.core.decode3;

import com.cylalix.audio.driver.core.III.util.TimingProfiler;

public class PulseEncoder {

	// 编码模式
	public static final int MODE_A = 0;
	public static final int MODE_B = 1;
	public static final int MODE_C = 2;
	public static final int MODE_D = 3;

	public static final int SAMPLE_RATE_44100 = 44100;
	public static final int SAMPLE_RATE_22050 = 22050;
	public static final int SAMPLE_RATE_11025 = 11025;

	static public int initialBits = 100;
	static public int resetBits = 100;
	static public int preambleBits = 64;// 前导bit数
	static public int idleBits = 300;// 结尾bit数
	static public int lis;
	static public int apa;
	static private final int SAMPLES_PER_BIT_11025 = 6;
	static private final int SAMPLES_PER_BIT_22050 = 12;
	static private final int SAMPLES_PER_BIT_44100 = 24;

	/**
	 * encodeBit compares only against highLevel, so a previous sample of lowLevel or 0 both count
	 * as low.
	 */
	static private short highLevel = 16383;
	static private short lowLevel = -16384;

	/**
	 * 编码1个byte，写入samples数组中
	 * 
	 * @param data
	 *            byte
	 * @param samples
	 *            要写入的short数组
	 * @param position
	 *            写入数组的起始位置
	 * @param samplesPerBit
	 *            1bit在数组中需要的数组长度
	 * @return 写入后的数组位置
	 */
	private int encodeByte(byte data, short[] samples, int position, int samplesPerBit) {
		// Bits go out least significant first, so 0x05 yields 1,0,1,0,0,0,0,0; the sign-extending
		// shift does not matter because only the low bit is read in each of the 8 rounds.
		for (int i = 0; i < 8; i++) {
			if ((data & 0x01) == 1) {
				position = encodeBit(1, samples, position, samplesPerBit);			} else {
				position = encodeBit(0, samples, position, samplesPerBit);
			}
			data = (byte) (data >> 1);
		}
		return position;
	}

	/**
	 * 编码1个bit，波形方向取决于bit值和前一个采样的电平
	 * 
	 * @param b
	 *            bit值
	 * @param samples
	 *            要写入的short数组
	 * @param position
	 *            写入数组的起始位置
	 * @param samplesPerBit
	 *            1bit在数组中需要的数组长度
	 * @return 写入后的数组位置
	 */
	private int encodeBit(int b, short[] samples, int position, int samplesPerBit) {
		// The first bit of an array always starts low. After that, a 0 bit starts opposite to the
		// previous sample, which adds a level change at the boundary, and a 1 bit continues the
		// previous level. Example: after a high sample, 0 writes low-high and 1 writes high-low.
		if (position == 0) {
			position = writeLowHigh(samples, position, samplesPerBit);
		} else if (b == 0) {
			if (samples[position - 1] == highLevel) {
				position = writeLowHigh(samples, position, samplesPerBit);
			} else {
				position = writeHighLow(samples, position, samplesPerBit);
			}
		} else if (samples[position - 1] == highLevel)
		{
			position = writeHighLow(samples, position, samplesPerBit);
		} else {
			position = writeLowHigh(samples, position, samplesPerBit);
		}
		return position;
	}

	/**
	 * 写一个周期低电平-高电平
	 * 
	 * @return 写入后的数组位置
	 */
	private int writeLowHigh(short[] samples, int position, int samplesPerBit) {
		// With 6 samples per bit this writes 3 low then 3 high; the array must have samplesPerBit
		// free slots from position.
		for (int i = 0; i < samplesPerBit; i++) {
			if (i < samplesPerBit / 2) {
				samples[position + i] = lowLevel;
			} else {
				samples[position + i] = highLevel;
			}
		}

		return position + samplesPerBit;
	}

	public static short getHighLevel() {
		return highLevel;
	}

	public static void setHighLevel(short level) {
		highLevel = level;
	}

	/**
	 * 写入无声数据
	 * 
	 * @param samples
	 *            要写入的short数组
	 * @param position
	 *            写入数组的起始位置
	 * @param samplesPerBit
	 *            1bit在数组中需要的数组长度
	 * @return 写入后的数组位置
	 */
	private int writeSilence(short[] samples, int position, int samplesPerBit) {
		for (int i = 0; i < samplesPerBit; i++) {
			if (i < samplesPerBit / 2) {
				samples[position + i] = 0;			} else {
				samples[position + i] = 0;
			}
		}
		return position + samplesPerBit;
	}

	public static short getLowLevel() {
		return lowLevel;
	}

	public static void setLowLevel(short level) {
		lowLevel = level;
	}

	/**
	 * 返回生成的声音总数据的长度 = 前导bit长度 + 每4个byte前的2个bit + 数据的长度 + 结尾3个bit + 末尾空白bit长度
	 * 
	 * @param byteCount
	 *            byte数组总长度
	 * @param samplesPerBit
	 *            1bit在数组中需要的数组长度
	 * @return 共需要多少short数组长度用来保存
	 */
	private int countSamples(int byteCount, int samplesPerBit) {
		// The total must match exactly what encodeData writes. Example with 5 bytes at 6 samples
		// per bit: 384 preamble + 2 groups of 12 + 5 × 48 + 18 end + 1800 trailer = 2466. With 0
		// bytes the do-while still counts one start sequence.
		int samplesPerBlock = 0;
		int samplesPerIdle = 0;
		int samplesPerByte = 0;
		int samplesPerOther = 0;
		int samplesPerOverSpace = 0;

		samplesPerBlock = preambleBits * samplesPerBit;
		samplesPerIdle = idleBits * samplesPerBit;
		samplesPerByte = 2 * samplesPerBit;
		samplesPerOther = 3 * samplesPerBit;

		// 前导bit长度 + 每组byte前的2个bit + 数据的长度（包含crc）
		int totalSamples = 0 + samplesPerBlock;

		int cout2 = 0;
		do {
			totalSamples += samplesPerByte;// 加上每组byte之前的起始位
			for (int j2 = 0; j2 < 4; j2++) {// 每组4个byte
				if (cout2 >= byteCount) {
					break;
				}
				totalSamples += 8 * samplesPerBit;
				cout2++;
			}
		} while (cout2 < byteCount);
		totalSamples += samplesPerOther;
		totalSamples += samplesPerIdle;
		return totalSamples;
	}

	private int writeHighLow(short[] samples, int position, int samplesPerBit) {
		for (int i = 0; i < samplesPerBit; i++) {
			if (i < samplesPerBit / 2) {
				samples[position + i] = highLevel;
			} else {
				samples[position + i] = lowLevel;
			}
		}
		return position + samplesPerBit;
	}

	/**
	 * 
	 * @param mode
	 *            模式
	 * @param sampleHz
	 *            采样率
	 * @return 1bit声音数据需要用多少short数据保存
	 */
	private int bitLength(int mode, int sampleHz) {
		// MODE_D always uses 6 samples per bit whatever the rate. MODE_A picks 24, 12 or 6 for
		// 44100, 22050 or 11025. Every other pair gives -1, which the public builders turn into
		// null.
		if (mode == MODE_D) {
			return SAMPLES_PER_BIT_11025;// 1次HL=1bit保存需要6个short
		}
		if (mode == MODE_A) {
			if (sampleHz == SAMPLE_RATE_44100)
				return SAMPLES_PER_BIT_44100;
			if (sampleHz == SAMPLE_RATE_22050)
				return SAMPLES_PER_BIT_22050;
			if (sampleHz == SAMPLE_RATE_11025) {
				return SAMPLES_PER_BIT_11025;
			}
		}
		return -1;
	}

	/**
	 * 写入高电平
	 * 
	 * 用于起始位和结束位
	 * 
	 * @param samples
	 *            要写入的short数组
	 * @param position
	 *            写入数组的起始位置
	 * @param samplesPerBit
	 *            1bit在数组中需要的数组长度
	 * @return 写入后的数组位置
	 */
	private int writeHigh(short[] samples, int position, int samplesPerBit) {
		for (int i = 0; i < samplesPerBit; i++) {
			samples[(position + i)] = highLevel;
		}
		return position + samplesPerBit;
	}

	/**
	 * 写入低电平
	 * 
	 * @param samples
	 *            要写入的short数组
	 * @param position
	 *            写入数组的起始位置
	 * @param samplesPerBit
	 *            1bit在数组中需要的数组长度
	 * @return 写入后的数组位置
	 */
	private int writeLow(short[] samples, int position, int samplesPerBit) {
		for (int i = 0; i < samplesPerBit; i++) {
			samples[(position + i)] = lowLevel;
		}
		return position + samplesPerBit;
	}

	/**
	 * 生成前导位，共preambleBits个0 bit
	 * 
	 * @param samples
	 *            要写入的short数组
	 * @param position
	 *            写入数组的起始位置
	 * @param samplesPerBit
	 *            1bit在数组中需要的数组长度
	 * @return 写入后的数组位置
	 */
	private int writePreamble(short[] samples, int position, int samplesPerBit) {
		// The first preamble bit starts low when position is 0, and each following 0 bit flips the
		// level at its boundary.
		for (int i = 0; i < preambleBits; i++) {
			position = encodeBit(0, samples, position, samplesPerBit);		}
		return position;
	}

	/**
	 * 写入结尾: idleBits的70%为0 bit，其余30%为无声数据
	 * 
	 * @param samples
	 * @param position
	 * @param samplesPerBit
	 * @return 写入后的数组位置
	 */
	private int writeTrailer(short[] samples, int position, int samplesPerBit) {
		// Integer arithmetic: with idleBits 300 this gives 210 zero bits and 90 silent bits, the
		// 300 countSamples reserves. With idleBits 15 it gives 10 + 4, and the last bit's slots
		// stay at 0.
		for (int i = 0; i < 7 * idleBits / 10; i++) {
			position = encodeBit(0, samples, position, samplesPerBit);		}

		for (int i = 0; i < 3 * idleBits / 10; i++) {
			position = writeSilence(samples, position, samplesPerBit);		}

		return position;
	}

	/**
	 * 在每组byte[]之前的写电平
	 * 
	 * @param samples
	 *            要写入的short数组
	 * @param position
	 *            写入数组的起始位置
	 * @param samplesPerBit
	 *            1bit在数组中需要的数组长度
	 * @return 写入后的数组位置
	 */
	private int writeStartSequence(short[] samples, int position, int samplesPerBit) {
		int postionNew = position;
		// Needs position above 0 because it reads the previous sample. It writes one full bit at
		// the opposite level and then a 0 bit, 2 bits in all, as countSamples assumes.
		if (samples[(postionNew - 1)] == highLevel) {
			postionNew = writeLow(samples, position, samplesPerBit);
		} else {
			postionNew = writeHigh(samples, position, samplesPerBit);
		}

		return encodeBit(0, samples, postionNew, samplesPerBit);
	}

	/**
	 * 全部数据写入完毕后，写入3个bit长度的结束电平
	 * 
	 * @param samples
	 * @param position
	 * @param samplesPerBit
	 * @return 写入后的数组位置
	 */
	private int writeEndSequence(short[] samples, int position, int samplesPerBit) {
		// Three full-bit levels that alternate, starting opposite to the previous sample: after a
		// high sample it writes low, high, low.
		if (samples[(position - 1)] == highLevel) {
			return writeLow(samples, writeHigh(samples, writeLow(samples, position, samplesPerBit), samplesPerBit), samplesPerBit);
		}
		return writeHigh(samples, writeLow(samples, writeHigh(samples, position, samplesPerBit), samplesPerBit), samplesPerBit);
	}

	/**
	 * 生成发送数据
	 * 
	 * @param data
	 *            发送的byte[]数据,已经追加crc,组装过
	 * @param sampleHz
	 *            采样率
	 * @param mode
	 *            模式
	 * @return short[] 声音数据
	 */
	public short[] encodeData(byte[] data, int sampleHz, int mode) {
		TimingProfiler.markEncodeStart();// 统计
		short[] samples = null;// 所有的声音数据
		int samplesSize = 0;// 所有的声音数据的长度
		// An unsupported pair returns null before markEncodeEnd, so the end mark is skipped.
		int bitLength = bitLength(mode, sampleHz);
		if (bitLength == -1) {
			return null;
		}
		// 传入byte数组data和一个1bit需要的声音数组长度, 返回所有的声音数据的长度
		samplesSize = countSamples(data.length, bitLength);
		samples = new short[samplesSize];

		int cout = 0;
		int j = 0;
		int k = 0;
		int i = writePreamble(samples, cout, bitLength);// 返回64个bit写入后的short数组位置
		// The do-while writes at least one start sequence even for empty data, as countSamples
		// counts. k carries across groups, so each byte is encoded once, at most 4 per group.
		do {
			i = writeStartSequence(samples, i, bitLength);// 每组4个byte前写入起始位
			for (j = 0; j < 4; j++) {// 每组4个byte
				if (k >= data.length) {
					break;
				}
				byte b = data[k];
				i = encodeByte(b, samples, i, bitLength);// 返回8个bit写入后的short数组位置
				k++;
			}
		} while (k < data.length);

		// The trailer follows the end sequence, and the final position equals samplesSize when
		// countSamples and the writers agree.
		i = writeTrailer(samples, writeEndSequence(samples, i, bitLength), bitLength);
		TimingProfiler.markEncodeEnd();
		return samples;
	}

	/**
	 * 在后台循环时，使用的发送preamble
	 * 
	 * @param mode
	 *            模式
	 * @param sampleHz
	 *            采样率
	 * @return short[] 声音数据
	 */
	public short[] buildPreamble(int mode, int sampleHz) {
		short[] samples = null;

		int bitLength = bitLength(mode, sampleHz);
		if (bitLength == -1) {
			return null;
		}
		// Sized for preambleBits plus 6 bits: 2 for the start, 1 for the one bit and 3 for the
		// end, e.g. 420 samples at 6 per bit. Unlike encodeData, there is no trailer.
		int i = preambleBits * bitLength;
		int k = bitLength * 6;

		int m = i + 0 + k;
		samples = new short[m];

		int n = encodeBit(1, samples, writeStartSequence(samples, writePreamble(samples, 0, bitLength), bitLength), bitLength);
		writeEndSequence(samples, n, bitLength);

		return samples;
	}

	/**
	 * Same layout and size as buildPreamble, but a 0 bit follows the start sequence instead of a 1
	 * bit.
	 */
	public short[] buildIdleWave(int mode, int sampleHz) {
		short[] samples = null;
		int k;
		int n, j, i;
		int bitLength = bitLength(mode, sampleHz);
		if (bitLength == -1) {
			return null;
		}

		j = preambleBits * bitLength;
		i = bitLength * 6;

		k = 0 + j + i;
		samples = new short[k];

		n = encodeBit(0, samples, writeStartSequence(samples, writePreamble(samples, 0, bitLength), bitLength), bitLength);
		writeEndSequence(samples, n, bitLength);

		return samples;

	}
}
