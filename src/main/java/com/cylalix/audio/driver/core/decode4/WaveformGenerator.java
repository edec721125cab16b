package com.cylalix.audio.driver.core.decode4;

import com.cylalix.audio.driver.core.IV.common.Profiler;

/**
 * Encodes bytes as a two-level square wave in cells of per samples. Every cell flips level at its
 * midpoint; a 0 also flips at the cell start.
 */
public class WaveformGenerator {

    /**
     * 3号波特率或采样率 11025 下每bit的帧数
     */
    private static final int HEADER_UNIT = 6;

    /**
     * 采样率 44100 下每bit的帧数
     */
    private static final int UNIT_44100 = 24;
    /**
     * 采样率 22050 下每bit的帧数
     */
    private static final int UNIT_22050 = 12;

    /**
     * 不同采样率下  1号波特率
     */
    public static final int TYPE_1 = 1;
    /**
     * 不同采样率下  0号波特率
     */
    public static final int TYPE_0 = 0;
    /**
     * 不同采样率下  3号波特率
     */
    public static final int TYPE_3 = 3;

    /**
     * 不同采样率下  2号波特率
     */
    public static final int TYPE_2 = 2;

    /**
     * 采样率  44100
     */
    public static final int RATE_44100 = 44100;
    /**
     * 采样率  22050
     */
    public static final int RATE_22050 = 22050;
    /**
     * 采样率  11025
     */
    public static final int RATE_11025 = 11025;
    /**
     * 高电平采样值  16383
     */
    private static short highLevel = 16383;
    /**
     * 低电平采样值  -16384
     */
    private static short lowLevel = -16384;
    public static int leadInUnits = 100;
    public static int spareUnits = 100;
    /**
     * preambleUnits and gapUnits size every buffer made here. They are static and shared, so they
     * must not change during an encode, or computeLength and the writers disagree.
     */
    public static int preambleUnits = 64;
    public static int gapUnits = 300;
    public static int extraUnits = 0;
    public static int errorUnits = 0;
    
    /**
     * 写入一个字节 byte数据（其实是一个unsigned byte）类型
     *
     * @param b       一个字节数据 一个unsigned byte
     * @param samples 数据缓冲区
     * @param pos     写入缓冲区的位置
     * @param per     每bit占的 帧数
     * @return 最后的位置，方便链接调用
     */
    private int writeByte(byte b, short[] samples, int pos, int per) {
        // Least significant bit first. The shift is arithmetic, but only the low bit is tested, so
        // sign extension never reaches the 8 bits written.
        for (int i = 0; i < 8; i++, b >>= 1) {
            if ((b & 1) == 1) {
                pos = writeBit(1, samples, pos, per);
            } else {
                pos = writeBit(0, samples, pos, per);
            }
        }
        return pos;
    }

    /**
     * 写入一个Bit 比特 unsigned bit
     *
     * @param bit     一个bit 数据 一个unsigned bit
     * @param samples 数据缓冲区
     * @param pos     写入缓冲区的位置
     * @param per     每bit占的 帧数
     * @return 最后的位置，方便链接调用
     */
    private int writeBit(int bit, short[] samples, int pos, int per) {
        // At pos 0 the cell starts low. A 0 starts opposite the previous sample and a 1 continues
        // it. Anything not equal to highLevel, silence included, counts as low.
        if (pos == 0) {
            return writeLowHigh(samples, pos, per);
        }

        if (bit == 0) {
            if (samples[pos - 1] == highLevel) {
                return writeLowHigh(samples, pos, per);
            } else {
                return writeHighLow(samples, pos, per);
            }
        } else {
            if (samples[pos - 1] == highLevel) {
                return writeHighLow(samples, pos, per);
            } else {
                return writeLowHigh(samples, pos, per);
            }
        }
    }
    
    /**
     * 写入一个Bit 先低后高数据 
     * @param samples 数据缓冲区
     * @param pos     写入缓冲区的位置
     * @param per     每bit占的 帧数
     * @return  最后写入缓冲区的位置
     */
    private int writeLowHigh(short[] samples, int pos, int per) {
        // per / 2 truncates, so with an odd per the second level gets the extra sample; with per 6
        // it is 3 low and 3 high.
        for (int i = 0; i < per; i++) {
            if (i < per / 2) {
                samples[pos + i] = lowLevel;
            } else {
                samples[pos + i] = highLevel;
            }
        }
        return pos + per;
    }

    /**
     * 获得高电平采样值   默认16383
     *
     * @return 高电平采样值 short
     */
    public static short getHighLevel() {
        return highLevel;
    }

    /**
     * 设置高电平采样值
     * @param level 高电平采样值 short
     */
    public static void setHighLevel(short level) {
        // The writers compare earlier samples with highLevel, so changing it mid-buffer makes
        // those samples read as low.
        highLevel = level;
    }
    /**
     * 写入静音数据
     *
     * @param samples 数据缓冲区
     * @param pos     写入缓冲区的位置
     * @param per     每bit占的 帧数
     * @return int 最后的位置，方便链接调用
     */
    private int writeSilence(short[] samples, int pos, int per) {
        for (int i = 0; i < per; i++) {
            if (i < per / 2) {
                samples[pos + i] = 0;
            } else {
                samples[pos + i] = 0;
            }
        }
        return pos + per;
    }

    /**
     * 返回低电平采样值，默认 -16384
     *
     * @return short
     */
    public static short getLowLevel() {
        return lowLevel;
    }

    /**
     * 设置的低电平
     * 
     * @param level 低电平 short
     */
    public static void setLowLevel(short level) {
        lowLevel = level;
    }

    /**
     * 计算编码后所需的采样数
     */
    private int computeLength(int dataLength, int per) {
        // Must match encode's layout. It counts the preamble, a 2-cell start bit per group of up
        // to 4 bytes, 8 cells per byte and 3 stop cells. gapUnits cells are reserved for the
        // trailer. For example, 5 bytes at per 6 give 384 + 1800 + 24 + 240 + 18 = 2466. An empty
        // array still gets one start group.
        int len = 0;
        len += preambleUnits * per;
        len += gapUnits * per;
        int i = 0;
        do {
            len += per * 2;
            for (int j = 0; j < 4 && i < dataLength; i++, j++) {
                len += per * 8;
            }
        } while (i < dataLength);
        len += per * 3;
        return len;
    }

    /**
     * 写入一段先高后低数据
     * 
     * @param samples 数据缓冲区
     * @param pos     写入缓冲区的位置
     * @param per     每bit占的 帧数
     * @return  最后写入缓冲区的位置
     */
    private int writeHighLow(short[] samples, int pos, int per) {
        for (int i = 0; i < per; i++) {
            if (i < per / 2) {
                samples[pos + i] = highLevel;
            } else {
                samples[pos + i] = lowLevel;
            }
        }
        return pos + per;
    }

    /**
     * 根据波特率 和采样率 返回帧长
     *
     * @param rate 波特率
     * @param type 采样率
     * @return int 帧长
     */
    private int getUnitsPerBit(int rate, int type) {
        // TYPE_3 gives 6 at any sample rate. TYPE_0 gives 24, 12 or 6 for 44100, 22050 or 11025,
        // which is 1837.5 cells per second each time. Anything else gives -1.
        int units;
        if (rate == TYPE_3) {
            units = HEADER_UNIT;
        } else if (rate == TYPE_0) {
            if (type == RATE_44100) {
                units = UNIT_44100;
            } else if (type == RATE_22050) {
                units = UNIT_22050;
            } else if (type == RATE_11025) {
                units = HEADER_UNIT;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
        return units;
    }
    
    /**
     * 写入一段高数据
     * 
     * @param samples 数据缓冲区
     * @param pos     写入缓冲区的位置
     * @param per     每bit占的 帧数
     * @return  最后写入缓冲区的位置
     */
    private int writeHigh(short[] samples, int pos, int per) {

        for (int i = 0; i < per; i++) {
            samples[pos + i] = highLevel;
        }
        return pos + per;

    }

    /**
     * 写入一段低数据
     * 
     * @param samples 数据缓冲区
     * @param pos     写入缓冲区的位置
     * @param per     每bit占的 帧数
     * @return  最后写入缓冲区的位置
     */
    private int writeLow(short[] samples, int pos, int per) {

        for (int i = 0; i < per; i++) {
            samples[pos + i] = lowLevel;
        }
        return pos + per;

    }
    
    /**
     * 写入前同步码，其实是多个bit
     * 
     * @param samples 数据缓冲区
     * @param pos     写入缓冲区的位置
     * @param per     每bit占的 帧数
     * @return  最后写入缓冲区的位置
     */
    private int writePreamble(short[] samples, int pos, int per) {
        // All 0 bits, so the level alternates every half cell. With preambleUnits 0, the following
        // start bit would read samples[-1].
        for (int i = 0; i < preambleUnits; i++) {
            pos = writeBit(0, samples, pos, per);
        }
        return pos;
    }
    
    /**
     * 写入几个0 bit 占gapUnits 的7成
     * 写入大约gapUnits3成的静默值 
     * @param samples 数据缓冲区
     * @param pos     写入缓冲区的位置
     * @param per     每bit占的 帧数
     * @return  最后写入缓冲区的位置
     */
    private int writeTrailer(short[] samples, int pos, int per) {
        // The two counts round down separately; with gapUnits 300 they are 210 zero bits and 90
        // silent cells.
        for (int i = 0; i < gapUnits * 7 / 10; i++) {
            pos = writeBit(0, samples, pos, per);
        }
        for (int i = 0; i < gapUnits * 3 / 10; i++) {
            pos = writeSilence(samples, pos, per);
        }
        return pos;
    }
    
    /**
     * 写入开始比特，先根据上一个采样值翻转电平
     * 
     * @param samples 数据缓冲区
     * @param pos     写入缓冲区的位置
     * @param per     每bit占的 帧数
     * @return  最后写入缓冲区的位置
     */
    private int writeStartBit(short[] samples, int pos, int per) {
        // Requires pos > 0. Writes a full cell at the flipped level and then a 0 bit, 2 cells in
        // total, as counted in computeLength.
        if (samples[pos - 1] == highLevel) {
            pos = writeLow(samples, pos, per);
        } else {
            pos = writeHigh(samples, pos, per);
        }

        return writeBit(0, samples, pos, per);
    }
    
    /**
     * 写入停止比特  
     * @param samples 数据缓冲区
     * @param pos     写入缓冲区的位置
     * @param per     每bit占的 帧数
     * @return  最后写入缓冲区的位置
     */
    private int writeStopBit(short[] samples, int pos, int per) {
        // Three full cells of alternating level, starting opposite the previous sample.
        if (samples[pos - 1] == highLevel) {
            pos = writeLow(samples, pos, per);
            pos = writeHigh(samples, pos, per);
            pos = writeLow(samples, pos, per);
        } else {
            pos = writeHigh(samples, pos, per);
            pos = writeLow(samples, pos, per);
            pos = writeHigh(samples, pos, per);
        }
        return pos;
    }
    
    /**
     * 生成空闲波形
     * @param rate     波特率
     * @param type     采样率
     * @return short[] 数据
     */
    public short[] generateIdle(int rate, int type) {
        int per = getUnitsPerBit(rate, type);
        if (per == -1) return null;
        // Preamble plus 6 cells: a 2-cell start bit, one 0 bit and a 3-cell stop bit, with no
        // trailer.
        short[] data = new short[preambleUnits * per + per * 6];
        int pos = 0;
        pos = writePreamble(data, pos, per);
        pos = writeStartBit(data, pos, per);

        pos = writeBit(0, data, pos, per);
        
        pos = writeStopBit(data, pos, per);
        return data;
    }

    /**
     * 编码器
     * @param  dataBytes 输入的字节数组
     * @param  rate     采样率
     * @param  type     波特率
     * @return short[] 数据
     */
    public short[] encode(byte[] dataBytes, int rate, int type) {
        short[] samples;
        Profiler.startEncode();
        int unitsPerBit = getUnitsPerBit(type, rate);
        if (unitsPerBit == -1) {
            return null;
        }
        // Returns null for an unsupported combination. Bytes go in groups of up to 4, each with
        // its own start bit; 9 bytes give 4, 4, 1.
        int len = computeLength(dataBytes.length, unitsPerBit);
        samples = new short[len];

        int pos = 0;
        // The preamble must come first, because the start bit reads samples[pos - 1].
        pos = writePreamble(samples, pos, unitsPerBit);
        int i = 0;
        do {
            pos = writeStartBit(samples, pos, unitsPerBit);
            for (int j = 0; j < 4 && i < dataBytes.length; i++, j++) {
                pos = writeByte(dataBytes[i], samples, pos, unitsPerBit);
            }
        } while (i < dataBytes.length);

        pos = writeStopBit(samples, pos, unitsPerBit);
        writeTrailer(samples, pos, unitsPerBit);
        Profiler.endEncode();
        return samples;
    }

    public short[] generateInverted(int rate, int type) {
        int per = getUnitsPerBit(rate, type);
        if (per == -1) return null;
        // Same size and layout as generateIdle, but the single data bit is a 1.
        short[] data = new short[preambleUnits * per + per * 6];
        int pos = 0;
        pos = writePreamble(data, pos, per);
        pos = writeStartBit(data, pos, per);
        pos = writeBit(1, data, pos, per);

        pos = writeStopBit(data, pos, per);
        return data;
    }
}
