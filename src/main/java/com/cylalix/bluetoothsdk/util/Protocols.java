package com.cylalix.bluetoothsdk.util;

import com.cylalix.bluetoothsdk.connect.CommThread;

/**
 * 蓝牙读卡器的CCID命令
 */
public class Protocols {

	/** 上电 PC_to_RDR_IccPowerOn */
	public static final byte[] POWERON_CMD = new byte[] { 0x62, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x24, 0x00, 0x00, 0x00 };
	/** 下电 PC_to_RDR_IccPowerOff */
	public static final byte[] POWEROFF_CMD = new byte[] { 0x63, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x25, 0x00, 0x00, 0x00 };
	/** 设置参数 PC_to_RDR_SetParameters（T=0） */
	public static final byte[] SETDEVICEPARAM_CMD = new byte[] { 0x61, 0x05,
			0x00, 0x00, 0x00, 0x00, 0x25, 0x00, 0x00, 0x00, 0x11, 0x00, 0x00,
			0x0a, 0x00 };
	/** 中断 PC_to_RDR_Abort */
	public static final byte[] CANCEL_CMD = com.cylalix.usbsdk.util.CCID.CANCEL_CMD;

	/**
	 * 将指令封装为收发消息包 PC_to_RDR_XfrBlock
	 * 
	 * @return 长度为len + 10的CCID帧
	 */
	public static byte[] CCIDProtocol(byte[] data, int len) {
		return com.cylalix.usbsdk.util.CCID.fillCmd(data, len);
	}

	/**
	 * 取接收线程缓存的下一个应答
	 * 
	 * @return 应答长度，无应答时为0
	 */
	public static int getNextCCID(byte[] response) {
		byte[] ccid = CommThread.ccidCache.poll();
		if (ccid == null)
			return 0;
		int len = Math.min(ccid.length, response.length);
		System.arraycopy(ccid, 0, response, 0, len);
		return len;
	}
}
