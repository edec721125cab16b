package com.cylalix.audio.manage.util;

import android.content.Context;

public class Utils {

    // 音乐音量调到最大
    public static void setStreamMusicToMax(Context ctx) {
        android.media.AudioManager am = (android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC), 0);
    }

    // 前len个字节转十六进制字符串，len<=0时为空
    public static String bytesToHexString(byte[] src, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02x", src[i] & 0xFF));
        }
        return sb.toString();
    }

    // 设置卡片回复延时：F0 C6 00 00 02 hi lo
    public static byte[] buildResponseDelayCommand(int delay) {
        return new byte[]{(byte) 0xF0, (byte) 0xC6, 0x00, 0x00, 0x02, (byte) (delay >> 8), (byte) delay};
    }

    // 设置卡片回复前导长度：F0 C7 00 00 02 hi lo
    public static byte[] buildResponsePreLengthCommand(int preLength) {
        return new byte[]{(byte) 0xF0, (byte) 0xC7, 0x00, 0x00, 0x02, (byte) (preLength >> 8), (byte) preLength};
    }

    // 通讯测试指令：每次尝试都发送握手指令 F0 C3 00 00 00（读卡器回复 90 00）
    public static byte[] getByteCmd(int index) {
        return new byte[]{(byte) 0xF0, (byte) 0xC3, 0x00, 0x00, 0x00};
    }
}
