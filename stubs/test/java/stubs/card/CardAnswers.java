/*
 * Stand-in: what the card reader's card answers. Not the vendor's firmware: one small table computed from
 * the command, shared by the audio-jack, Bluetooth and USB stand-in readers. Every answer ends in SW1 SW2.
 */
package stubs.card;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CardAnswers {

	/** The PN the reader reports for FE 01 01 03 00 (TLV tag 01). */
	public static volatile String pn;

	/** The card's answer to reset (ATR), for a power-on. */
	public static final byte[] ATR = { 0x3B, 0x68, 0x00, 0x00, 0x00, 0x73, (byte) 0xC8, 0x40, 0x00, 0x00, (byte) 0x90, 0x00 };

	public static byte[] answer(byte[] cmd, int len) {
		if (len >= 2 && (cmd[0] & 0xFF) == 0xF0 && (cmd[1] & 0xFF) == 0xC3) {
			return sw(new byte[0], 0x9000);
		}
		if (len >= 5 && (cmd[0] & 0xFF) == 0xFE && cmd[1] == 0x01 && cmd[2] == 0x01 && cmd[3] == 0x03) {
			return sw(tlv(0x01, pn.getBytes()), 0x9000);
		}
		byte[] facade = facade(cmd, len);
		if (facade != null) {
			return facade;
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

	// ---- the device facade's commands (TYDeviceApi / DeviceTotalAbility) ----

	/** The card presented for F0 F0 (swipe): 0x00 a magstripe card, 0x01 an IC card. */
	public static volatile int card;
	/** The PIN typed on the reader's keypad (F0 F1 with no PIN block given). */
	public static volatile String keypadPin;
	/** Keys by F0 A5's P1 (02 TDK, 03 PIK, 04 MAK); [0] is the main key, loaded at the factory. */
	public static final byte[][] keys = new byte[5][];
	public static volatile String sn, csn, merNum, terNum;
	public static volatile int power;
	/** Amounts above this (12 BCD digits) are refused with 85 10 + the limit. */
	public static volatile String limit;

	static {
		reset();
	}

	public static void reset() {
		pn = "D20063240";
		card = 0x01;
		keypadPin = "123456";
		Arrays.fill(keys, null);
		keys[0] = hex("0123456789ABCDEFFEDCBA9876543210");
		sn = "TY71142000012345";
		csn = "CSN20240001";
		merNum = "898310048990001";
		terNum = "10000001";
		power = 85;
		limit = "000000500000";
	}

	static final String PAN = "6222021234567890123", EXPIRY = "2812";
	static final java.util.List<Integer> FACADE_INS = Arrays.asList(0xB0, 0xA0, 0xFF, 0xA5, 0xA6, 0xD3, 0xD4, 0xF1, 0xF5, 0xF0);

	static byte[] facade(byte[] cmd, int len) {
		boolean snQuery = len >= 5 && (cmd[0] & 0xFF) == 0xFE && cmd[1] == 1 && cmd[2] == 1 && cmd[3] == 0x06;
		if (!snQuery && (len < 5 || (cmd[0] & 0xFF) != 0xF0 || !FACADE_INS.contains(cmd[1] & 0xFF))) {
			return null;
		}
		if (len != 5 + (cmd[4] & 0xFF)) {
			return sw(new byte[0], 0x6700);
		}
		byte[] data = Arrays.copyOfRange(cmd, 5, len);
		switch (cmd[1] & 0xFF) {
		case 0x01: // FE 01 01 06: SN, as the PN
			return sw(tlv(0x01, sn.getBytes()), 0x9000);
		case 0xB0: // 00: CSN; 01: merchant number (15) + terminal number (8)
			return sw((cmd[2] == 0 ? csn : merNum + terNum).getBytes(), 0x9000);
		case 0xA0:
			return sw(new byte[] { (byte) power }, 0x9000);
		case 0xFF: // P2 01: main key loaded; 00: PIK, MAK, TDK updated
			return sw(cmd[3] == 1 ? flags(0) : flags(3, 4, 2), 0x9000);
		case 0xA5: // 16-byte key + 4-byte check value
			if (data.length != 20 || cmd[2] < 2 || cmd[2] > 4) {
				return sw(new byte[0], 0x6A86);
			}
			keys[cmd[2]] = Arrays.copyOf(data, 16);
			return sw(new byte[0], 0x9000);
		case 0xA6: // ANSI X9.9 MAC under the MAK
			return sw(des(key(4), data, true), 0x9000);
		case 0xD3:
			return sw(new byte[0], data.length == 0 ? 0x6700 : 0x9000);
		case 0xD4:
			return sw(new byte[0], 0x9000);
		case 0xF1: // PIN block given by the phone (F5, or F1 with P2 FF), else ISO 9564 format 0 of the keypad PIN, under the PIK
		case 0xF5:
			byte[] block = (cmd[1] & 0xFF) == 0xF5 || (cmd[3] & 0xFF) == 0xFF ? Arrays.copyOf(data, 8)
					: hex(pad("0" + keypadPin.length() + keypadPin, 16));
			return sw(des(key(3), block, false), 0x9000);
		case 0xF0:
			return swipe(data);
		default:
			return null;
		}
	}

	static byte[] swipe(byte[] data) {
		if (data.length < 14) {
			return sw(new byte[0], 0x6700);
		}
		String amount = hexOf(Arrays.copyOf(data, 6)), time = hexOf(Arrays.copyOfRange(data, 6, 12));
		if (amount.compareTo(limit) > 0) {
			return sw(hex(limit), 0x8510);
		}
		byte[] pan = hex(pad(PAN, PAN.length() + 1));
		byte[] track2 = des(key(2), hex(pad(PAN + "D" + EXPIRY + "2010000", 32)), false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(card);
		if (card == 0x00) {
			write(out, tlv(0x01, pan), tlv(0x02, track2), tlv(0x04, hex(EXPIRY)), tlv(0x05, hex("0201")));
		} else {
			byte[] ic = hex("9F0206" + amount + "9A03" + time.substring(0, 6) + "9C01" + hexOf(new byte[] { data[12] }));
			write(out, tlv(0x01, new byte[] { 0x01 }), tlv(0x02, pan), tlv(0x03, ic), tlv(0x04, track2),
					tlv(0x05, hex(EXPIRY)), tlv(0x99, Arrays.copyOfRange(data, 6, 12))); // 99: the trade time
		}
		return sw(out.toByteArray(), 0x9000);
	}

	static byte[] key(int i) {
		return keys[i] != null ? keys[i] : keys[0];
	}

	static byte[] flags(int... slots) {
		byte[] r = new byte[slots.length];
		for (int i = 0; i < slots.length; i++) {
			r[i] = (byte) (keys[slots[i]] != null ? 1 : 0);
		}
		return r;
	}

	static byte[] des(byte[] key, byte[] data, boolean mac) {
		try {
			Cipher c = Cipher.getInstance(mac ? "DES/CBC/NoPadding" : "DES/ECB/NoPadding");
			SecretKeySpec k = new SecretKeySpec(Arrays.copyOf(key, 8), "DES");
			if (mac) {
				c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(new byte[8]));
			} else {
				c.init(Cipher.ENCRYPT_MODE, k);
			}
			byte[] out = c.doFinal(Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8)));
			return mac ? Arrays.copyOfRange(out, out.length - 8, out.length) : out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static String pad(String hex, int len) {
		StringBuilder sb = new StringBuilder(hex);
		while (sb.length() < len) {
			sb.append('F');
		}
		return sb.toString();
	}

	static void write(ByteArrayOutputStream out, byte[]... parts) {
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
	}

	public static byte[] hex(String s) {
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return r;
	}

	public static String hexOf(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}
}
