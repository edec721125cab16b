package com.cylalix.audio.driver.core.D.util;

/**
 * 音频驱动 D 的运行参数（由 DovilaApi 设置，收发与解码线程读取）。
 */
public class Config {
    /** 文件保存模式：不保存 / 录音 / 放音 / 两者 */
    public static final int expectedMode = 0;
    public static final int modeFirst = 1;
    public static final int modeSecond = 2;
    public static final int modeBoth = 3;
    public static int fileSaveMode = expectedMode;

    public static boolean debugEnabled = true;
    public static boolean cmdPrefix = true;
    public static boolean absZero = false;
    public static boolean fixWave = false;
    /** 等待回复的超时（毫秒） */
    public static int timeOut = 3000;
    /** 放音结束后的延时（毫秒） */
    public static int delayMillis = 0;
    /** AudioRecord 缓冲区大小（单位 1024） */
    public static int initBufferArgs = 4;
    /** AudioTrack 缓冲区为最小缓冲区的倍数 */
    public static int initTrackBufferArgs = 1;

    /** 解码阈值：绝对值不大于它的采样视为 0 */
    public static int minAvailableAmplitude = 3000;
    /** 波形最大振幅（解码时记录） */
    public static int maxAmplitude = 0;
    /** 振幅解码：超时后以递增阈值重新解码已缓存的采样 */
    public static boolean amplitudeRetry = false;
    public static long amplitudeTimeLimit = 3000;
    public static int amplitudeStep = 100;
}
