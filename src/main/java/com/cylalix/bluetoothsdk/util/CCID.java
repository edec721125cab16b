package com.cylalix.bluetoothsdk.util;

/**
 * CCID帧：帧头10字节，消息类型(1) 数据长度(4,小端) 卡槽(1) 序号(1) 参数(3)，后跟数据
 */
public class CCID {

	/**
	 * 应答帧的数据长度（帧头第1~4字节，小端）
	 * 
	 * @param index 已收到的字节数
	 * @param responseData 应答缓冲
	 * @param receiveData 已收到的数据（含帧头）
	 */
	public static int calDataLen(int index, byte[] responseData, byte[] receiveData) {
		return (receiveData[1] & 0xFF) | (receiveData[2] & 0xFF) << 8
				| (receiveData[3] & 0xFF) << 16 | (receiveData[4] & 0xFF) << 24;
	}
}
