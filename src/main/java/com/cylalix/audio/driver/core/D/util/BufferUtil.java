package com.cylalix.audio.driver.core.D.util;

public class BufferUtil {
    /** 调试文件的保存路径 */
    public static String logPath;

    public static String toHex(byte[] buffer, int length) {
        if (buffer == null || buffer.length <= 0 || length <= 0) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            String hv = Integer.toHexString(buffer[i] & 0xFF);
            if (hv.length() < 2) {
                result.append(0);
            }
            result.append(hv);
        }
        return result.toString();
    }

    // CRC-16（初值 0xFFFF，低字节在前）
    private static char crc16(byte[] frame, int len) {
        char crc = 0xffff;
        for (int i = 0; i < len; i++) {
            byte bT = (byte) (frame[i] ^ (byte) (crc & 0xff));
            byte bT1 = (byte) (bT ^ (bT << 4));
            char bT2 = (char) (bT1 & 0x00ff);
            crc = (char) ((crc >> 8) ^ (bT2 << 8) ^ (bT2 << 3) ^ (bT2 >> 4));
        }
        return crc;
    }

    public static boolean checkCrc(byte[] frame, int len) {
        if (frame == null || frame.length < 2 || len < 2 || len > frame.length) {
            return false;
        }
        char crc = crc16(frame, len - 2);
        return (byte) (crc & 0xff) == frame[len - 2] && (byte) (crc >> 8) == frame[len - 1];
    }

    public static byte[] addCrc(byte[] frame, int len) {
        if (frame == null || len > frame.length || len < 1) {
            return null;
        }
        char crc = crc16(frame, len);
        byte[] result = new byte[len + 2];
        System.arraycopy(frame, 0, result, 0, len);
        result[len] = (byte) (crc & 0xff);
        result[len + 1] = (byte) (crc >> 8);
        return result;
    }

    /** 命令前加前缀 FF 与发送序号 */
    public static byte[] addSendId(byte[] frame, int len, byte sendId) {
        byte[] packet = new byte[len + 2];
        packet[0] = (byte) 0xff;
        packet[1] = sendId;
        System.arraycopy(frame, 0, packet, 2, len);
        return packet;
    }

    /** 回复须带回发送序号 */
    public static boolean checkSendId(byte sendId, byte[] data) {
        return data != null && data.length > 2 && data[1] == sendId;
    }

    /** 相邻采样取平均（低通） */
    public static void normalize(short[] data, int offset, int length) {
        for (int j = offset; j < length - 1; j++) {
            data[j] = (short) ((data[j] + data[j + 1]) >> 1);
        }
    }

    /** 记下波形的最大振幅 */
    public static void scanAmplitude(short[] data, int offset, int length) {
        int max = 0;
        for (int i = offset; i < length; i++) {
            max = Math.max(max, Math.abs(data[i]));
        }
        Config.maxAmplitude = max;
    }
}
