/*
 * Stand-in: a Bluetooth card reader that speaks USB-CCID frames over RFCOMM, with a card in its slot. Not the
 * maker's firmware. Robolectric's BluetoothAdapter, BluetoothDevice and BluetoothSocket shadows are the host; this
 * stand-in plays the radio and the reader:
 * - while the adapter discovers, it announces the reader (ACTION_FOUND);
 * - a socket connects only when its remote device is the reader's ADDRESS; to any other address the connect fails,
 *   as the radio's does (RadioSocket, RadioDevice: registered in src/test/resources/robolectric.properties);
 * - when BlueToothApi holds a new connected socket, it answers on the socket's pipes and announces the ACL link
 *   (ACTION_ACL_CONNECTED); when the socket goes (or at the end of the test), it ends the code's side of the link
 *   and closes the old pipes, so the code's reader threads end (they share static caches with the next link), and
 *   announces ACTION_ACL_DISCONNECTED; a read at the end of the pipe throws, as Android's BluetoothSocket does;
 * - the ACL broadcasts go straight to the registered receivers on this thread, as the code spins on the calling
 *   (main) thread until it sees them;
 * - Robolectric's clock stands still: while the main thread runs com.cylalix code, it moves with real time.
 * Frames: XfrBlock 6F -> 80 + the card's answer (stubs.card.CardAnswers), power-on 62 -> 80 + ATR,
 * SetParameters 61 -> 82 + the parameters, anything else (power-off 63, abort 72, slot status 65) -> 81 slot status.
 */
package stubs.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.bluetoothsdk.connect.CommThread;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubs.card.CardAnswers;

import static org.robolectric.Shadows.shadowOf;

public class BluetoothReader extends Thread {

	public static final String ADDRESS = "00:15:83:0C:BF:EB";
	public static final String NAME = "CYLALIX-BT";

	/** Time-extension frames (80 ... 80) sent before each answer. */
	public static volatile int waitFrames;
	/** Answers are written in pieces of this many bytes, apart in time (0: whole). */
	public static volatile int pieceSize;

	private static BluetoothReader current;

	private final BluetoothAdapter adapter;
	private final Thread host = Looper.getMainLooper().getThread();
	private volatile boolean running = true;
	private CommThread comm;
	private BluetoothSocket socket;
	private Thread link;

	/** Puts the reader in range of this test's adapter and returns it as a remote device. */
	public static synchronized BluetoothDevice install() {
		if (current != null) {
			current.shutDown();
			try {
				current.join(5000); // its end of the link included
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		waitFrames = 0;
		pieceSize = 0;
		BlueToothUtil.ACL_BT_CONN_STATE = false; // a fresh phone: no ACL link
		current = new BluetoothReader();
		current.socket = hostSocket();
		if (current.socket != null) // a link left by another test
			end(ReflectionHelpers.getStaticField(BlueToothApi.class, "comm"), current.socket);
		current.start();
		BluetoothDevice device = current.adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		return device;
	}

	private BluetoothReader() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		setDaemon(true);
		setName("BluetoothReader");
	}

	private static BluetoothSocket hostSocket() {
		return socketOf(ReflectionHelpers.getStaticField(BlueToothApi.class, "comm"));
	}

	private static BluetoothSocket socketOf(CommThread comm) {
		return comm == null ? null : (BluetoothSocket) ReflectionHelpers.getField(comm, "socket");
	}

	@Override
	public void run() {
		long last = System.nanoTime();
		while (running && ReflectionHelpers.getStaticField(BluetoothAdapter.class, "sAdapter") == adapter) {
			long now = System.nanoTime();
			if (hostBusy())
				ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
			last = now;
			try {
				step();
			} catch (RuntimeException e) {
				e.printStackTrace(); // keep watching
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				break;
			}
		}
		endLink();
	}

	private boolean discovering;

	private void step() {
		if (adapter.isDiscovering() && !discovering)
			deliver(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS))
					.putExtra(BluetoothDevice.EXTRA_NAME, NAME));
		discovering = adapter.isDiscovering();
		CommThread c = ReflectionHelpers.getStaticField(BlueToothApi.class, "comm");
		BluetoothSocket s = socketOf(c);
		if (s != socket) {
			if (link != null) {
				endLink();
				deliver(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
			}
			comm = c;
			socket = s;
			if (s != null) {
				link = new Thread(this::answer, "BluetoothReader-link");
				link.setDaemon(true);
				link.start();
				deliver(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
						.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS)));
			}
		}
	}

	private synchronized void shutDown() {
		running = false;
		interrupt();
	}

	private boolean hostBusy() {
		for (StackTraceElement e : host.getStackTrace())
			if (e.getClassName().startsWith("com.cylalix."))
				return true;
		return false;
	}

	/**
	 * Ends the link as the radio does: the code's side first (its threads must see the end before they see the closed
	 * pipes, or one of them stays polling the static caches and eats the next link's answer), then the pipes.
	 */
	private void endLink() {
		if (link == null)
			return;
		link.interrupt();
		link = null;
		end(comm, socket);
	}

	private static void end(CommThread comm, BluetoothSocket s) {
		List<Thread> threads = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("receiveThread") || t.getName().equals("CCIDThread"))
				threads.add(t);
		comm.disconnect();
		close(s);
		long end = System.currentTimeMillis() + 3000;
		try {
			for (Thread t : threads) // the code's threads end before the next link
				t.join(Math.max(1, end - System.currentTimeMillis()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Closes both ends the code reads from: its reader thread's read throws, and it stops. */
	private static void close(BluetoothSocket s) {
		if (s == null)
			return;
		try {
			s.getInputStream().close();
			shadowOf(s).getInputStreamFeeder().close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void deliver(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(intent))
			r.onReceive(app, intent);
	}

	/** The reader: one CCID frame at a time, by its 10-byte header and little-endian length. */
	private void answer() {
		BluetoothSocket s = socket;
		DataInputStream in = new DataInputStream(shadowOf(s).getOutputStreamSink());
		OutputStream out = shadowOf(s).getInputStreamFeeder();
		while (!Thread.currentThread().isInterrupted()) {
			try {
				byte[] head = new byte[10];
				in.readFully(head);
				byte[] data = new byte[length(head)];
				in.readFully(data);
				for (int i = 0; i < waitFrames; i++)
					write(out, frame(0x80, head, new byte[0], 0x80));
				switch (head[0]) {
				case 0x6F:
					write(out, frame(0x80, head, CardAnswers.answer(data, data.length), 0));
					break;
				case 0x62:
					write(out, frame(0x80, head, CardAnswers.ATR, 0));
					break;
				case 0x61:
					write(out, frame(0x82, head, data, 0));
					break;
				default:
					write(out, frame(0x81, head, new byte[0], 0));
				}
			} catch (IOException e) {
				if (e instanceof java.io.InterruptedIOException)
					return;
				try {
					Thread.sleep(1); // the host's writing thread is gone: wait for the next one
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	private static int length(byte[] head) {
		return (head[1] & 0xFF) | (head[2] & 0xFF) << 8 | (head[3] & 0xFF) << 16 | (head[4] & 0xFF) << 24;
	}

	/** An answer frame: type, length, the command's slot and sequence, status, error, 0, data. */
	private static byte[] frame(int type, byte[] head, byte[] data, int status) {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(type);
		for (int i = 0; i < 4; i++)
			f.write(data.length >> (8 * i));
		f.write(head[5]);
		f.write(head[6]);
		f.write(status);
		f.write(status == 0x80 ? 1 : 0);
		f.write(0);
		f.write(data, 0, data.length);
		return f.toByteArray();
	}

	private static void write(OutputStream out, byte[] frame) throws IOException {
		int step = pieceSize > 0 ? pieceSize : frame.length;
		for (int i = 0; i < frame.length; i += step) {
			out.write(frame, i, Math.min(step, frame.length - i));
			out.flush();
			if (step < frame.length)
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					throw new java.io.InterruptedIOException();
				}
		}
	}

	/**
	 * The radio's side of a socket: it connects only to the reader's own address, and at the end of the link a read
	 * throws (Android's BluetoothSocket turns the end of its stream into an IOException; a -1 would have the code's
	 * reader thread queue an empty chunk that is left, with its wake-up frame, for the next link's CCIDThread).
	 */
	@Implements(BluetoothSocket.class)
	public static class RadioSocket extends ShadowBluetoothSocket {
		@RealObject
		private BluetoothSocket realSocket;

		@Implementation
		protected void connect() throws IOException {
			BluetoothDevice device = realSocket.getRemoteDevice();
			if (device == null || !ADDRESS.equals(device.getAddress()))
				throw new IOException("no reader at " + (device == null ? null : device.getAddress()));
			super.connect();
		}

		@Implementation
		protected InputStream getInputStream() {
			return new FilterInputStream(super.getInputStream()) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					int n = super.read(b, off, len);
					if (n < 0)
						throw new IOException("bt socket closed, read return: " + n);
					return n;
				}
			};
		}
	}

	/** Robolectric's createRfcommSocketToServiceRecord hands out one socket with no remote device: it gets this one. */
	@Implements(BluetoothDevice.class)
	public static class RadioDevice extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice realDevice;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
			ReflectionHelpers.setField(socket, "mDevice", realDevice);
			return socket;
		}
	}
}
