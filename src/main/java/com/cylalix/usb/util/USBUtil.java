/*
 * Finds a CCID-class USB smart-card reader, opens it, and polls its card state, reporting events
 * as Handler messages. The constructor registers a receiver for detach and permission broadcasts,
 * then starts two loops: one scans the device list every 3 s until a reader turns up and posts
 * message 1 with it, and the other, once usbConnected is set, queries the card every 1.5 s and
 * posts 6 or 7. Callers pass the device to getUsbDevicePermission and then connect before card
 * commands work. All state is static, so a second instance replaces the first one's device,
 * manager and ID arrays.
 */
package com.cylalix.usb.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cylalix.usbsdk.USBApi;

import java.util.HashMap;
import java.util.Iterator;

/**
 * USB读卡器连接工具类
 * 构造时注册usb拔出及授权广播，并开启设备枚举线程和卡状态监听线程，
 * 状态通过handler消息返回
 */
public class USBUtil implements IUSBMsg {

	public static UsbDevice mUsbDevice; // 连接到的USB
	public static UsbManager mUsbManager;
	public static UsbDeviceConnection mUsbDeviceConnection; // 与读卡器的连接
	/**
	 * Set true when a reader is found, which stops the scan loop from listing devices again; the
	 * constructor resets it to false.
	 */
	public static boolean deviceConnected; //是否已枚举到读卡器
	/**
	 * Set by connect and cleared when the card-polling loop hits an exception.
	 */
	public static boolean usbConnected; // 为true时卡状态监听线程才查询卡
	/**
	 * Volatile so both polling threads see the false written by unRegisterReceiver; each exits at
	 * its next loop check, up to 3 s or 1.5 s later.
	 */
	private volatile boolean listening = true; // 注销广播后为false，设备枚举线程和卡状态监听线程结束

	private BroadcastReceiver receiver;
	private Handler handler;
	private Context context;

	public static String ACTION_USB_PERMISSION = "com.cylalix.USB.USB_PERMISSION";
	private static final int BYTE_BUFF_MAX = 1024;
	/**
	 * Shared by every USBApi call so that background polling and caller commands never interleave
	 * on the one connection.
	 */
	public static Object lock = new Object();// 读卡操作同步锁

	int initUSB = 0;
	public static int[] VID; // 设置读卡器的vendorid
	public static int[] PID; // 设置读卡器的productid

	/**
	 * 构建对象及检测是否有连接好的usb
	 * 
	 * @param context
	 * @param handler 接收usb及卡状态消息
	 * @param vid
	 *            为读卡器的VendorId,用于接口扩展
	 * @param pid
	 *            为读卡器的ProductId,用于接口扩展
	 */
	public USBUtil(Context context, Handler handler, int[] vid, int[] pid) {
		Log.d("usblistener", "start listen usb : USBUtil");
		deviceConnected = false;

		// 将扩展的VID，PID的值进行赋值
		VID = vid;
		PID = pid;
		this.context = context;
		this.handler = handler;
		receiver = new USBReceiver(handler);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
		filter.addAction(ACTION_USB_PERMISSION);
		context.registerReceiver(receiver, filter);
		mUsbManager = (UsbManager) this.context
				.getSystemService(Context.USB_SERVICE);

		new USBListenerThread().start();
		
		// 开启卡状态监听线程
		new CardStatusListenerThread().start();
	}

	// USB设备监听线程
	class USBListenerThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (listening) {
				// getInterface(0) throws on a device with no interfaces; the catch below drops the
				// rest of that pass, and scanning resumes after the sleep.
				try {
					// 读取设备是否已经连接
					if (!deviceConnected) {
						HashMap<String, UsbDevice> deviceList = mUsbManager
								.getDeviceList();
						Iterator<UsbDevice> deviceIterator = deviceList
								.values().iterator();
						while (deviceIterator.hasNext()) {
							UsbDevice device = deviceIterator.next();
							// This test only decides what to log; vendor-specific devices are
							// skipped in the log but still checked below.
							if (device.getInterface(0).getInterfaceClass() != UsbConstants.USB_CLASS_VENDOR_SPEC) {
								Log.d("USBUtils", "枚举的设备:" + device);

							}

							// 遍历所有设备，找到读卡器后通知连接
							if (isSmartCardReader(device)) {
								// The loop keeps going after a match, so two readers in the list
								// produce two messages.
								deviceConnected = true;
								handler.obtainMessage(1, device) // 1: 找到读卡器
										.sendToTarget();
							}
						}
					}
					Thread.sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	class CardStatusListenerThread extends Thread{
		@Override
		public void run() {
			super.run();
			while(listening){
				try {
					if(usbConnected) {
						// checkCard and powerOnIcc take this lock again inside; Java monitors are
						// reentrant, so the same thread does not block itself.
						synchronized (lock) {
							Message message;
							// Returns -1 when there is no device or no permission, which falls to
							// the default branch and sends nothing.
							int cardStatus = checkCard();
							switch (cardStatus) {
							case 0: // 无卡
								break;
							case 1:	// 有卡，需要复位
								// The powerOnIcc result is not checked; message 6 is posted
								// whatever it returns.
								byte[] data = new byte[50];
								powerOnIcc(data, 3000);
								message = handler.obtainMessage(6);
								message.sendToTarget();
								break;
							case 2:	// 有卡，已复位
								message = handler.obtainMessage(7);
								message.sendToTarget();
								break;
							default:
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure stops card polling until connect sets the flag again.
					usbConnected = false;
				}
				
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 遍历第一个interface的class 判断设备是否支持读卡
	 * 
	 * @param device
	 * @return
	 */
	private boolean isSmartCardReader(UsbDevice device) {
		int interfaceCount = device.getInterfaceCount();
		int interfaceClass = device.getInterface(0).getInterfaceClass();

		if (device.getInterface(0).getInterfaceClass() != UsbConstants.USB_CLASS_VENDOR_SPEC)
			Log.d("USBUtils", "interface：" + interfaceCount + ", usb设备类型:"
					+ interfaceClass);
		// Only interface 0 decides; for example, a device whose first interface is HID is rejected
		// even if a later one is CCID.
		return (interfaceClass == UsbConstants.USB_CLASS_CSCID ? true : false);
	}

	/**
	 * 检查device及权限后查询有无卡
	 * 
	 * @return 卡状态，-1表示设备不可用
	 */
	public static int checkCard() {
		int isCard = -1;
		// The null test comes first so hasPermission is never given a null device.
		if (mUsbDevice == null || !mUsbManager.hasPermission(mUsbDevice))
			return isCard;

		synchronized (lock) {
			isCard = USBApi.queryCard(2000, mUsbDevice,
					mUsbDeviceConnection);
		}
		return isCard;
	}

	/**
	 * 数组中是否包含该元素
	 * 
	 * @param arrays
	 * @param element
	 * @return
	 */
	private boolean arrayElement(int[] arrays, int element) {
		for (int i = 0; i < arrays.length; i++) {
			if (element == arrays[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 连接到USB设备
	 */
	public boolean connect(UsbDevice device) {
		try {
			Log.d("USBUtils", "连接的usb设备" + device.getDeviceName() + "vid:"
					+ device.getVendorId() + ",pid:" + device.getProductId());
			mUsbDeviceConnection = mUsbManager.openDevice(device);
			// openDevice returns null when the device can't be opened, which leaves polling off.
			usbConnected = mUsbDeviceConnection != null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// connect does not store the device; commands use mUsbDevice, which only
		// getUsbDevicePermission sets.
		return usbConnected;
	}

	/**
	 * 断开与USB设备的连接
	 */
	public boolean disConnect() {
		try {
			if (mUsbDeviceConnection != null) {
				mUsbDeviceConnection.close();
				// Cleared after closing so a second disConnect does nothing.
				mUsbDeviceConnection = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 保存设备并请求usb使用权限
	 * 
	 * @param device
	 */
	public void getUsbDevicePermission(UsbDevice device) {
		mUsbDevice = device;
		// The intent carries ACTION_USB_PERMISSION, the action the constructor's filter
		// registered, so the receiver gets the user's answer.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(
				ACTION_USB_PERMISSION), 0);
		mUsbManager.requestPermission(device, pi);
	}

	/**
	 * 注销广播监听，并结束设备枚举线程和卡状态监听线程
	 */
	public boolean unRegisterReceiver() {
		// Cleared before unregistering so both loops still stop if unregistering throws.
		listening = false;
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 读卡传送数据
	 * 
	 * @param sendCmd
	 *            发送的IC卡指令
	 * @param cmdLen
	 *            发送的IC卡指令长度，若cmd=null，cmdLen=0
	 * @param receiveCmd
	 *            接收IC卡数据数组
	 * @param cancel
	 *            是否发送取消命令
	 * 
	 * @return 大于0,表示接收数据长度
	 * @return 负数：-1,usb设备 == null || mUsbManager 无权限 -2,数据发送失败 -3,等待应答超时
	 *         -4,接收数据长度不合法 -5,数据收发异常 -6,request与发送的对象不一致 -7,连接已断开
	 */
	public int transCommand(byte[] sendCmd, int cmdLen, byte[] receiveCmd,
			long timeout, boolean cancel) {
		if (mUsbDevice == null || !mUsbManager.hasPermission(mUsbDevice))
			return -1;

		synchronized (lock) {
			// The final false marks a normal command; transCommandRedirect passes true here
			// instead.
			return USBApi.transCommand(sendCmd, cmdLen, receiveCmd, timeout,
					mUsbDevice, mUsbDeviceConnection, cancel, false);
		}
	}

	/**
	 * 卡重定向
	 * 
	 * @param sendCmd
	 *            发送的IC卡指令
	 * @param cmdLen
	 *            发送的IC卡指令长度，若cmd=null，cmdLen=0
	 * @param receiveCmd
	 *            接收IC卡数据数组
	 * 
	 * @return 大于0,表示接收数据长度
	 * @return 负数：-1,usb设备 == null || mUsbManager 无权限 -2,数据发送失败 -3,等待应答超时
	 *         -4,接收数据长度不合法 -5,数据收发异常 -6,request与发送的对象不一致 -7,连接已断开
	 */
	public static int transCommandRedirect(byte[] sendCmd, int cmdLen,
			byte[] receiveCmd, long timeout) {
		if (mUsbDevice == null || !mUsbManager.hasPermission(mUsbDevice))
			return -1;

		synchronized (lock) {
			// Static, but it needs mUsbManager, which only the constructor assigns; calling it
			// before any instance exists throws a NullPointerException.
			return USBApi.transCommand(sendCmd, cmdLen, receiveCmd, timeout,
					mUsbDevice, mUsbDeviceConnection, false, true);
		}
	}

	/**
	 * 上电 cmdStr:62000000000024000000
	 * 
	 * @param receiveCmd
	 */
	public int powerOnIcc(byte[] receiveCmd, long timeout) {
		if (mUsbDevice == null || !mUsbManager.hasPermission(mUsbDevice))
			return -1;
		synchronized (lock) {
			return USBApi.powerOnIcc(receiveCmd, timeout, mUsbDevice,
					mUsbDeviceConnection);
		}
	}

	/**
	 * 下电 cmdStr: 610500000000250000001100000a00
	 */
	public int powerOffIcc(byte[] receiveCmd, long timeout) {
		if (mUsbDevice == null || !mUsbManager.hasPermission(mUsbDevice))
			return -1;
		synchronized (lock) {
			return USBApi.powerOffIcc(receiveCmd, timeout, mUsbDevice,
					mUsbDeviceConnection);
		}
	}
}
