/*
 * Stand-in: the jack's speaker side under Robolectric. The stock ShadowAudioTrack does not shadow
 * native_write_short (write(short[]) returns 0, so a send loop never ends); this one hands the phone's samples
 * to the stand-in card reader (AudioReaderStub) and reports them written. Registered for every test in
 * src/test/resources/robolectric.properties.
 */
package stubs.audio;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowReaderAudioTrack extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		AudioReaderStub.hear(data, offset, size);
		return size;
	}
}
