/*
 * Stand-in: what the card reader's card answers. Not the vendor's firmware: one small table computed from
 * the command, shared by the audio-jack, Bluetooth and USB stand-in readers. Every answer ends in SW1 SW2.
 */
package stubs.card;

import java.io.ByteArrayOutputStream;

public class CardAnswers {

	/** The PN the reader reports for FE 01 01 03 00 (TLV tag 01). */
	public static volatile String pn = "D20063240";

	/** The card's answer to reset (ATR), for a power-on. */
	public static final byte[] ATR = { 0x3B, 0x68, 0x00, 0x00, 0x00, 0x73, (byte) 0xC8, 0x40, 0x00, 0x00, (byte) 0x90, 0x00 };

	public static byte[] answer(byte[] cmd, int len) {
		if (len >= 2 && (cmd[0] & 0xFF) == 0xF0 && (cmd[1] & 0xFF) == 0xC3) {
			return sw(new byte[0], 0x9000);
		}
		if (len >= 5 && (cmd[0] & 0xFF) == 0xFE && cmd[1] == 0x01 && cmd[2] == 0x01 && cmd[3] == 0x03) {
			return sw(tlv(0x01, pn.getBytes()), 0x9000);
		}
		return sw(new byte[0], 0x6D00);
	}

	public static byte[] tlv(int tag, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		out.write(value.length);
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	public static byte[] sw(byte[] data, int sw) {
		byte[] r = new byte[data.length + 2];
		System.arraycopy(data, 0, r, 0, data.length);
		r[data.length] = (byte) (sw >> 8);
		r[data.length + 1] = (byte) sw;
		return r;
	}
}
