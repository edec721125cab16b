/*
 * Stand-in: the audio-jack card reader (a device, not rebuilt). It hears the phone's square wave through the
 * AudioTrack shadow, decodes the frame (differential Manchester, LSB first, 4-byte groups each behind a sync
 * [a,a,-a,a] of half-bit runs, CRC-16/MCRF4XX low byte first), asks CardAnswers for the card's answer and plays
 * [FF, sendId] + answer + CRC back into the microphone (ShadowAudioRecord's source) in the same wave, ending with
 * the stop the phone's decoders accept (a 3-half-bit pulse, then a 1-half-bit pulse). A frame with no bytes is the
 * phone's resend request: the last answer is played again. Each read of the microphone moves Robolectric's clock
 * on by the read's audio time, so the driver's timeouts fire when the reader is silent.
 * Use: AudioReaderStub.install() in @Before; CardAnswers.pn sets the PN; silent/amplitude make it mute or weak.
 */
package stubs.audio;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.card.CardAnswers;

public class AudioReaderStub {

	/** The reader hears but never answers. */
	public static volatile boolean silent;
	/** Level of the answer's samples (the driver's default threshold is 3000). */
	public static volatile int amplitude;

	private static final Object lock = new Object();
	private static short[] heard = new short[0];
	private static short[] pending;
	private static int pendingPos;
	private static short[] lastAnswer;
	private static volatile long lastRead = System.nanoTime();
	private static Thread clock;

	/** Installs the reader as the microphone's source and resets it (once per test: Robolectric clears the source). */
	public static void install() {
		synchronized (lock) {
			silent = false;
			amplitude = 10000;
			heard = new short[0];
			pending = null;
			lastAnswer = null;
		}
		ShadowAudioRecord.setSourceProvider(record -> new Microphone(record.getSampleRate()));
		if (clock == null) {
			// while nothing reads the microphone (the driver's receiver paused), time still passes, as on a phone
			clock = new Thread(() -> {
				while (true) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
					if (System.nanoTime() - lastRead > 20_000_000L) {
						ShadowSystemClock.advanceBy(Duration.ofMillis(20));
					}
				}
			}, "reader-clock");
			clock.setDaemon(true);
			clock.start();
		}
	}

	static void hear(short[] data, int offset, int size) {
		synchronized (lock) {
			short[] all = new short[heard.length + size];
			System.arraycopy(heard, 0, all, 0, heard.length);
			System.arraycopy(data, offset, all, heard.length, size);
			heard = all;
			List<Integer> halves = new ArrayList<>();
			int half = halves(all, halves);
			byte[] frame = decode(halves);
			if (frame == null) {
				return;
			}
			heard = new short[0];
			if (silent) {
				return;
			}
			if (frame.length == 0) {
				pending = lastAnswer;
				pendingPos = 0;
			} else if (frame.length > 2 && crc(frame, frame.length - 2) == ((frame[frame.length - 2] & 0xFF) | (frame[frame.length - 1] & 0xFF) << 8)) {
				pending = lastAnswer = encode(answer(frame), half);
				pendingPos = 0;
			}
		}
	}

	private static byte[] answer(byte[] frame) {
		int len = frame.length - 2;
		boolean prefix = (frame[0] & 0xFF) == 0xFF;
		int start = prefix ? 2 : 0;
		byte[] cmd = new byte[len - start];
		System.arraycopy(frame, start, cmd, 0, cmd.length);
		byte[] payload = CardAnswers.answer(cmd, cmd.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (prefix) {
			out.write(0xFF);
			out.write(frame[1]);
		}
		out.write(payload, 0, payload.length);
		int crc = crc(out.toByteArray(), out.size());
		out.write(crc);
		out.write(crc >> 8);
		return out.toByteArray();
	}

	/** CRC-16/MCRF4XX: init FFFF, reflected polynomial 8408. */
	static int crc(byte[] data, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		return crc;
	}

	/** Splits the samples into half-bit signs (0 for silence); returns the half-bit length (the shortest run). */
	private static int halves(short[] s, List<Integer> out) {
		List<int[]> runs = new ArrayList<>();
		int half = Integer.MAX_VALUE;
		for (int i = 0; i < s.length; ) {
			int sign = Integer.signum(s[i]);
			int j = i;
			while (j < s.length && Integer.signum(s[j]) == sign) {
				j++;
			}
			runs.add(new int[] {sign, j - i});
			if (sign != 0) {
				half = Math.min(half, j - i);
			}
			i = j;
		}
		for (int[] run : runs) {
			for (int k = run[0] == 0 ? 1 : Math.round((float) run[1] / half); k > 0; k--) {
				out.add(run[0]);
			}
		}
		return half;
	}

	/** The frame's bytes, an empty array for a frame with no whole byte, or null until the frame's end is heard. */
	private static byte[] decode(List<Integer> h) {
		int i = 0;
		while (i + 3 < h.size() && !(h.get(i) != 0 && h.get(i).equals(h.get(i + 1)) && h.get(i + 2) == -h.get(i) && h.get(i + 3).equals(h.get(i)))) {
			i++;
		}
		int last = i + 3 < h.size() ? h.get(i + 3) : 0;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int bits = 0, value = 0;
		for (i += 4; i + 3 < h.size() && h.get(i) != 0; ) {
			if (h.get(i + 1) == -h.get(i)) {
				value |= (h.get(i) == last ? 1 : 0) << bits;
				last = h.get(i + 1);
				i += 2;
				if (++bits == 8) {
					bytes.write(value);
					bits = value = 0;
				}
			} else if (h.get(i + 2) == -h.get(i) && h.get(i + 3).equals(h.get(i))) {
				last = h.get(i + 3);
				i += 4;
			} else {
				return bytes.toByteArray();
			}
		}
		return null;
	}

	private static short[] encode(byte[] data, int half) {
		List<Integer> h = new ArrayList<>();
		int[] p = {1};
		for (int i = 0; i < 16; i++) {
			bit(h, p, 0);
		}
		for (int i = 0; i < data.length; i++) {
			if (i % 4 == 0) {
				h.add(-p[0]);
				h.add(-p[0]);
				p[0] = -p[0];
				bit(h, p, 0);
			}
			for (int k = 0; k < 8; k++) {
				bit(h, p, (data[i] >> k) & 1);
			}
		}
		for (int k = 0; k < 3; k++) {
			h.add(-p[0]);
		}
		h.add(p[0]);
		for (int i = 0; i < 4; i++) {
			bit(h, p, 0);
		}
		short[] s = new short[(h.size() + 8) * half];
		for (int i = 0; i < h.size() * half; i++) {
			s[i] = (short) (h.get(i / half) * amplitude);
		}
		return s;
	}

	/** One bit: a 0 starts against the last half, a 1 with it; every bit turns in its middle. */
	private static void bit(List<Integer> h, int[] p, int bit) {
		int first = bit == 1 ? p[0] : -p[0];
		h.add(first);
		h.add(-first);
		p[0] = -first;
	}

	/** The microphone: the pending answer, else silence (pacing itself ~1 ms a read); moves the clock on. */
	private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private final int rate;

		Microphone(int rate) {
			this.rate = rate;
		}

		@Override
		public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
			boolean idle;
			synchronized (lock) {
				idle = pending == null;
				int n = idle ? 0 : Math.min(size, pending.length - pendingPos);
				for (int i = 0; i < size; i++) {
					buf[offset + i] = i < n ? pending[pendingPos + i] : 0;
				}
				pendingPos += n;
				if (!idle && pendingPos >= pending.length) {
					pending = null;
				}
			}
			if (idle) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			lastRead = System.nanoTime();
			ShadowSystemClock.advanceBy(Duration.ofMillis(size * 1000L / rate));
			return size;
		}
	}
}
