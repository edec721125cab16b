/*
 * Byte and sample helpers for the audio frames: hex dumping, little-endian decoding, smoothing,
 * command matching, framing and a 16-bit checksum.
 */
package com.cylalix.audio.driver.core.VI.util;

public class AudioUtils {

    public static String protocolVersion = "2.0";
    public static String firmwareVersion = "2.0R1018";
    public static String lastHex;
    private static boolean smoothingEnabled = true;


    public static String toHex(byte[] arrByte, int len) {
        StringBuilder sb = new StringBuilder("");
        // Null input, an empty array or len of 0 or less gives null rather than an empty string.
        if (arrByte != null && arrByte.length > 0 && len > 0) {
            String strTemp;
            int i = 0;
            for (i = 0; i < len; i++) {
                strTemp = Integer.toHexString(arrByte[i] & 0xff);
                // Pads each byte to two lowercase digits, so 5 becomes "05" and -1 becomes "ff".
                if (strTemp.length() < 2) {
                    sb.append(0);
                }
                sb.append(strTemp);
            }
        } else {
            return null;
        }

        return sb.toString();
    }

    public static short bytesToShort(byte b1, byte b2) {
        // b1 is the low byte and b2 the high byte. The mask stops sign extension, so 0x34 and 0x12
        // give 0x1234, and (byte)0xFF with 0 gives 255.
        return ((short) ((b1 & 0xff) | (b2 << 8)));
    }

    //简单的平滑算法：每个采样取与下一个采样的平均值，couter 为结束下标
    public static void smooth(short[] arrShort, int start, int couter) {
        // Works in place and moves forward, so each sum uses the next sample before that sample
        // changes. [4,8,2] becomes [6,5,2], and the sample at couter-1 is left as it is.
        if (smoothingEnabled) {
            while (start < couter - 1) {
                // The sum is taken as an int, so it cannot overflow. The shift floors, so -3
                // becomes -2.
                arrShort[start] = (short) ((arrShort[start] + arrShort[start + 1]) >> 1);
                start++;
            }
        }
    }

    public static boolean matchesCommand(final byte command, final byte[] buf) {
        // Frames shorter than three bytes never match. The command is read from the second byte,
        // after the 0xFF that buildFrame writes.
        return buf != null && buf.length > 2 && command == buf[1];
    }

    public static byte[] buildFrame(byte[] data, int len, final byte commandCode) {
        byte[] final_data = new byte[len + 2];

        final_data[0] = (byte) 0xFF;
        final_data[1] = commandCode;
        System.arraycopy(data, 0, final_data, 2, len);

        return final_data;
    }

    /**
     * The last two bytes must hold the checksum of the first len-2 bytes, low byte first. A buffer
     * built by appendCrc passes with len+2.
     */
    public static boolean verifyCrc(byte[] buf, int len) {
        if (buf == null || buf.length < 2 || len < 2 || len > buf.length) {
            return false;
        }

        // char serves as an unsigned 16-bit register, starting with all bits set.
        char crc = 0xFFFF;
        for (int i = 0; i < len - 2; i++) {
            // CRC-16/CCITT 按字节更新
            byte b = (byte) (buf[i] ^ (byte) (crc & 0xFF));
            char mixed = (char) ((byte) (b ^ b << 4) & 0xFF);
            crc = (char) (crc >> 8 ^ mixed << 8 ^ mixed << 3 ^ mixed >> 4);
        }

        return (buf[len - 2] == (byte) (crc & 0xFF) && buf[len - 1] == (byte) (crc >> 8));
    }

    public static byte[] appendCrc(byte[] data, int len) {
        // Rejects null, a len of zero or less, or a len beyond the array.
        if (data == null || len > data.length || len < 1) {
            return null;
        }

        char crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            // CRC-16/CCITT 按字节更新
            byte b = (byte) (data[i] ^ (byte) (crc & 0xFF));
            char mixed = (char) ((byte) (b ^ b << 4) & 0xFF);
            crc = (char) (crc >> 8 ^ mixed << 8 ^ mixed << 3 ^ mixed >> 4);
        }

        byte[] result = new byte[len + 2];
        System.arraycopy(data, 0, result, 0, len);
        result[len] = (byte) (crc & 0xFF);
        result[len + 1] = (byte) ((crc >> 8) & 0xFF);
        return result;
    }
}
