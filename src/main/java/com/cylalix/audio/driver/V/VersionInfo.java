/*
 * Holds the library's version label as one compile-time string constant.
 */
package com.cylalix.audio.driver.V;

public class VersionInfo {
    public static final String VERSION = "V1.00.00.R3430";
}
