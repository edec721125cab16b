/*
 * Byte-level helpers for building and checking data: little-endian sample assembly, hex dumps,
 * in-place smoothing, a two-byte frame header, and a 16-bit checksum that appendCrc writes and
 * checkCrc verifies.
 */
package com.cylalix.audio.driver.core.III.util;

public class ByteUtils {
	public static String sdkVersion = "2.0";
	public static String firmwareVersion = "2.0R1018";
	public static String label;
	/**
	 * 是否自动进行数据平滑处理
	 */
	private static boolean smoothingEnabled = true;

	public static String toHex(byte[] b, int size) {
		StringBuilder sb = new StringBuilder("");
		if (b != null && b.length > 0 && size > 0) {
			for (int i = 0; i < size; i++) {
				// Masking with 0xFF stops sign extension, and single digits get a leading 0, so
				// {0x0A, 0xFF} gives "0aff". A size larger than b.length throws.
				String hex = Integer.toHexString(b[i] & 0xFF);
				if (hex.length() < 2) {
					sb.append(0);
				}
				sb.append(hex);
			}
			return sb.toString();
		}
		return null;
	}

	public static short toShort(byte b1, byte b2) {
		// b1 is the low byte and is masked so its sign drops. b2 keeps its sign, so (0x34, 0x12)
		// gives 0x1234 and (0x00, 0xFF) gives a negative value.
		return (short) ((b1 & 0xff) | (b2 << 8));
	}

	/**
	 * 平滑数据
	 */
	public static void smooth(short[] frame, int start, int end) {
		// 相邻采样取平均,减少高频噪声
		if (smoothingEnabled) {
			for (int i = start; i < end - 1; i++) {
				// Each sample is averaged with the next one, which has not been changed yet, and
				// the last sample in range stays as it is: {2, 4, 6} becomes {3, 5, 6}. The sum is
				// done in int, so it cannot overflow.
				frame[i] = (short) ((frame[i] + frame[i + 1]) >> 1);
			}
		}
	}

	public static boolean isHeaderMatch(byte func, byte[] fftCommand) {
		// Index 1 is where packFrame puts the command byte, right after the 0xff marker.
		return null != fftCommand && fftCommand.length > 2 && func == fftCommand[1];
	}

	public static byte[] packFrame(byte[] data, int size, byte command) {
		byte[] buff = new byte[size + 2];
		buff[0] = (byte) 0xff;
		buff[1] = command;
		System.arraycopy(data, 0, buff, 2, size);
		return buff;
	}

	/**
	 * 检查CRC校验
	 * 
	 * @return 校验是否通过
	 */
	public static boolean checkCrc(byte[] data, int length) {
		boolean equal = false;// 是否相等
		if (data != null && data.length >= 2 && length >= 2 && length <= data.length) {
			char crc = 0xffff;
			for (int i = 0; i < length - 2; i++) {
				char d = (char) ((data[i] ^ crc) & 0xff);
				d = (char) ((d ^ d << 4) & 0xff);
				// Per-byte update: d mixes the data byte with the low byte of crc, is folded with
				// itself shifted left by 4, and is masked to 8 bits. Using char keeps crc an
				// unsigned 16-bit value.
				crc = (char) (d << 8 ^ d << 3 ^ (d >> 4) ^ crc >> 8);
			}
			// appendCrc writes the low byte and then the high byte, so checkCrc passes on
			// appendCrc(d, n) with length n + 2. With length 2 the loop is skipped, and both bytes
			// must then be 0xff.
			if ((byte) (crc & 0xff) == data[length - 2] && (byte) (crc >> 8) == data[length - 1]) {
				equal = true;
			}
		}
		return equal;
	}

	public static byte[] appendCrc(byte[] data, int length) {
		if (data == null || length > data.length || length < 1) {
			return null;
		}
		byte[] crcData = new byte[length + 2];
		char crc = 0xffff;
		for (int i = 0; i < length; i++) {
			char d = (char) ((data[i] ^ crc) & 0xff);
			d = (char) ((d ^ d << 4) & 0xff);
			crc = (char) (d << 8 ^ d << 3 ^ (d >> 4) ^ crc >> 8);
		}
		System.arraycopy(data, 0, crcData, 0, length);
		crcData[length] = (byte) (crc & 0xff);
		crcData[length + 1] = (byte) ((crc >> 8) & 0xff);
		return crcData;
	}

}
