package com.cylalix.bluetoothsdk.util;

/**
 * 蓝牙数据工具类
 */
public class Utils {

	/**
	 * 前len个字节转为小写十六进制字符串，无数据时为空串
	 */
	public static String bytesToHexString(byte[] src, int len) {
		if (src == null || len <= 0)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02x", src[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * 加上两字节CRC16校验（低字节在前）
	 */
	public static byte[] addCRC(byte[] data, int len) {
		char crc = 0xffff;
		char tmp;
		for (int i = 0; i < len; i++) {
			tmp = (char) (data[i] ^ (crc & 0x00ff));
			tmp = (char) ((tmp ^ (tmp << 4)) & 0x00ff);
			crc = (char) ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4));
		}
		byte[] newData = new byte[len + 2];
		System.arraycopy(data, 0, newData, 0, len);
		newData[len] = (byte) (crc & 0x00ff);
		newData[len + 1] = (byte) ((crc >> 8) & 0x00ff);
		return newData;
	}
}
