/*
 * Serializable holder for a package name, three class names and a default flag, matching
 * MobileConfig's targetClass, configClass and mobileConfigClass.
 */
package com.cylalix.audio.manage.model;

import java.io.Serializable;

public class SdkBean implements Serializable {
	private static final long serialVersionUID = -6439362076767331133L;
	private String packName;
	private String target;
	private String config;
	private String mobileConfig;
	private boolean defaultSDK = false;
	/**
	 * Leaves every string null and defaultSDK false.
	 */
	public SdkBean(){
		
	}
	/**
	 * Leaves defaultSDK false; only setDefaultSDK changes it.
	 */
	public SdkBean(String packName, String target, String config,
			String mobileConfig) {
		super();
		this.packName = packName;
		this.target = target;
		this.config = config;
		this.mobileConfig = mobileConfig;
	}

	public String getConfig() {
		return config;
	}

	public String getMobileConfig() {
		return mobileConfig;
	}

	public String getPackName() {
		return packName;
	}

	public String getTarget() {
		return target;
	}

	public boolean isDefaultSDK() {
		return defaultSDK;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public void setDefaultSDK(boolean defaultSDK) {
		this.defaultSDK = defaultSDK;
	}

	public void setMobileConfig(String mobileConfig) {
		this.mobileConfig = mobileConfig;
	}

	public void setPackName(String packName) {
		this.packName = packName;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
