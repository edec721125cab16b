/*
 * Byte helpers for audio framing: hex dumping, joining two bytes into a short with the low byte
 * first, a two-tap smoothing filter, a two-byte type header and a 16-bit CRC stored low byte
 * first. packFrame and checkType share one layout, and appendCrc and verifyCrc share another.
 */
package com.cylalix.audio.driver.core.util3;

/**
 * 字节工具类
 * 
 */
public class ByteUtils {

	public static String lastError;

	static public String SDK_VERSION = "2.0";
	public static String FIRMWARE_VERSION = "2.0R1018";
	// 低通滤波标志位
	private static boolean filterOn = true;

	/**
	 * 将字节转换为十六进制字符串
	 * 
	 * @param bytes
	 *            字节数组
	 * @param len
	 *            转换长度
	 * @return 十六进制字符串
	 */
	public static String toHexString(byte[] bytes, int len) {
		String strRet = "";
		String strTmp = "";
		if (bytes == null || bytes.length <= 0 || len <= 0) {
			return null;
		}
		// len must not exceed bytes.length; each byte becomes two lowercase hex digits, so {0x0A,
		// 0xFF} gives "0aff".
		for (int i = 0; i < len; i++) {
			strTmp = Integer.toHexString(bytes[i] & 0xFF);
			if (strTmp.length() < 2) {
				strRet = strRet + 0;
			}
			strRet = strRet + strTmp;
		}
		return strRet;
	}

	/**
	 * 将两个字节转换为短整型
	 * 
	 * @param b
	 *            低字节
	 * @param a
	 *            高字节
	 * @return 短整型
	 */
	public static short bytesToShort(byte b, byte a) {
		// Masking b keeps its sign bit out of the high byte; for b = 0xFF, a = 0x01 the result is
		// 0x01FF = 511 rather than -1.
		return (short) ((b & 0xff) | (a << 8));
	}

	/**
	 * 低通滤波，去除高频率脉冲干扰
	 */
	public static void lowPassFilter(short[] data, int off, int len) {
		if (!filterOn) {
			return;
		}
		for (int i = off; i < len - 1; i++) {
			// Each sample becomes the floor average of itself and its not yet updated right
			// neighbour, summed as int so it cannot overflow; e.g. 3 and 6 give 4. The last sample
			// stays as it was.
			data[i] = (short) ((data[i] + data[i + 1]) >> 1);
		}
	}

	public static boolean checkType(byte type, byte[] data) {
		return data != null && data.length > 2 && type == data[1];
	}

	public static byte[] packFrame(byte[] data, int len, byte type) {
		byte[] ret = new byte[len + 2];
		ret[0] = (byte) 0xff;
		ret[1] = type;
		System.arraycopy(data, 0, ret, 2, len);
		return ret;
	}

	/**
	 * 校验字节的CRC值
	 * 
	 * @param data
	 *            字节数据
	 * @param len
	 *            字节长度
	 * @return true：校验成功，false：校验失败
	 */
	public static boolean verifyCrc(byte[] data, int len) {
		if (data == null || data.length < 2 || len < 2) {
			return false;
		}
		if (len > data.length) {
			return false;
		}
		char crc = 0xffff;
		char tmp;
		// The CRC covers the first len - 2 bytes and is checked against the last two; with len 2
		// nothing is hashed, so only 0xff 0xff passes.
		for (int i = 0; i < len - 2; i++) {
			tmp = (char) (data[i] ^ (crc & 0x00ff));
			// The 0xff mask drops the high bits that sign extension of data[i] set in the step
			// before.
			tmp = (char) ((tmp ^ (tmp << 4)) & 0x00ff);
			crc = (char) ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4));
		}
		if ((byte) (crc & 0x00ff) == data[len - 2]
				&& (byte) (crc >> 8) == data[len - 1]) {
			return true;
		}
		return false;
	}

	/**
	 * 加上CRC校验
	 *
	 * @return 附加两字节CRC后的新数组，参数无效时返回null
	 */
	public static byte[] appendCrc(byte[] data, int len) {
		if (data == null || len > data.length || len < 1) {
			return null;
		}
		char crc = 0xffff;
		char tmp;
		for (int i = 0; i < len; i++) {
			tmp = (char) (data[i] ^ (crc & 0x00ff));
			tmp = (char) ((tmp ^ (tmp << 4)) & 0x00ff);
			crc = (char) ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4));
		}
		// The result is len + 2 bytes long, so appendCrc(data, 3) returns 5 bytes that
		// verifyCrc(result, 5) accepts.
		byte[] newData = new byte[len + 2];
		System.arraycopy(data, 0, newData, 0, len);
		newData[len] = (byte) (crc & 0x00ff);
		newData[len + 1] = (byte) ((crc >> 8) & 0x00ff);
		return newData;
	}
}
