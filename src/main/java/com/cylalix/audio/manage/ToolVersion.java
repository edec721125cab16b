/*
 * Holds the tool's version label as one public constant.
 */
package com.cylalix.audio.manage;

public class ToolVersion {
	/**
	 * 工具版本号
	 */
	public static final String TOOL_VERSION = "V1.00.00.R3430";
}
