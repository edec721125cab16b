package com.cylalix.usbsdk.util;

/**
 * CCID命令帧
 * 帧头10字节：消息类型(1) 数据长度(4,小端) 卡槽(1) 序号(1) 参数(3)，后跟数据
 */
public class CCID {

	/** 中断命令 PC_to_RDR_Abort */
	public static final byte[] CANCEL_CMD = new byte[] { 0x72, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * 查询卡状态命令 PC_to_RDR_GetSlotStatus
	 */
	public static byte[] queryCardCCID() {
		return new byte[] { 0x65, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00 };
	}

	/**
	 * 将IC卡指令封装为收发消息包 PC_to_RDR_XfrBlock
	 * 
	 * @param cmd IC卡指令
	 * @param len 指令长度
	 * @return 长度为len + 10的CCID帧
	 */
	public static byte[] fillCmd(byte[] cmd, int len) {
		byte[] ccid = new byte[len + 10];
		ccid[0] = 0x6F;
		ccid[1] = (byte) len;
		ccid[2] = (byte) (len >> 8);
		ccid[3] = (byte) (len >> 16);
		ccid[4] = (byte) (len >> 24);
		if (len > 0)
			System.arraycopy(cmd, 0, ccid, 10, len);
		return ccid;
	}
}
