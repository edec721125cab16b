package com.cylalix.utils.tlv.libs;

/**
 * 一个TLV数据项：1字节标签、1字节长度、数据
 */
public class TLV {
	private final int tag;
	private final byte[] data;

	public TLV(int tag, byte[] data) {
		this.tag = tag;
		this.data = data;
	}

	/** 标签字节(有符号)的十进制字符串，Integer.valueOf 可读回，如 0x99 为 "-103" */
	public String getTag() {
		return String.valueOf(tag);
	}

	public byte[] getData() {
		return data;
	}
}
