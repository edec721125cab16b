package com.cylalix.bluetooth.manage.abs;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 蓝牙连接事件的回调，在主线程执行
 */
public abstract class BlueToothConnHandler extends Handler {

	public BlueToothConnHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1: // 连接成功
			onBlueToothDevice_ConnectSuccess();
			break;
		case 2: // 正在连接
			onBlueToothDevice_Connecting();
			break;
		case 3: // 连接失败
			onBlueToothDevice_ConnectFail();
			break;
		case 4: // 连接断开
			onBlueToothDevice_Disconnect();
			break;
		case 5: // 正在断开
			onBlueToothDevice_Disconnecting();
			break;
		case 6: // 关闭蓝牙
			onBlueToothDevice_CloseBluetooth();
			break;
		case 7: // 发现设备
			onBlueToothDevice_Found((BluetoothDevice) msg.obj);
			break;
		}
	}

	public abstract void onBlueToothDevice_ConnectSuccess();

	public abstract void onBlueToothDevice_Connecting();

	public abstract void onBlueToothDevice_ConnectFail();

	public abstract void onBlueToothDevice_Disconnect();

	public abstract void onBlueToothDevice_Disconnecting();

	public abstract void onBlueToothDevice_CloseBluetooth();

	public abstract void onBlueToothDevice_Found(BluetoothDevice device);
}
