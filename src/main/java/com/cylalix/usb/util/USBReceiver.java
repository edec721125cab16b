package com.cylalix.usb.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

/**
 * usb拔出及授权广播，结果通过handler消息返回
 */
public class USBReceiver extends BroadcastReceiver implements IUSBMsg {

	private Handler handler;

	public USBReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		Log.d("usblistener", "action : " + action);
		if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			// usb拔出，清除连接状态
			USBUtil.deviceConnected = false;
			USBUtil.usbConnected = false;
			handler.obtainMessage(USB_DETACHED, device).sendToTarget();
		} else if (USBUtil.ACTION_USB_PERMISSION.equals(action)) {
			if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
				handler.obtainMessage(USB_PERMISSION_GRANTED, device).sendToTarget();
			} else {
				handler.obtainMessage(USB_PERMISSION_DENIED, device).sendToTarget();
			}
		}
	}
}
