package com.cylalix.usb.util;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.usbsdk.util.CCID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.card.CardAnswers;
import stubs.usb.CcidReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class USBUtilTest {

	private final List<Message> messages = new ArrayList<>();
	private Context context;
	private UsbDevice device;
	private USBUtil usb;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		device = CcidReader.plugIn(context.getSystemService(UsbManager.class), 0x1A86, 0x7523);
		USBUtil.usbConnected = false;
		USBUtil.mUsbDevice = null;
		USBUtil.mUsbDeviceConnection = null;
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		};
		usb = new USBUtil(context, handler, new int[] { 0x1A86 }, new int[] { 0x7523 });
	}

	@After
	public void tearDown() {
		USBUtil.usbConnected = false; // USBUtil's threads end only at unRegisterReceiver: leave the card-status thread idle
	}

	private Message await(int what) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : messages) {
				if (m.what == what) {
					messages.remove(m);
					return m;
				}
			}
			Thread.sleep(10);
		}
		fail("no message " + what);
		return null;
	}

	private CcidReader connect() {
		usb.getUsbDevicePermission(device);
		assertTrue(usb.connect(device));
		return new CcidReader(USBUtil.mUsbDeviceConnection);
	}

	@Test
	public void readerIsFoundPermittedConnectedAndDetached() throws Exception {
		assertEquals(device, await(IUSBMsg.USB_FOUND).obj);
		usb.getUsbDevicePermission(device);
		context.sendBroadcast(new Intent(USBUtil.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		assertEquals(device, await(IUSBMsg.USB_PERMISSION_GRANTED).obj);
		context.sendBroadcast(new Intent(USBUtil.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device));
		assertEquals(device, await(IUSBMsg.USB_PERMISSION_DENIED).obj);

		assertTrue(usb.connect(device));
		assertTrue(USBUtil.usbConnected);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		assertEquals(device, await(IUSBMsg.USB_DETACHED).obj);
		assertFalse(USBUtil.deviceConnected);
		assertFalse(USBUtil.usbConnected);
		assertTrue(usb.disConnect());
		assertNull(USBUtil.mUsbDeviceConnection);
		List<Thread> threads = new ArrayList<>(); // this USBUtil's listener and card-status threads
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getEnclosingClass() == USBUtil.class && ReflectionHelpers.getField(t, "this$0") == usb) {
				threads.add(t);
			}
		}
		assertEquals(2, threads.size());
		assertTrue(usb.unRegisterReceiver());
		for (Thread t : threads) {
			t.join(5000);
			assertFalse(t.isAlive());
		}
	}

	@Test
	public void apduGoesOutAsXfrBlockAndItsAnswerComesBack() throws Exception {
		CcidReader reader = connect();
		assertEquals(CcidReader.ATR.length, usb.powerOnIcc(new byte[50], 3000));
		byte[] pn = CardAnswers.sw(CardAnswers.tlv(0x01, CardAnswers.pn.getBytes()), 0x9000);
		byte[] apdu = { (byte) 0xFE, 0x01, 0x01, 0x03, 0x00 };
		byte[] resp = new byte[1024];
		int n = usb.transCommand(apdu, apdu.length, resp, 3000, false);
		assertArrayEquals(pn, Arrays.copyOf(resp, n));

		reader.waitFrames = 2; // 80 ... 80: the card asks for more time
		n = usb.transCommand(apdu, apdu.length, resp, 3000, false);
		assertArrayEquals(pn, Arrays.copyOf(resp, n));

		// a ready 256-byte frame goes out in 128-byte parts, the last one empty
		byte[] big = new byte[246];
		Arrays.fill(big, (byte) 0x5A);
		n = USBUtil.transCommandRedirect(CCID.fillCmd(big, big.length), big.length + 10, resp, 3000);
		assertArrayEquals(new byte[] { 0x6D, 0x00 }, Arrays.copyOf(resp, n));
		assertArrayEquals(big, reader.lastApdu);
	}

	@Test
	public void cardStatusPowerOnAndOff() throws Exception {
		CcidReader reader = connect();
		await(6); // 有卡未上电：状态线程上电
		await(7); // 有卡已上电
		assertTrue(reader.powered);
		USBUtil.usbConnected = false;
		synchronized (USBUtil.lock) {
		}

		assertEquals(5, usb.powerOffIcc(new byte[50], 3000));
		assertEquals(1, USBUtil.checkCard());
		byte[] atr = new byte[50];
		int n = usb.powerOnIcc(atr, 3000);
		assertArrayEquals(CcidReader.ATR, Arrays.copyOf(atr, n));
		assertEquals(2, USBUtil.checkCard());
		reader.cardIn = false;
		assertEquals(0, USBUtil.checkCard());
	}

	@Test
	public void commandsFailWithoutDeviceOrConnection() {
		byte[] resp = new byte[64];
		assertEquals(-1, usb.transCommand(new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 }, 5, resp, 3000, false));
		usb.getUsbDevicePermission(device);
		assertEquals(-7, usb.transCommand(new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 }, 5, resp, 3000, false));
	}
}
