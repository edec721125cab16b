package com.cylalix.audio.driver.core.D.util;

/**
 * 一段同极性采样（峰）的位置与解码结果。
 */
public class PeekState {
    public int startIndex;
    public int endIndex;
    public int peakIndex;
    public short peakValue;
    /** 峰的极性 */
    public boolean positive;
    /** 该峰含有的半比特数 */
    public int symbols;
    /** 可以由此继续解码 */
    public boolean usable;
}
