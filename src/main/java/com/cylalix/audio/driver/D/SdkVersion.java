/*
 * Holds the SDK's fixed release string as a compile-time constant.
 */
package com.cylalix.audio.driver.D;

public class SdkVersion {

	public final static String VERSION = "V1.00.00.R3430";
}
