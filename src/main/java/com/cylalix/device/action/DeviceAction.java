/*
 * Declares an empty interface with no methods or constants.
 */
package com.cylalix.device.action;

public interface DeviceAction {
}
