/*
 * Selects which command table AbilityCommandFactory builds.
 */
package com.cylalix.device.command;

public enum DeviceType {
    TY_71143, TY_71142, Empty;

}
