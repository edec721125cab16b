/*
 * Exchanges command frames with the reader over the bulk endpoints of interface 0 and returns a
 * byte count, or a negative code on failure. A frame goes out through partPackageSendData, and the
 * reply is read through a UsbRequest that waitRequest waits on. A reply with length zero and byte
 * 7 equal to 0x80 means the reader needs more time, so the request is queued again until a real
 * reply arrives or the deadline passes. The two transCommand overloads choose the outgoing frame
 * differently and copy the waited reply differently. Every public method is static synchronized,
 * so only one exchange runs at a time, and each call overwrites the shared mtimeout.
 */
package com.cylalix.usbsdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.usbsdk.util.CCID;
import com.cylalix.usbsdk.util.Utils;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class USBApi {

	/**
	 * Holds the timeout of the most recent call; it is set at the start of each exchange and used
	 * for sending and for every wait.
	 */
	public static long mtimeout;
	private static final int BYTE_BUFF_MAX = 1024;
	private static final String TAG="USBApi";
	
	/**
	 * Sends the frame in 128-byte pieces and returns true only when the bulkTransfer byte counts
	 * add up to realSendDataLength; a failed piece returns a negative value, so the sum no longer
	 * matches.
	 */
	private static boolean partPackageSendData(UsbDeviceConnection mUsbDeviceConnection,
			UsbEndpoint outEndpoint, byte[] realSendData,int realSendDataLength, long timeout) {
		boolean succeed = false;
		int sendState = 0;
		int maxSendPackageLenstantWant = 128; // 分包大小固定为128字节
		Log.d(TAG,
				"outEndpoint.getMaxPacketSize() : "
						+ outEndpoint.getMaxPacketSize());
		int packageNum = Utils.getPackageNum(realSendDataLength,
				maxSendPackageLenstantWant);
		if (packageNum > 1) {
			for (int i = 0; i < packageNum; i++) {
				if (i == packageNum - 1) {
					// For the last piece the size becomes the remainder; for example, 300 bytes
					// split into 3 pieces gives 128, 128 and 300 % 128 = 44, which add up to 300.
					maxSendPackageLenstantWant = realSendDataLength
							% maxSendPackageLenstantWant;
				}
				byte[] realper = new byte[maxSendPackageLenstantWant];
				// The offset uses the literal 128 because the size variable has just been changed
				// for the last piece.
				System.arraycopy(realSendData, i * 128, realper, 0,
						maxSendPackageLenstantWant);
				int sendStateNow = mUsbDeviceConnection.bulkTransfer(
						outEndpoint, realper, realper.length, (int) timeout);
				sendState += sendStateNow;
			}
		} else {
			sendState = mUsbDeviceConnection.bulkTransfer(outEndpoint,
					realSendData, realSendDataLength, (int) timeout);
		}

		if (sendState == realSendDataLength) {
			succeed = true;
		}
		return succeed;
	}

	private static UsbRequest waitRequest(UsbDeviceConnection connection,
			UsbRequest request, long timeout) {
		// A timed requestWait exists only from API 26 on; a timeout there cancels the request and
		// returns null, which the callers treat as a mismatched request (-6).
		if (timeout > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				return connection.requestWait(timeout);
			} catch (TimeoutException e) {
				request.cancel();
				return null;
			}
		}
		// Used before API 26 or when timeout <= 0; this wait blocks until some request on the
		// connection completes.
		return connection.requestWait();
	}
	
	public synchronized static int powerOffIcc(byte[] receiveCmd, long timeout,
			UsbDevice mUsbDevice, UsbDeviceConnection mUsbDeviceConnection) {
		int result = -1;
		try {
			byte[] sendCmd = new byte[] { 0x61, 0x05, 0x00, 0x00, 0x00, 0x00,
					0x25, 0x00, 0x00, 0x00, 0x11, 0x00, 0x00, 0x0a, 0x00 };// 下电命令
			// The final true selects the overload that sends the fixed frame unchanged; any
			// exception leaves -1.
			result = transCommand(sendCmd, sendCmd.length, receiveCmd, timeout,
					mUsbDevice, mUsbDeviceConnection, false,true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public synchronized static int powerOnIcc(byte[] receiveCmd, long timeout,
			UsbDevice mUsbDevice, UsbDeviceConnection mUsbDeviceConnection) {
		int result = -1;
		try {
			byte[] sendCmd = new byte[] { 0x62, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x24, 0x00, 0x00, 0x00 };// 上电命令
			result = transCommand(sendCmd, sendCmd.length, receiveCmd, timeout,
					mUsbDevice, mUsbDeviceConnection, false,true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 查询有无卡
	 * 
	 * @param timeout 读取数据的最大等待时间，单位：毫秒
	 * @param mUsbDevice
	 * @param mUsbDeviceConnection
	 * @return 卡状态，失败时为-1
	 */
	public synchronized static int queryCard(long timeout,
			UsbDevice mUsbDevice, UsbDeviceConnection mUsbDeviceConnection) {
		int result = -1;
		try {
			byte[] receiveCmd = new byte[10];
			// Type 1 ignores sendCmd and sends CCID.queryCardCCID(); a 10-byte buffer is enough
			// because this type copies back only the 10-byte header.
			result = transCommand(null, 0, receiveCmd, timeout, mUsbDevice,
					mUsbDeviceConnection, false, 1);
			if (result < 0) {
				return -1;
			} else {
				// Keeps the low two bits of header byte 7 as the card state, giving a value from 0
				// to 3.
				result = receiveCmd[7] & 0x03;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return result;
	}

	/**
	 * @param sendCmd
	 * @param cmdLen
	 * @param receiveCmd 数组接收，禁止为null
	 * @param timeout 读取数据的最大等待时间，单位：毫秒
	 * @param mUsbDevice
	 * @param mUsbDeviceConnection
	 * @param cancel
	 *            是否取消数据的读取
	 * @param type 0:原样发送 1:查询卡 其他:封装后发送
	 * @return
	 */
	public synchronized static int transCommand(byte[] sendCmd, int cmdLen,
			byte[] receiveCmd,long timeout, UsbDevice mUsbDevice,
			UsbDeviceConnection mUsbDeviceConnection, boolean cancel, int type) {
		int result = -1;
		// A null connection returns -7 before anything is logged or sent.
		if (mUsbDeviceConnection == null) {
			result = -7;
			return result;
		}
		try {
			mtimeout = timeout;
			Log.d(TAG, "wantSendData : " + Utils.bytesToHexString(sendCmd, cmdLen));
			byte[] realSendData = null;
			int realSendDataLength = cmdLen;
			// cancel takes priority over type: CCID.CANCEL_CMD is sent and sendCmd is ignored.
			if (cancel) { // 中断命令
				realSendData = CCID.CANCEL_CMD;
				realSendDataLength = CCID.CANCEL_CMD.length;
			} else {
				if (type == 0) { // 普通命令不需要参数化
					realSendData = sendCmd;
				} else {
					if (type == 1) { // 查询卡
						realSendData = CCID.queryCardCCID();
						realSendDataLength = 10;
					} else {
						// For any type other than 0 or 1, fillCmd adds a 10-byte header, so the
						// frame length becomes cmdLen + 10.
						realSendData = CCID.fillCmd(sendCmd, cmdLen); // 收发消息包
						realSendDataLength = cmdLen + 10;
					}
				}
			}
			Log.d(TAG, "realSendData : " + Utils.bytesToHexString(realSendData, realSendDataLength));

			UsbEndpoint outEndpoint = null;
			UsbEndpoint inEndpoint = null;
			// 取得读卡器端点
			// 端口数量
			UsbInterface usbInterface = mUsbDevice.getInterface(0);
			// If several bulk endpoints share a direction, the last one listed is used. The
			// claimInterface call that follows passes force = true, which detaches any kernel
			// driver bound to the interface.
			for (int idx = 0; idx < usbInterface.getEndpointCount(); idx++) {
				if (usbInterface.getEndpoint(idx).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (usbInterface.getEndpoint(idx).getDirection() == UsbConstants.USB_DIR_IN) {
						inEndpoint = usbInterface.getEndpoint(idx);
						Log.d(TAG, "inEndpoint: " + idx);
					} else {
						outEndpoint = usbInterface.getEndpoint(idx);
						Log.d(TAG, "outEndpoint: " + idx);
					}
				}
			}

			// 声明接口
			mUsbDeviceConnection.claimInterface(usbInterface, true);
			// 发送数据
			boolean sendS = partPackageSendData(mUsbDeviceConnection,
					outEndpoint, realSendData, realSendDataLength,mtimeout);
			if (!sendS) {
				result = -2; //数据发送失败
				return result;
			}
			// 接收返回数据
			ByteBuffer receiveBuff = ByteBuffer.allocate(BYTE_BUFF_MAX);
			
			// A new request for the IN endpoint is queued with the whole 1024-byte buffer; the
			// same request object is queued again during time extensions.
			UsbRequest usbRequest = new UsbRequest();
			usbRequest.initialize(mUsbDeviceConnection, inEndpoint);
			usbRequest.queue(receiveBuff, BYTE_BUFF_MAX);
			UsbRequest responseRequest = waitRequest(mUsbDeviceConnection, usbRequest, mtimeout);

			// Any other result, including null from a timed-out wait, leaves -6.
			if (responseRequest == usbRequest) { // request与发送的对象一致
				// The backing array is always BYTE_BUFF_MAX long, and the bytes past the reply are
				// whatever the buffer held before.
				byte[] receiveRealData = receiveBuff.array();
				Log.d(TAG, "receiveRealData : "+ Utils.bytesToHexString(receiveRealData, 100));
				if (receiveRealData == null || receiveRealData.length <= 4) {
					result = -4; // 长度不合法
					return result;
				}
				// When the first byte is 0x81, the first realSendDataLength bytes of the reply are
				// copied out and that count is returned, with no length parsing.
				if (Utils.bytesToHexString(receiveRealData, 1).equals("81")) {
					System.arraycopy(receiveRealData, 0, receiveCmd, 0,
							realSendDataLength);
					result = realSendDataLength;
					return result;
				} // 判断是否取消了连接
				// This is the length Utils.getRealDataLength reads from the reply header; the
				// payload starts at offset 10.
				int receiveRealDataLength = Utils.getRealDataLength(receiveRealData);
				Log.d(TAG, "receiveRealDataLength : " + receiveRealDataLength);
				if (receiveRealDataLength == 0
						&& Utils.bytesToHexStringByIndex(receiveRealData, 7, 1).equals(
								"80")) { // 第一个包返回时间扩展
					// 等待函数
					byte[] receiveData = new byte[BYTE_BUFF_MAX];
					boolean success = false;
					long currentTime = SystemClock.elapsedRealtime(); // 开始时间
					// Each wait inside the loop may take up to mtimeout, and every extension frame
					// restarts the deadline, so the total time has no fixed upper bound.
					while ((SystemClock.elapsedRealtime() - currentTime) <= mtimeout) { // 限制时间
						receiveBuff.clear();
						usbRequest.queue(receiveBuff, BYTE_BUFF_MAX); // 利用buff 队列接收USB
																		// 返回数据
						if (waitRequest(mUsbDeviceConnection, usbRequest, mtimeout) == usbRequest) { // request与发送的对象一致
							// A reply that matches none of the three cases below is dropped and
							// the request is queued again until the deadline.
							receiveData = receiveBuff.array(); // 数据成buff
							if (receiveData != null
									&& Utils.getRealDataLength(receiveData) > 0
									&& Utils.bytesToHexStringByIndex(receiveData, 0, 1)
											.equals("80")) { // 收到应答数据
								success = true;
								break;
							} else if (receiveData != null && 
									Utils.getRealDataLength(receiveData) == 0 &&
									Utils.bytesToHexStringByIndex(
											receiveData, 7, 1).equals(
											"80")) { // 时间扩展，重新计时
								currentTime = SystemClock.elapsedRealtime();
								continue;
							} else if (receiveData != null && Utils.bytesToHexString(receiveData, 1)
											.equals("81")) {
								// 命令取消，停止等待走配对流程
								System.arraycopy(receiveData, 0, receiveCmd, 0, realSendDataLength); 
								result = realSendDataLength;
								return result; 
							}
						}
					}
					// Reached only when the deadline passes without a reply that has first byte
					// 0x80 and a non-zero length.
					if(success == false) {
						result = -3; // 等待超时
						return result;
					}
					int tempLen = Utils.getRealDataLength(receiveData);
					int offset = 10;
					// A card query gets the whole 10-byte header, because queryCard reads byte 7;
					// other types get the payload that follows the header.
					if (type == 1) { // 查询卡时返回完整的10字节应答头
						offset = 0;
						tempLen = 10;
					}
					System.arraycopy(receiveData, offset, receiveCmd, 0, tempLen);
					result = tempLen;
					Log.d(TAG, "receiveData(hasWait) : " + Utils.bytesToHexString(receiveCmd, tempLen));
				} else {
					// A zero-length reply to a card query is a complete status header, so its 10
					// bytes are returned directly.
					if (receiveRealDataLength == 0 && type == 1) { // 结果命令
						System.arraycopy(receiveRealData, 0, receiveCmd, 0, 10);
						Log.d(TAG, "receiveData(queryCCID) : " + Utils.bytesToHexString(receiveCmd, 10));
						result = 10;
						return result;
					}
					// 将接收的数据返回，不足或者冗余，后续判断
					System.arraycopy(receiveRealData, 10, receiveCmd, 0, receiveRealDataLength);
					// receiveCmd must hold receiveRealDataLength bytes; the copy above throws
					// otherwise, and that ends as -5.
					Log.d(TAG, "receiveData(normal) : " + Utils.bytesToHexString(receiveCmd, receiveRealDataLength));
					result = receiveRealDataLength;
					return result;
				}
			} else { // request与发送的对象不一致
				result = -6;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any runtime failure, such as a copy out of bounds or a null endpoint, ends here as
			// -5.
			result = -5; // 数据接收异常
		}
		return result;
	}

	
	/**
	 * redirect
	 * @param sendCmd
	 * @param cmdLen
	 * @param receiveCmd 数组接收，禁止为null
	 * @param timeout 读取数据的最大等待时间，单位：毫秒
	 * @param mUsbDevice
	 * @param mUsbDeviceConnection
	 * @param cancel
	 *            是否取消数据的读取
	 * @param type 为true时原样发送，否则封装后发送
	 * @return
	 */
	public synchronized static int transCommand(byte[] sendCmd, int cmdLen,
			byte[] receiveCmd, long timeout, UsbDevice mUsbDevice,
			UsbDeviceConnection mUsbDeviceConnection, boolean cancel,
			boolean type) {
		// Follows the same steps and return codes as the int overload, but type true sends sendCmd
		// unchanged and false wraps it with fillCmd; there is no card-query case.
		int result = -1;
		if (mUsbDeviceConnection == null) {
			result = -7;
			return result;
		}
		try {
			mtimeout = timeout;
			Log.d(TAG, "wantSendData : " + Utils.bytesToHexString(sendCmd, cmdLen));
			byte[] realSendData = null;
			int realSendDataLength = cmdLen;
			if (cancel) { // 中断命令
				realSendData = CCID.CANCEL_CMD;
				realSendDataLength = CCID.CANCEL_CMD.length;
			} else {
				if (type) { // 普通命令不需要参数化
					realSendData = sendCmd;
				} else {
					realSendData = CCID.fillCmd(sendCmd, cmdLen); // 收发消息包
					realSendDataLength = cmdLen + 10;
				}
			}
			 Log.d(TAG, "realSendData : " + Utils.bytesToHexString(realSendData, realSendDataLength));

			UsbEndpoint outEndpoint = null;
			UsbEndpoint inEndpoint = null;
			// 取得读卡器端点
			// 端口数量
			UsbInterface usbInterface = mUsbDevice.getInterface(0);
			for (int idx = 0; idx < usbInterface.getEndpointCount(); idx++) {
				if (usbInterface.getEndpoint(idx).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (usbInterface.getEndpoint(idx).getDirection() == UsbConstants.USB_DIR_IN) {
						inEndpoint = usbInterface.getEndpoint(idx);
						Log.d(TAG, "inEndpoint: " + idx);
					} else {
						outEndpoint = usbInterface.getEndpoint(idx);
						Log.d(TAG, "outEndpoint: " + idx);
					}
				}
			}

			// 声明接口
			mUsbDeviceConnection.claimInterface(usbInterface, true);
			// 发送数据
			boolean sendS = partPackageSendData(mUsbDeviceConnection,
					outEndpoint, realSendData, realSendDataLength,mtimeout);
			if (!sendS) {
				result = -2; // 数据发送失败
				return result;
			}
			// 接收返回数据
			ByteBuffer receiveBuff = ByteBuffer.allocate(BYTE_BUFF_MAX);
			UsbRequest usbRequest = new UsbRequest();
			usbRequest.initialize(mUsbDeviceConnection, inEndpoint);
			usbRequest.queue(receiveBuff, BYTE_BUFF_MAX);
			UsbRequest responseRequest = waitRequest(mUsbDeviceConnection, usbRequest, mtimeout);
			 
			// The reply handling matches the int overload: 0x81 echoes the frame length, and a
			// zero length with byte 7 equal to 0x80 starts the extension wait.
			if (responseRequest == usbRequest) { // request与发送的对象一致
				byte[] receiveRealData = receiveBuff.array();
				 Log.d(TAG, "receiveRealData : "+ Utils.bytesToHexString(receiveRealData, 100));
				if (receiveRealData == null || receiveRealData.length <= 4) {
					result = -4; // 长度不合法
					return result;
				}
				if (Utils.bytesToHexString(receiveRealData, 1).equals("81")) {
					System.arraycopy(receiveRealData, 0, receiveCmd, 0,
							realSendDataLength);
					result = realSendDataLength;
					return result;
				} // 判断是否取消了连接
				int receiveRealDataLength = Utils
						.getRealDataLength(receiveRealData);
				Log.d(TAG, "receiveRealDataLength : "
						+ receiveRealDataLength);
				if (receiveRealDataLength == 0
						&& Utils.bytesToHexStringByIndex(receiveRealData, 7, 1).equals(
								"80")) { // 第一个包返回时间扩展
					// 等待函数
					byte[] receiveData = new byte[BYTE_BUFF_MAX];
					boolean success = false;
					long currentTime = SystemClock.elapsedRealtime(); // 开始时间
					while ((SystemClock.elapsedRealtime() - currentTime) <= mtimeout) { // 限制时间
						receiveBuff.clear();
						usbRequest.queue(receiveBuff, BYTE_BUFF_MAX); // 利用buff
																		// 队列接收USB
																		// 返回数据
						if (waitRequest(mUsbDeviceConnection, usbRequest, mtimeout) == usbRequest) { // request与发送的对象一致
							receiveData = receiveBuff.array(); // 数据成buff
							if (receiveData != null
									&& Utils.getRealDataLength(receiveData) > 0
									&& Utils.bytesToHexStringByIndex(receiveData, 0, 1)
											.equals("80")) { // 收到应答数据
								success = true;
								break;
							} else if (receiveData != null
									&& Utils.getRealDataLength(receiveData) == 0
									&& Utils.bytesToHexStringByIndex(
											receiveData, 7, 1).equals(
											"80")) { // 时间扩展，重新计时
								currentTime = SystemClock.elapsedRealtime();
								continue;
							} else if (receiveData != null
									&& Utils.bytesToHexString(receiveData, 1)
											.equals("81")) {
								System.arraycopy(receiveData, 0, receiveCmd, 0,
										realSendDataLength); // 命令取消，停止等待走配对流程
								result = realSendDataLength;
								return result; // 命令取消，停止等待走配对流程
							}
						}
					}
					// After a wait, the payload always starts at offset 10, because no type here
					// needs the raw header.
					if (success) { // 获取到合理IC应答数据
						System.arraycopy(receiveData, 10, receiveCmd, 0,
								Utils.getRealDataLength(receiveData));
						Log.d(TAG, "receiveData(hasWait) : " + Utils.bytesToHexString(receiveCmd,
								Utils.getRealDataLength(receiveData)));
						result = Utils.getRealDataLength(receiveData);
						return result; // 获取到合理IC应答数据
					} else {
						result = -3;
						return result; // 命令超时
					}
				} else {
					// 将接收的数据返回，不足或者冗余，后续判断
					System.arraycopy(receiveRealData, 10, receiveCmd, 0,
							receiveRealDataLength);
					Log.d(TAG, "receiveData : " +Utils.bytesToHexString(receiveCmd, receiveRealDataLength));
					result = receiveRealDataLength;
					return result;
				}
			} else { // request与发送的对象不一致
				result = -6;
			}
		} catch (Exception e) {
			 e.printStackTrace();
			// Any runtime failure, such as a copy out of bounds or a null endpoint, ends here as
			// -5.
			result = -5; // 数据接收异常
		}
		return result;

	}
}
