/*
 * Holds one static flag that, when true, makes ConnectCallable.call stop once its first way fails.
 */
package com.cylalix.bluetoothsdk.connect;

public class ConnectConfigs {

	/**禁止多连接方式连接*/
	private static boolean FORBID_MUTI_CONNTYPES = false;

	public static boolean isFORBID_MUTI_CONNTYPES() {
		return FORBID_MUTI_CONNTYPES;
	}

	public static void setFORBID_MUTI_CONNTYPES(boolean fORBID_MUTI_CONNTYPES) {
		FORBID_MUTI_CONNTYPES = fORBID_MUTI_CONNTYPES;
	}
	
	
	
}
