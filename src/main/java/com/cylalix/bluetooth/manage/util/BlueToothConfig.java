package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 蓝牙SDK的运行配置与状态
 */
public class BlueToothConfig {

	public static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/** 蓝牙连接状态 */
	public static boolean BT_CONN_STATE = false;
	/** 当前连接的蓝牙地址 */
	public static String currentBtAddress = null;

	/** 连接方式：高4位为信道，低4位为连接方式 */
	private static int btConnType = 0;
	/** 目标设备PN号 */
	private static String targetDeviceType = null;
	/** 1：显示进度框 */
	private static int dialogVisibleConfig = 0;
	/** 1：显示提示 */
	private static int toastVisibleConfig = 0;
	/** 初始化时是否搜索蓝牙 */
	private static boolean initWithBTScan = false;
	/** 搜索到的设备，按地址 */
	private static Map<String, BluetoothDevice> deviceMap = new LinkedHashMap<String, BluetoothDevice>();

	public static int getBtConnType() {
		return btConnType;
	}

	public static void setBtConnType(int connType) {
		btConnType = connType;
	}

	public static void setTargetDeviceType(String deviceType) {
		targetDeviceType = deviceType;
	}

	public static void setDialogVisibleConfig(int config) {
		dialogVisibleConfig = config;
	}

	public static boolean isDialogVisible() {
		return dialogVisibleConfig == 1;
	}

	public static void setToastVisibleConfig(int config) {
		toastVisibleConfig = config;
	}

	public static boolean isToastVisible() {
		return toastVisibleConfig == 1;
	}

	public static void setInitWithBTScan(boolean scan) {
		initWithBTScan = scan;
	}

	public static boolean isInitWithBTScan() {
		return initWithBTScan;
	}

	public static void addDevice(BluetoothDevice device) {
		deviceMap.put(device.getAddress(), device);
	}

	public static Map<String, BluetoothDevice> getDeviceMap() {
		return deviceMap;
	}

	/** 开始搜索，清空上次搜索到的设备 */
	public static boolean startDiscovery() {
		deviceMap.clear();
		return mBluetoothAdapter.startDiscovery();
	}

	public static boolean cancelDiscovery() {
		return mBluetoothAdapter.cancelDiscovery();
	}
}
