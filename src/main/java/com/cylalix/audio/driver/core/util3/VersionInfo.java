/*
 * Holds the SDK version string as one public compile-time constant.
 */
package com.cylalix.audio.driver.core.util3;

/**
 * 透传通信SDK 版本号信息
 *
 */
public class VersionInfo {
    public static final String VERSION = "V3.00.00.R3430";
}
