/*
 * Simple holder for a Bluetooth address record made of from, to and type strings, with getters,
 * setters and a one-line toString.
 */
package com.cylalix.adiplugins;

/**
 * 蓝牙设备地址bean
 */
public class BtAddressBean {
	private String from;
	private String to;
	private String type;
	
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	@Override
	public String toString() {
		return "BtAdressBean [from=" + from + ", to=" + to + ", type=" + type + "]";
	}
	
}
