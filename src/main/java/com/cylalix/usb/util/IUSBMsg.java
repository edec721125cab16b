package com.cylalix.usb.util;

/**
 * USBUtil及USBReceiver发给handler的消息类型
 */
public interface IUSBMsg {
	int USB_FOUND = 1; // 找到读卡器，obj为UsbDevice
	int USB_DETACHED = 2; // usb设备已拔出，obj为UsbDevice
	int USB_PERMISSION_GRANTED = 3; // 已获得usb使用权限，obj为UsbDevice
	int USB_PERMISSION_DENIED = 4; // usb使用权限被拒绝，obj为UsbDevice
	int CARD_POWER_ON = 6; // 有卡，已上电复位
	int CARD_READY = 7; // 有卡，已复位
}
