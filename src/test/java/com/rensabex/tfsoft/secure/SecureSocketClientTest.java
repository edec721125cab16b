package com.rensabex.tfsoft.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.secure.SecureServer;

@RunWith(RobolectricTestRunner.class)
public class SecureSocketClientTest {
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	private SecureSocketClient client(int port) {
		SecureSocketClient client = new SecureSocketClient(RuntimeEnvironment.getApplication(), "127.0.0.1", port, 0);
		client.setCallback(new ResultCallback() {
			@Override
			public void onSuccess(String code) {
				events.add("success " + code);
			}

			@Override
			public void onResponse(byte[] data) {
				events.add("response " + ByteUtils.toHexString(data));
			}

			@Override
			public void onError(String msg, String code) {
				events.add("error " + code);
			}
		});
		return client;
	}

	private String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}

	private SecureSocketClient handshake(SecureServer server) throws InterruptedException {
		SecureSocketClient client = client(server.port());
		client.connect();
		assertEquals("success 200", next());
		return client;
	}

	@Test
	public void handshakeEndsInSuccess200() throws Exception {
		try (SecureServer server = new SecureServer()) {
			handshake(server).disconnect();
		}
	}

	@Test
	public void encryptedAndPlainSendsComeBackThroughOnResponse() throws Exception {
		try (SecureServer server = new SecureServer()) {
			SecureSocketClient client = handshake(server);
			byte[] data = new byte[300];
			data[0] = 0x12;
			data[299] = 0x34;
			client.sendData(data, 300, 1);
			assertEquals("response " + ByteUtils.toHexString(data), next());
			client.sendData(new byte[]{1, 2, 3, 9}, 3, 2);
			assertEquals("response 010203", next());
			client.sending = true; // an earlier send still waits for its answer
			client.sendData(new byte[]{5}, 1, 2);
			assertEquals("error 403", next());
			client.disconnect();
		}
	}

	@Test
	public void badLengthGives504() throws Exception {
		client(1).sendData(new byte[2001], 2001, 1);
		assertEquals("error 504", next());
	}

	@Test
	public void serverErrorFrame88GivesOnErrorAndDisconnectGives401() throws Exception {
		try (SecureServer server = new SecureServer()) {
			SecureSocketClient client = handshake(server);
			client.sendTagged((byte) 0x8A);
			assertEquals("error 8801008A", next());
			client.disconnect();
			assertEquals("error 401", next());
		}
	}

	@Test
	public void closedServerGives401() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		client(closed.getLocalPort()).connect();
		assertEquals("error 401", next());
	}

	@Test(expected = IllegalArgumentException.class)
	public void badIpThrowsBeforeAnyCallbackIsSet() {
		new SecureSocketClient(RuntimeEnvironment.getApplication(), "127.0.0", 80, 0);
	}
}
