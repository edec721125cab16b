package com.cylalix.device.utils;

import java.util.Locale;

/**
 * 十六进制字符串与字节数组互转
 */
public class GPMethods {

    public static byte[] str2bytes(String hex) {
        String s = hex.trim();
        byte[] ret = new byte[s.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return ret;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
