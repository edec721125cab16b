/*
 * Stand-in for the server of the secure channel (the peer of com.rensabex.tfsoft.secure.SecureSocketClient): a TCP
 * server on 127.0.0.1 that runs the server side of the handshake (80 -> 81 hello + 82 certificate; 83 84 85 -> 86)
 * and answers each 89 or A0 frame with an 89 frame holding its body; any other frame gets an 88 error frame.
 * No real cryptography: the TF-card stand-in (stubs/native/tfsc.c) encrypts and decrypts by giving the data back.
 */
package stubs.secure;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class SecureServer implements Closeable {
	private final ServerSocket server;

	public SecureServer() throws IOException {
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(this::accept, "SecureServer").start();
	}

	public int port() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		try {
			while (true) {
				Socket link = server.accept();
				new Thread(() -> serve(link), "SecureServer-link").start();
			}
		} catch (IOException closed) {
			// server closed
		}
	}

	private void serve(Socket socket) {
		try (Socket link = socket) {
			DataInputStream in = new DataInputStream(link.getInputStream());
			OutputStream out = link.getOutputStream();
			MessageDigest transcript = MessageDigest.getInstance("SHA-256");
			while (true) {
				int tag = in.readUnsignedByte();
				int b1 = in.readUnsignedByte(), b2 = in.readUnsignedByte();
				// the client writes A0's length high byte first, every other frame's low byte first
				byte[] body = new byte[tag == 0xA0 ? b1 << 8 | b2 : b2 << 8 | b1];
				in.readFully(body);
				transcript.update(body);
				if (tag == 0x80) {
					byte[] hello = random(33);
					hello[0] = 0x07; // RSA, ECC and symmetric algorithms
					out.write(concat(frame(0x81, hello), frame(0x82, certificate())));
				} else if (tag == 0x85) {
					out.write(frame(0x86, transcript.digest()));
				} else if (tag == 0x89 || tag == 0xA0) {
					out.write(frame(0x89, body));
				} else if (tag != 0x83 && tag != 0x84 && tag != 0x87) {
					out.write(frame(0x88, new byte[]{(byte) tag}));
				}
				out.flush();
			}
		} catch (Exception e) {
			// link closed
		}
	}

	/** An X.509-shaped certificate: SEQUENCE { tbs SEQUENCE, algorithm SM2-with-SM3, signature BIT STRING }. */
	private static byte[] certificate() throws Exception {
		byte[] tbs = der(0x30, random(260));
		byte[] algorithm = {0x30, 0x0A, 0x06, 0x08, 0x2A, (byte) 0x81, 0x1C, (byte) 0xCF, 0x55, 0x01, (byte) 0x83, 0x75};
		byte[] signature = der(0x03, concat(new byte[1], MessageDigest.getInstance("SHA-256").digest(tbs)));
		return der(0x30, concat(tbs, algorithm, signature));
	}

	private static byte[] der(int tag, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (content.length > 127) {
			out.write(0x82);
			out.write(content.length >> 8);
		}
		out.write(content.length);
		out.write(content, 0, content.length);
		return out.toByteArray();
	}

	private static byte[] frame(int tag, byte[] body) {
		return concat(new byte[]{(byte) tag, (byte) body.length, (byte) (body.length >> 8)}, body);
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		new SecureRandom().nextBytes(b);
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}
}
