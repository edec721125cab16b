package cn.jiguang.util;

import java.security.MessageDigest;

public final class KeyUtils {
    // AES-128 key: the first 16 lowercase hex digits of the MD5 of the seed's UTF-8 bytes
    public static String deriveKey(String seed) {
        try {
            StringBuilder hex = new StringBuilder();
            for(byte b : MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.substring(0, 16);
        } catch(Exception e) {
            return null;
        }
    }
}
