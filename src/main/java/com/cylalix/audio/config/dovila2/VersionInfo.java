/*
 * Holds one constant, the build code string VERSION_CODE.
 */
package com.cylalix.audio.config.dovila2;

public class VersionInfo {
    public static final String VERSION_CODE = "B1172";
}
