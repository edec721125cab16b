/*
 * Holds the build tag that DovilaConfig.getVersion appends to its version string.
 */
package com.cylalix.audio.config.D;

/**
 * 此类主要用于记录编译版本
 *
 */
public class BuildVersion {
	public final static String BUILD_VERSION="B1172";
}
