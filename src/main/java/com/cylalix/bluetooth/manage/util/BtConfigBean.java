package com.cylalix.bluetooth.manage.util;

import java.io.Serializable;

/**
 * 蓝牙配置项：机型、设备PN号、厂商、连接方式（高4位信道，低4位连接方式）
 */
public class BtConfigBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String model;
	private String deviceType;
	private String factory;
	private String connType;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getFactory() {
		return factory;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}

	public String getConnType() {
		return connType;
	}

	public void setConnType(String connType) {
		this.connType = connType;
	}
}
