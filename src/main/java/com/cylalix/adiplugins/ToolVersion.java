/*
 * Holds the tool's version string as a single compile-time constant.
 */
package com.cylalix.adiplugins;

/**
 * 工具版本信息
 */
public class ToolVersion {

	public static final String TOOL_VERSION = "V1.00.00.R5641";
}
