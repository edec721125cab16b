/*
 * Holds the tool's version string as one public constant.
 */
package com.cylalix.bluetooth.util;

public class ToolVersion {
	public static final String TOOL_VERSION = "V1.00.00.R5640";
}
