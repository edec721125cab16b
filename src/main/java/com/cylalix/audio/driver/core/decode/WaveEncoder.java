/*
 * Turns bytes into a two-level sample stream. Every data symbol flips level at its midpoint; a 0
 * bit also flips at the symbol's start, while a 1 bit keeps the previous level there. encode
 * writes a preamble of 0 bits, then for each group of up to four bytes a sync mark and the bytes
 * least significant bit first, then an end mark and a trailer of 0 bits and silence. computeLength
 * sizes the array in advance, so it must count exactly what the writers emit. generatePattern and
 * generateInverted build short fixed frames the same way.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.PerfTimer;

public class WaveEncoder {

    public static int SAMPLE_LEN_A = 100;
    public static int SAMPLE_LEN_B = 100;
    /**
     * Number of 0 bits before the first sync; the encoding methods and computeLength all read it,
     * so a change applies to every instance.
     */
    public static int preambleCount = 64;
    /**
     * Trailer length in symbols, split into 70 percent 0 bits and 30 percent silence, each rounded
     * down, so 300 gives 210 and 90.
     */
    public static int pauseCount = 300;
    public static int extraA = 0;
    public static int extraB = 0;

    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    /**
     * Symbol length for mode 3 and for mode 0 at 11025, and also the count of symbols
     * generatePattern and generateInverted reserve after the preamble.
     */
    private static final int SYNC_LEN = 6;
    public static final int RATE_44100 = 44100;
    public static final int RATE_22050 = 22050;
    public static final int RATE_11025 = 11025;
    private static final int SAMPLES_44100 = 24; //Fe频率的采样点个数
    private static final int SAMPLES_22050 = 12; //Fe频率的采样点个数


    /**
     * Example: 0x05 is written as bits 1,0,1,0,0,0,0,0. Shifting a negative byte brings in ones at
     * the top, but only the original eight bits are ever read.
     */
    private int encodeByte(byte b, short[] samples, int offset, int len) {
        for (int bit = 0; bit < 8; bit++) { //低位在前
            if ((b & 0x1) == 1) {
                offset = encodeBit(1, samples, offset, len);
            } else {
                offset = encodeBit(0, samples, offset, len);
            }
            b >>= 1;
        }
        return offset;
    }


    /**
     * Also the level read back from the previous sample to choose each next symbol, so it must
     * differ from LOW_LEVEL.
     */
    private static short HIGH_LEVEL = 16383;
    private static short LOW_LEVEL = -16384;

    /**
     * Reads the last written sample: a 0 bit starts on the opposite level and a 1 bit on the same
     * level, and both flip at mid-symbol. At offset 0 there is no previous sample, so the first
     * symbol is low-then-high whatever the bit.
     */
    private int encodeBit(int bit, short[] samples, int offset, int len) {
        if (offset == 0) {  //首个符号无前一采样点
            offset = writeSymbol(samples, offset, len);
            return offset;
        }

        if (bit == 0) {
            if (samples[offset - 1] == HIGH_LEVEL)
            {
                offset = writeSymbol(samples, offset, len);
            } else {
                offset = writeInverted(samples, offset, len);
            }
        } else //bit==1
        {
            if (samples[offset - 1] == HIGH_LEVEL) {
                offset = writeInverted(samples, offset, len);
            } else {
                offset = writeSymbol(samples, offset, len);
            }
        }

        return offset;
    }

    /**
     * Writes three flat symbols of alternating level, starting opposite the last sample; at least
     * one sample must already be written.
     */
    private int writeEnd(short[] samples, int offset, int len) {
        if (samples[offset - 1] == HIGH_LEVEL) {
            offset = writeLow(samples, offset, len);
            offset = writeHigh(samples, offset, len);
            offset = writeLow(samples, offset, len);
        } else {
            offset = writeHigh(samples, offset, len);
            offset = writeLow(samples, offset, len);
            offset = writeHigh(samples, offset, len);
        }
        return offset;
    }

    /**
     * With an odd len the high half is one sample longer, since len / 2 rounds down; len 5 gives
     * two low and three high.
     */
    private int writeSymbol(short[] samples, int offset, int len) {
        for (int i = 0; i < len; i++) {   //写符号
            if (i < len / 2) {
                samples[offset + i] = LOW_LEVEL;
            } else {
                samples[offset + i] = HIGH_LEVEL;
            }
        }
        offset += len;
        return offset;

    }

    private int writeInverted(short[] samples, int offset, int len) {   //写翻转
        for (int i = 0; i < len; i++) {   //迭代符号
            if (i < len / 2) {
                samples[offset + i] = HIGH_LEVEL;
            } else {
                samples[offset + i] = LOW_LEVEL;
            }
        }
        offset += len;
        return offset;

    }

    private int writeSilence(short[] samples, int offset, int len) {    //写空白
        for (int i = 0; i < len; i++) {   //无信号
            if (i < len / 2) {
                samples[offset + i] = 0;
            } else {
                samples[offset + i] = 0;
            }
        }
        offset += len;
        return offset;

    }


    private int writeHigh(short samples[], int offset, int len) {    //全高电平
        for (int i = 0; i < len; i++) {
            samples[offset + i] = HIGH_LEVEL;
        }
        offset += len;
        return offset;
    }


    private int writeLow(short samples[], int offset, int len) {    //全低电平
        for (int i = 0; i < len; i++) {
            samples[offset + i] = LOW_LEVEL;
        }
        offset += len;
        return offset;
    }


    public static short getHighLevel() {
        return HIGH_LEVEL;
    }

    /**
     * Changes the level for every encoder and every later call, since the field is static.
     */
    public static void setHighLevel(short high_level) {
        HIGH_LEVEL = high_level;
    }

    public static short getLowLevel() {
        return LOW_LEVEL;
    }

    public static void setLowLevel(short low_level) {
        LOW_LEVEL = low_level;
    }


    private int writePreamble(short[] samples, int offset, int len) {
        for (int i = 0; i < preambleCount; i++) {   //前导码
            offset = encodeBit(0, samples, offset, len);
        }
        return offset;
    }

    /**
     * A flat symbol at the level opposite the last sample, with no mid-symbol flip, followed by a
     * 0 bit; data symbols always flip mid-symbol, so the flat one marks the sync.
     */
    private int writeSync(short[] samples, int offset, int len) {   //同步位
        boolean last = (samples[offset - 1] == HIGH_LEVEL);

        if (last) {
            offset = writeLow(samples, offset, len);
        } else {
            offset = writeHigh(samples, offset, len);
        }

        offset = encodeBit(0, samples, offset, len);

        return offset;
    }


    /**
     * Example: pauseCount 300 writes 210 0 bits and then 90 silent symbols. A count not divisible
     * by 10 writes fewer than pauseCount symbols, so 305 gives 213 plus 91 and leaves the array's
     * tail at zero.
     */
    private int writeTrailer(short[] samples, int offset, int len) {    //空白结束位
        int j = 0;

        for (j = 0; j < pauseCount * 7 / 10; j++) {
            offset = encodeBit(0, samples, offset, len);
        }

        for (j = 0; j < pauseCount * 3 / 10; j++) {   //无信号
            offset = writeSilence(samples, offset, len);
        }

        return offset;
    }


    /**
     * Samples per symbol: mode 3 always gives 6, and mode 0 gives 24, 12 or 6 at 44100, 22050 or
     * 11025. Anything else gives -1, which makes callers return null.
     */
    private int getSymbolLength(int format, int baud) {
        if (format == MODE_3) {
            return SYNC_LEN;
        } else if (format == MODE_0) {
            if (baud == RATE_44100) {
                return SAMPLES_44100;
            } else if (baud == RATE_22050) {
                return SAMPLES_22050;
            } else if (baud == RATE_11025) {
                return SYNC_LEN;
            }
        }

        return -1;
    }


    /**
     * Sized for the preamble plus six symbols: the two-symbol sync, one 0 bit and the three-symbol
     * end mark, which is 70 with the default preamble.
     */
    public short[] generatePattern(int format, int baud) {
        int symbolLen = getSymbolLength(format, baud);
        if (symbolLen == -1) return null;
        int sampleSize = preambleCount * symbolLen + SYNC_LEN * symbolLen;
        int offset = 0;
        short[] samples = new short[sampleSize];
        //前导符
        offset = writePreamble(samples, offset, symbolLen);
        //同步位
        offset = writeSync(samples, offset, symbolLen);

        offset = encodeBit(0, samples, offset, symbolLen);
        //结束位
        offset = writeEnd(samples, offset, symbolLen);
        return samples;
    }


    /**
     * Returns null for an unsupported mode and rate. Each group of four bytes gets its own sync
     * mark, and an empty array still gets one sync.
     */
    public short[] encode(byte[] data, int sampleRate, int format) {
        PerfTimer.markEncodeStart();
        int baudRate = getSymbolLength(format, sampleRate);
        if (baudRate == -1) return null;
        // Example: 3 bytes in mode 0 at 22050 (12 samples) give 768 preamble + 24 sync + 288 data
        // + 36 end + 3600 trailer = 4716 samples.
        int sampleSize = computeLength(data.length, baudRate);
        int offset = 0;
        int i = 0; //data index

        short[] samples = new short[sampleSize];
        //前导符
        offset = writePreamble(samples, offset, baudRate);

        do {    //chunks，每块4字节

            //同步位
            offset = writeSync(samples, offset, baudRate);

            int j;

            // i is not reset, so it carries across groups; 10 bytes make groups of 4, 4 and 2.
            for (j = 0; j < 4 && i < data.length; i++, j++) {
                offset = encodeByte(data[i], samples, offset, baudRate); //写8位
            }

        } while (i < data.length);


        //结束位
        offset = writeEnd(samples, offset, baudRate);
        offset = writeTrailer(samples, offset, baudRate);
        PerfTimer.markEncodeEnd();
        return samples;
    }


    /**
     * Mirrors encode's loop: one two-symbol sync per group of up to four bytes, eight symbols per
     * byte, three end symbols and pauseCount trailer symbols.
     */
    private int computeLength(int max, int baudRate) {
        int sampleSize = preambleCount * baudRate; //前导码
        int i = 0;
        int j = 0;
        do {
            sampleSize += baudRate * 2; //同步符

            for (j = 0; j < 4 && i < max; i++, j++) {
                sampleSize += baudRate * 8; //数据
            }
        } while (i < max);

        sampleSize += baudRate * 3; //结束位
        sampleSize += baudRate * pauseCount;
        return sampleSize;
    }


    /**
     * Builds the same frame as generatePattern except that the bit before the end mark is 1; the
     * first argument is the mode.
     */
    public short[] generateInverted(int format, int baudRate) {
        int symbolLen = getSymbolLength(format, baudRate);
        if (symbolLen == -1) return null;
        int sampleSize = preambleCount * symbolLen + SYNC_LEN * symbolLen;
        int offset = 0;
        short[] samples = new short[sampleSize];
        //前导符
        offset = writePreamble(samples, offset, symbolLen);
        //同步位
        offset = writeSync(samples, offset, symbolLen);

        offset = encodeBit(1, samples, offset, symbolLen);
        //结束位
        offset = writeEnd(samples, offset, symbolLen);
        return samples;
    }
}
