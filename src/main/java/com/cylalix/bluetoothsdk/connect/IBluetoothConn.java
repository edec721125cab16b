/*
 * Declares one connect method and two connection status codes.
 */
package com.cylalix.bluetoothsdk.connect;

public interface IBluetoothConn
{
	/** 连接成功*/
	public static final int CONNECT_ON = 0;
	/** 连接断开*/
	public static final int CONNECT_OFF = -1;
	
	/**
	 * 连接蓝牙
	 */
	void connect();
	
}
