package com.cylalix.utils.tlv.libs;

import java.util.ArrayList;
import java.util.List;

/**
 * TLV解析：标签为构造时给出的1字节标签之一，其后1字节长度和数据；其他字节跳过
 */
public class TLVParser {
	private final byte[] tags;

	public TLVParser(byte[] tags) {
		this.tags = tags;
	}

	public TLV[] getTLVs(byte[] buf) {
		List<TLV> list = new ArrayList<TLV>();
		int i = 0;
		while (buf != null && i + 1 < buf.length) {
			if (!isTag(buf[i])) {
				i++;
				continue;
			}
			int len = buf[i + 1] & 0xFF;
			if (i + 2 + len > buf.length) {
				break;
			}
			byte[] data = new byte[len];
			System.arraycopy(buf, i + 2, data, 0, len);
			list.add(new TLV(buf[i], data));
			i += 2 + len;
		}
		return list.toArray(new TLV[list.size()]);
	}

	private boolean isTag(byte b) {
		for (byte t : tags) {
			if (t == b) {
				return true;
			}
		}
		return false;
	}
}
