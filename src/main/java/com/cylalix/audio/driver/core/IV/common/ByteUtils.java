/*
 * Byte helpers for samples and packets: hex dumping, little-endian sample assembly, neighbour
 * smoothing, a two-byte frame prefix, and a 16-bit CRC. appendCrc writes the CRC low byte first
 * right after the payload, so its output of count + 2 bytes passes verifyCrc called with count +
 * 2.
 */
package com.cylalix.audio.driver.core.IV.common;

public class ByteUtils {
    private static boolean checksumEnabled = true;
    public static String firmwareVersion = "2.0R1018";
    public static String lastHex;
    public static String protocolVersion = "2.0";

    /**
     * Two lowercase hex characters per byte over the first count bytes, so count must not exceed
     * bytes.length; null for a null or empty array or a non-positive count.
     */
    public static String toHex(byte[] bytes, int count) {
        String stmp;
        StringBuilder sb = new StringBuilder("");
        if (bytes == null || bytes.length <= 0 || count <= 0) {
            return null;
        }
        for (int n = 0; n < count; n++) {
            // Masking with 255 drops sign extension, so byte -1 gives "ff", and byte 10 gives "a",
            // which the next step pads to "0a".
            stmp = Integer.toHexString(bytes[n] & 255);
            if (stmp.length() < 2) {
                sb.append(0);
            }
            sb.append(stmp);
        }
        return sb.toString();
    }

    /**
     * b1 is the low byte and b2 the high one, e.g. 0x34, 0x12 gives 4660; b2's sign carries into
     * the result, so 0xFF, 0xFF gives -1.
     */
    public static short toShort(byte b1, byte b2) {
        return (short) ((b1 & 255) | (b2 << 8));
    }

    /**
     * Averages each sample with its right neighbour, working forward so that neighbour is still
     * unmodified; count is an end index and the sample at count - 1 is kept, e.g. [4, 8, 2]
     * becomes [6, 5, 2].
     */
    public static void smooth(short[] buffer, int offset, int count) {
        if (checksumEnabled) {
            for (int i = offset; i < count - 1; i++) {
                buffer[i] = (short) ((buffer[i] + buffer[i + 1]) >> 1);
            }
        }
    }

    /**
     * True only when the buffer holds at least three bytes and byte 1 equals header, the slot that
     * wrapPacket fills.
     */
    public static boolean matchesHeader(byte header, byte[] buffer) {
        if (buffer == null || buffer.length <= 2 || header != buffer[1]) {
            return false;
        }
        return true;
    }

    /**
     * Output is 0xFF, then header, then the first count bytes of buffer, which must hold at least
     * count bytes.
     */
    public static byte[] wrapPacket(byte[] buffer, int count, byte header) {
        byte[] packet = new byte[(count + 2)];
        packet[0] = -1;
        packet[1] = header;
        System.arraycopy(buffer, 0, packet, 2, count);
        return packet;
    }

    /**
     * Runs the CRC over all but the last two of the first count bytes, then compares those two as
     * the low and high CRC bytes; false on short input or a count beyond the array.
     */
    public static boolean verifyCrc(byte[] buffer, int count) {
        if (buffer == null || buffer.length < 2 || count < 2) {
            return false;
        }
        if (count > buffer.length) {
            return false;
        }
        int crc = 65535;
        for (int n = 0; n < count - 2; n++) {
            byte b = (byte) (((byte) (crc & 255)) ^ buffer[n]);
            char crc2 = (char) (((byte) (b ^ (b << 4))) & 255);
            // The char cast keeps the register at 16 bits; it starts at 0xFFFF and no final XOR is
            // applied.
            crc = (char) ((((crc2 << 8) ^ (crc >> 8)) ^ (crc2 >> 4)) ^ (crc2 << 3));
        }
        if (((byte) (crc & 255)) == buffer[count - 2] && ((byte) (crc >> 8)) == buffer[count - 1]) {
            return true;
        }
        return false;
    }

    public static byte[] appendCrc(byte[] buffer, int count) {
        if (buffer == null || count > buffer.length || count < 1) {
            return null;
        }
        int crc = 65535;
        for (int n = 0; n < count; n++) {
            byte b = (byte) (((byte) (crc & 255)) ^ buffer[n]);
            char crc2 = (char) (((byte) (b ^ (b << 4))) & 255);
            crc = (char) ((((crc2 << 8) ^ (crc >> 8)) ^ (crc2 >> 4)) ^ (crc2 << 3));
        }
        byte[] crcBytes = new byte[(count + 2)];
        System.arraycopy(buffer, 0, crcBytes, 0, count);
        int n2 = count;
        crcBytes[n2] = (byte) (crc & 255);
        crcBytes[n2 + 1] = (byte) ((crc >> 8) & 255);
        return crcBytes;
    }
}
