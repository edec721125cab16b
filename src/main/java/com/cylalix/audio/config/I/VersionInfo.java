package com.cylalix.audio.config.I;

/**
 * Build identifier of this SDK.
 */
public class VersionInfo {
	/**
	 * Keep equal to the build suffix returned by DovilaConfig.getVersion().
	 */
	public static final String version = "B1172";
}
