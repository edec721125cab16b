package com.rensabex.tfsoft.secure;

final class ByteUtils {
    private ByteUtils() {
    }

    static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /** 帧长度的两个字节: 低位在前, 高位在后 (与读取时 data[2]*256+data[1] 一致) */
    static byte[] lengthToBytes(int length) {
        return new byte[]{(byte) length, (byte) (length >> 8)};
    }

    static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    static String toStatusCode(byte sw1, byte sw2) {
        return String.format("%02X%02X", sw1 & 0xFF, sw2 & 0xFF);
    }
}
