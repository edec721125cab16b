package com.cylalix.audio.driver.core.D.decode;

import com.cylalix.audio.driver.core.D.util.DecodeHooks;

/**
 * 脉冲-音频信号编码器。
 * <p>
 * 本类将原始字节数据转换为脉冲编码的音频采样数组。每个字节按低位在前拆分为 8 个比特，
 * 每个比特编码为一段高低电平交替的脉冲，并在前后加上前导码、分隔符、结束符与尾部静默。
 * </p>
 */
public class PulseEncoder {
    public static int preLength = 100;
    public static int endLength = 100;
    /** 前导码中 0 比特的数量 */
    public static int LEAD_SYMBOLS = 64;
    /** 帧尾部符号数量（7/10 为 0 比特，3/10 为静音） */
    public static int TRAIL_SYMBOLS = 300;

    public static int lastEncodedLength = 0;
    public static int lastDecodedLength = 0;
    /** 标准模式，需结合 {@link #RATE_44100}/{@link #RATE_22050}/{@link #RATE_11025} 采样率使用 */
    public static final int MODE_STANDARD = 0;
    public static final int MODE_FAST = 1;
    public static final int MODE_SLOW = 2;
    /** 14700 模式，与采样率无关 */
    public static final int MODE_LOW_RATE = 3;

    /** 44100 采样率 */
    public static final int RATE_44100 = 44100;
    /** 22050 采样率 */
    public static final int RATE_22050 = 22050;
    /** 11025 采样率 */
    public static final int RATE_11025 = 11025;
    /** 11025 采样率及 14700 模式下每个位的采样数 */
    private static final int SAMPLES_PER_BIT_LOW = 6;
    /** 44100 采样率下每个位的采样数 */
    private static final int SAMPLES_PER_BIT_HIGH = 24;
    /** 22050 采样率下每个位的采样数 */
    private static final int SAMPLES_PER_BIT_MID = 12;
    /** 高电平采样值（默认 16383） */
    private static short HIGH_LEVEL = (short) 16383;
    /** 低电平采样值（默认 -16384） */
    private static short LOW_LEVEL = (short) -16384;

    /**
     * 将单个字节的 8 个比特（低位在前）依次编码写入采样数组。
     *
     * @param value     待编码的字节值
     * @param samples   目标采样数组
     * @param offset    当前写入位置
     * @param perBit    单个比特的采样点数
     * @return 编码后新的偏移量
     */
    private int encodeByte(byte value, short[] samples, int offset, int perBit) {
        for (int i = 0; i < 8; i++) {
            if ((value & 1) == 1) {
                offset = encodeBit(1, samples, offset, perBit);
            } else {
                offset = encodeBit(0, samples, offset, perBit);
            }
            value = (byte) (value >> 1);
        }
        return offset;
    }

    /**
     * 编码单个比特。
     * <p>
     * 每个比特为半段一种电平、半段另一种电平的脉冲。比特 0 的起始电平与前一采样相反，
     * 比特 1 的起始电平与前一采样相同；写在数组开头时总是先低后高。
     * </p>
     *
     * @param bit    比特值（0 或 1）
     * @param samples 目标采样数组
     * @param offset  当前写入位置
     * @param perBit  单比特采样点数
     * @return 编码后新的偏移量
     */
    private int encodeBit(int bit, short[] samples, int offset, int perBit) {
        if (offset == 0) {
            return writeLowThenHigh(samples, offset, perBit);
        }
        if (bit == 0) {
            if (samples[offset - 1] == HIGH_LEVEL) {
                return writeLowThenHigh(samples, offset, perBit);
            }
            return writeHighThenLow(samples, offset, perBit);
        }
        if (samples[offset - 1] == HIGH_LEVEL) {
            return writeHighThenLow(samples, offset, perBit);
        }
        return writeLowThenHigh(samples, offset, perBit);
    }

    /**
     * 写入一段低电平后跟高电平的脉冲序列。
     *
     * @param samples 目标采样数组
     * @param offset  当前写入位置
     * @param perBit  脉冲总采样点数
     * @return 写入后的新偏移量
     */
    private int writeLowThenHigh(short[] samples, int offset, int perBit) {
        for (int i = 0; i < perBit; i++) {
            if (i < (int) (((float) perBit) / 2.0f)) {
                samples[offset + i] = LOW_LEVEL;
            } else {
                samples[offset + i] = HIGH_LEVEL;
            }
        }
        return offset + perBit;
    }

    /**
     * 获取高电平采样值。
     *
     * @return 高电平值
     */
    public static short getHighLevel() {
        return HIGH_LEVEL;
    }

    /**
     * 设置高电平采样值。
     *
     * @param highLevel 新的高电平值
     */
    public static void setHighLevel(short highLevel) {
        HIGH_LEVEL = highLevel;
    }

    /**
     * 填充一段零值采样（静音）。
     *
     * @param samples 目标采样数组
     * @param offset  当前写入位置
     * @param value   填充的采样点数
     * @return 写入后的新偏移量
     */
    private int fillZero(short[] samples, int offset, int value) {
        for (int i = 0; i < value; i++) {
            if (i < value / 2) {
                samples[offset + i] = 0;
            } else {
                samples[offset + i] = 0;
            }
        }
        return offset + value;
    }

    /**
     * 获取低电平采样值。
     *
     * @return 低电平值
     */
    public static short getLowLevel() {
        return LOW_LEVEL;
    }

    /**
     * 设置低电平采样值。
     *
     * @param lowLevel 新的低电平值
     */
    public static void setLowLevel(short lowLevel) {
        LOW_LEVEL = lowLevel;
    }

    /**
     * 计算完整帧编码后的采样数组长度。
     * <p>
     * 包含前导码、数据区（每 4 字节一组，每组前加分隔符）、结束符和尾部的总采样点数。
     * </p>
     *
     * @param dataLength 有效载荷字节数
     * @param perBit     单个比特的采样点数
     * @return 帧采样数组的总长度
     */
    private int calcFrameLength(int dataLength, int perBit) {
        int length = LEAD_SYMBOLS * perBit + TRAIL_SYMBOLS * perBit;
        int byteIndex = 0;
        do {
            length += perBit * 2;  // 每组数据前的分隔符
            for (int j = 0; j < 4 && byteIndex < dataLength; j++) {
                length += perBit * 8;  // 8 比特
                byteIndex++;
            }
        } while (byteIndex < dataLength);
        length += perBit * 3;  // 结束符
        return length;
    }

    /**
     * 写入一段高电平后跟低电平的脉冲序列。
     *
     * @param samples   目标采样数组
     * @param offset    当前写入位置
     * @param microsecond 脉冲总采样点数
     * @return 写入后的新偏移量
     */
    private int writeHighThenLow(short[] samples, int offset, int microsecond) {
        for (int i = 0; i < microsecond; i++) {
            if (i < (int) (((float) microsecond) / 2.0f)) {
                samples[offset + i] = HIGH_LEVEL;
            } else {
                samples[offset + i] = LOW_LEVEL;
            }
        }
        return offset + microsecond;
    }

    /**
     * 获取单个比特的采样点数。
     *
     * @param rateMode    调制模式
     * @param sampleRate  采样率（仅标准模式使用）
     * @return 每个比特的采样点数，不支持的组合返回 -1
     */
    private int getSamplesPerBit(int rateMode, int sampleRate) {
        if (rateMode == MODE_LOW_RATE) return SAMPLES_PER_BIT_LOW;
        if (rateMode == MODE_STANDARD) {
            if (sampleRate == RATE_44100) return SAMPLES_PER_BIT_HIGH;
            if (sampleRate == RATE_22050) return SAMPLES_PER_BIT_MID;
            if (sampleRate == RATE_11025) return SAMPLES_PER_BIT_LOW;
        }
        return -1;
    }

    /**
     * 填充一段高电平。
     *
     * @param samples 目标采样数组
     * @param offset  当前写入位置
     * @param length  填充的采样点数
     * @return 写入后的新偏移量
     */
    private int fillHigh(short[] samples, int offset, int length) {
        for (int i = 0; i < length; i++) {
            samples[offset + i] = HIGH_LEVEL;
        }
        return offset + length;
    }

    /**
     * 填充一段低电平。
     *
     * @param samples 目标采样数组
     * @param offset  当前写入位置
     * @param length  填充的采样点数
     * @return 写入后的新偏移量
     */
    private int fillLow(short[] samples, int offset, int length) {
        for (int i = 0; i < length; i++) {
            samples[offset + i] = LOW_LEVEL;
        }
        return offset + length;
    }

    /**
     * 写入前导码：{@link #LEAD_SYMBOLS} 个连续的 0 比特。
     *
     * @param samples 目标采样数组
     * @param offset  当前写入位置
     * @param perBit  单个比特采样点数
     * @return 写入后的新偏移量
     */
    private int writePreamble(short[] samples, int offset, int perBit) {
        for (int i = 0; i < LEAD_SYMBOLS; i++) {
            offset = encodeBit(0, samples, offset, perBit);
        }
        return offset;
    }

    /**
     * 写入帧尾部：{@link #TRAIL_SYMBOLS} 的 7/10 为 0 比特，其余 3/10 为静音。
     *
     * @param samples 目标采样数组
     * @param offset  当前写入位置
     * @param perBit  单比特采样点数
     * @return 写入后的新偏移量
     */
    private int writeTrailer(short[] samples, int offset, int perBit) {
        int i = 0;
        for (int i2 = 0; i2 < ((TRAIL_SYMBOLS * 7) / 10); i2++) {
            offset = encodeBit(0, samples, offset, perBit);
        }
        while (i < ((TRAIL_SYMBOLS * 3) / 10)) {
            offset = fillZero(samples, offset, perBit);
            i++;
        }
        return offset;
    }

    /**
     * 写入分隔符。
     * <p>
     * 先填充一段与前一采样电平相反的电平，再编码一个 0 比特。
     * </p>
     *
     * @param samples 目标采样数组
     * @param offset  当前写入位置
     * @param perBit  单比特采样点数
     * @return 写入后的新偏移量
     */
    private int writeSeparator(short[] samples, int offset, int perBit) {
        if (samples[offset - 1] == HIGH_LEVEL) {
            offset = fillLow(samples, offset, perBit);
        } else {
            offset = fillHigh(samples, offset, perBit);
        }
        return encodeBit(0, samples, offset, perBit);
    }

    /**
     * 写入结束符：三段交替的电平，起始电平与前一采样相反。
     *
     * @param samples 目标采样数组
     * @param offset  当前写入位置
     * @param perBit  单比特采样点数
     * @return 写入后的新偏移量
     */
    private int writeEnd(short[] samples, int offset, int perBit) {
        if (samples[offset - 1] == HIGH_LEVEL) {
            offset = fillLow(samples, offset, perBit);
            offset = fillHigh(samples, offset, perBit);
            return fillLow(samples, offset, perBit);
        }
        offset = fillHigh(samples, offset, perBit);
        offset = fillLow(samples, offset, perBit);
        return fillHigh(samples, offset, perBit);
    }

    /**
     * 构建不含数据的短帧（前导码、分隔符、一个 0 比特、结束符）。
     *
     * @param rateMode   调制模式
     * @param sampleRate 采样率
     * @return 采样数组，不支持的组合返回 null
     */
    public short[] buildPreamble(int rateMode, int sampleRate) {
        int perBit = getSamplesPerBit(rateMode, sampleRate);
        if (perBit == -1) {
            return null;
        }
        int length = LEAD_SYMBOLS * perBit + (perBit * 6);
        short[] preambleSamples = new short[length];
        int offset = writePreamble(preambleSamples, 0, perBit);
        short[] preambleSamples2 = preambleSamples;
        int offset2 = offset;
        offset = writeSeparator(preambleSamples2, offset2, perBit);
        offset2 = offset;
        offset = encodeBit(0, preambleSamples2, offset2, perBit);
        offset2 = offset;
        writeEnd(preambleSamples2, offset2, perBit);
        return preambleSamples2;
    }

    /**
     * 编码完整数据帧为音频采样数组。
     * <p>
     * 编码流程：
     * <ol>
     *   <li>根据 rateMode 和 sampleRate 确定每比特采样数</li>
     *   <li>写入前导码（连续的 0 比特）</li>
     *   <li>每 4 字节为一组，每组前写入分隔符</li>
     *   <li>写入结束符和帧尾部</li>
     * </ol>
     * </p>
     *
     * @param data       待编码的原始字节数据
     * @param sampleRate 采样率
     * @param rateMode   调制模式
     * @return 编码后的采样数组，不支持的组合返回 null
     */
    public short[] encodeFrame(byte[] data, int sampleRate, int rateMode) {
        DecodeHooks.beginEncode();
        int perBit = getSamplesPerBit(rateMode, sampleRate);
        if (perBit == -1) {
            return null;
        }
        int byteIndex;
        short[] pulseSamples = new short[calcFrameLength(data.length, perBit)];
        int offset = writePreamble(pulseSamples, 0, perBit);
        short[] pulseSamples2 = pulseSamples;
        int offset2 = offset;
        int byteIndex2 = 0;
        do {
            int offset3 = writeSeparator(pulseSamples2, offset2, perBit);
            offset2 = offset3;
            byteIndex = byteIndex2;
            int length = 0;
            while (length < 4 && byteIndex < data.length) {
                offset3 = encodeByte(data[byteIndex], pulseSamples2, offset2, perBit);
                offset2 = offset3;
                byteIndex++;
                length++;
            }
            byteIndex2 = byteIndex;
        } while (byteIndex < data.length);
        writeTrailer(pulseSamples2, writeEnd(pulseSamples2, offset2, perBit), perBit);
        DecodeHooks.endEncode();
        return pulseSamples2;
    }

    /**
     * 构建不含数据的短帧，与 {@link #buildPreamble} 结构相同，
     * 但分隔符后编码的是比特 1 而不是比特 0。
     *
     * @param rateMode   调制模式
     * @param sampleRate 采样率
     * @return 采样数组，不支持的组合返回 null
     */
    public short[] buildInvertedPreamble(int rateMode, int sampleRate) {
        int bitLength = getSamplesPerBit(rateMode, sampleRate);
        if (bitLength == -1) {
            return null;
        }
        short[] preamble = new short[LEAD_SYMBOLS * bitLength + (bitLength * 6)];
        int i = writePreamble(preamble, 0, bitLength);
        i = writeSeparator(preamble, i, bitLength);
        i = encodeBit(1, preamble, i, bitLength);
        writeEnd(preamble, i, bitLength);
        return preamble;
    }
}
