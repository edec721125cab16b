/*
 * Holds the library's version name as a single compile-time constant.
 */
package com.cylalix.audio.driver.core.IV.common;

public class Version {
    public static final String VERSION_NAME = "V3.00.00.R3430";
}
