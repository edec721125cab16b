/*
 * Holds one version string, a compile-time constant that is copied into any code reading it.
 */
package com.cylalix.audio.driver.core.III.util;

public class VersionInfo {
	public static final String VERSION = "V3.00.00.R3430";
}
