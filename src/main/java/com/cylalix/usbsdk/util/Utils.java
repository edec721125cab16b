package com.cylalix.usbsdk.util;

/**
 * USB数据工具类
 */
public class Utils {

	/**
	 * 分包数量，最后一包为len % size字节（整除时为空包）
	 */
	public static int getPackageNum(int len, int size) {
		return len / size + 1;
	}

	/**
	 * 前len个字节转为十六进制字符串，data为null时返回空串
	 */
	public static String bytesToHexString(byte[] data, int len) {
		return bytesToHexStringByIndex(data, 0, len);
	}

	/**
	 * 从index开始的len个字节转为十六进制字符串
	 */
	public static String bytesToHexStringByIndex(byte[] data, int index, int len) {
		StringBuilder sb = new StringBuilder();
		if (data == null)
			return sb.toString();
		for (int i = index; i < index + len && i < data.length; i++) {
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * CCID应答帧的数据长度（第1~4字节，小端）
	 */
	public static int getRealDataLength(byte[] frame) {
		return (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8
				| (frame[3] & 0xFF) << 16 | (frame[4] & 0xFF) << 24;
	}
}
