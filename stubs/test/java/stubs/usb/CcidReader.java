/*
 * Stand-in: a USB CCID smart-card reader (one interface of class 11, bulk in and bulk out) with a card in its slot.
 * Not the maker's firmware. Robolectric's UsbManager, UsbDeviceConnection and UsbRequest shadows are the host:
 * this thread reads each frame the code writes to the bulk-out pipe and writes the answer frame, padded to the
 * 1024 bytes that ShadowUsbRequest.queue waits for, to the request the code queues next. The card's answers to
 * XfrBlocks come from stubs.card.CardAnswers. Slot status bits as USBUtil reads them: 0 no card, 1 card not
 * powered, 2 card powered.
 */
package stubs.usb;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.card.CardAnswers;

import static org.robolectric.Shadows.shadowOf;

public class CcidReader extends Thread {

	public static final byte[] ATR = { 0x3B, 0x68, 0x00, 0x00, 0x00, 0x73, (byte) 0xC8, 0x40, 0x00, 0x00, (byte) 0x90, 0x00 };

	public volatile boolean cardIn = true;
	public volatile boolean powered;
	/** Time-extension frames (80 ... 80) sent before the next XfrBlock answer. */
	public volatile int waitFrames;
	/** The last APDU the card got. */
	public volatile byte[] lastApdu;

	private final ShadowUsbDeviceConnection shadow;
	/** Every request the code queued: the code never closes them, and a collected one would unhook the current. */
	private final List<Object> requests = new ArrayList<>();

	/** A reader with vendor/product id, plugged in with permission granted. */
	public static UsbDevice plugIn(UsbManager manager, int vid, int pid) {
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface itf = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
		itf.setEndpoints(new Parcelable[] { in, out });
		UsbConfiguration cfg = new UsbConfiguration(1, "CCID", 0x80, 50);
		cfg.setInterfaces(new Parcelable[] { itf });
		UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 0, 0, 0, "Cylalix", "CCID reader",
				"1.0", new UsbConfiguration[] { cfg }, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		shadowOf(manager).addOrUpdateUsbDevice(dev, true);
		return dev;
	}

	/** Starts answering on the connection the code opened. */
	public CcidReader(UsbDeviceConnection connection) {
		shadow = shadowOf(connection);
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		PipedInputStream pipe = null;
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			while (true) {
				PipedInputStream p = ReflectionHelpers.getField(shadow, "outgoingDataPipedInputStream");
				if (p != pipe) { // claimInterface: a new pipe for each command
					pipe = p;
					got.reset();
				}
				int n = pipe == null ? 0 : pipe.available();
				if (n > 0) {
					got.write(buf, 0, pipe.read(buf, 0, Math.min(n, buf.length)));
				}
				byte[] f = got.toByteArray();
				if (f.length >= 10 && f.length >= 10 + length(f)) {
					got.reset();
					List<byte[]> answers = answer(f);
					Object request = ReflectionHelpers.getField(waitNewRequest(), "this$0"); // its ShadowUsbRequest
					PipedInputStream in = ReflectionHelpers.getField(request, "incomingDataPipedInputStream");
					PipedOutputStream to = ReflectionHelpers.getField(request, "incomingDataPipedOutputStream");
					for (byte[] a : answers) {
						while (in.available() > 0) { // the code reads one frame a queue()
							Thread.sleep(1);
						}
						shadow.writeIncomingData(Arrays.copyOf(a, 1024));
						to.flush(); // wakes the reading queue() at once
					}
				} else if (n == 0) {
					Thread.sleep(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Object waitNewRequest() throws InterruptedException {
		while (true) {
			Object listener = ReflectionHelpers.getField(shadow, "dataListener");
			if (listener != null && !requests.contains(listener)) {
				requests.add(listener);
				return listener;
			}
			Thread.sleep(1);
		}
	}

	private List<byte[]> answer(byte[] f) {
		List<byte[]> out = new ArrayList<>();
		int type = f[0] & 0xFF;
		byte seq = f[6];
		if (type == 0x62) { // PC_to_RDR_IccPowerOn
			powered = cardIn;
			out.add(powered ? frame(0x80, seq, 0, ATR) : frame(0x80, seq, 0x42, new byte[0]));
		} else if (type == 0x61) { // PC_to_RDR_SetParameters, which the code sends to power the card off
			powered = false;
			out.add(frame(0x82, seq, cardIn ? 1 : 0, Arrays.copyOfRange(f, 10, f.length)));
		} else if (type == 0x6F && !powered) { // XfrBlock to a card that is not powered: ICC mute
			out.add(frame(0x80, seq, 0x42, new byte[0]));
		} else if (type == 0x6F) { // PC_to_RDR_XfrBlock
			for (int i = 0; i < waitFrames; i++) {
				out.add(frame(0x80, seq, 0x80, new byte[0]));
			}
			waitFrames = 0;
			byte[] apdu = Arrays.copyOfRange(f, 10, f.length);
			lastApdu = apdu;
			out.add(frame(0x80, seq, 0, CardAnswers.answer(apdu, apdu.length)));
		} else { // GetSlotStatus, Abort, anything else: the slot status
			int status = !cardIn ? 0 : powered ? 2 : 1;
			out.add(frame(0x81, seq, status, new byte[0]));
		}
		return out;
	}

	private static byte[] frame(int type, byte seq, int status, byte[] data) {
		byte[] r = new byte[10 + data.length];
		r[0] = (byte) type;
		r[1] = (byte) data.length;
		r[2] = (byte) (data.length >> 8);
		r[6] = seq;
		r[7] = (byte) status;
		System.arraycopy(data, 0, r, 10, data.length);
		return r;
	}

	private static int length(byte[] f) {
		return (f[1] & 0xFF) | (f[2] & 0xFF) << 8 | (f[3] & 0xFF) << 16 | (f[4] & 0xFF) << 24;
	}
}
