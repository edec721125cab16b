package com.cylalix.bluetoothsdk.util;

import com.cylalix.audio.driver.core.D.util.BufferUtil;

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
		return BufferUtil.addCrc(data, len);
	}
}
