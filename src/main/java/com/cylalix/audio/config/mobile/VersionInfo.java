package com.cylalix.audio.config.mobile;

/**
 * 版本号存放类
 *
 */
public class VersionInfo {
	/**
	 *  屏显版本号
	 */
	public static final String VERSION_NAME = "B1172";
}
