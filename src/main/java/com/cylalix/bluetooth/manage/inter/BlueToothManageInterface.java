/*
 * Connection contract that adds link state, power control and device-parameter calls to
 * ICommunication.
 */
package com.cylalix.bluetooth.manage.inter;

import com.cylalix.comm.inter.ICommunication;

public interface BlueToothManageInterface<T, V, D> extends ICommunication<T, V, D> {

	boolean isConnected();

	boolean powerOff();

	byte[] powerOn();

	boolean setDeviceParam();
}
