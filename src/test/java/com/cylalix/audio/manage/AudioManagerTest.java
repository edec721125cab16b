package com.cylalix.audio.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.audio.driver.D.DovilaSDKInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.audio.AudioReaderStub;
import stubs.card.CardAnswers;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {

    private static final byte[] HANDSHAKE = {(byte) 0xF0, (byte) 0xC3, 0x00, 0x00, 0x00};

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AudioManager<Boolean, Context, Object> manager = new AudioManager<Boolean, Context, Object>();

    @Before
    public void setUp() {
        AudioReaderStub.install();
        CardAnswers.pn = "D20063240";
        manager.init(ctx);
    }

    @After
    public void tearDown() {
        manager.disConnect();
        AudioManager.configList = null;
        AudioManager.ctx = null;
        CardAnswers.pn = "D20063240";
    }

    private static String entry(String model, String pn, String minAmplitude) {
        return "<mobile model=\"" + model + "\"><deviceType>" + pn + "</deviceType><factory>robolectric</factory>"
                + "<MinAmplitude>" + minAmplitude + "</MinAmplitude><PCMBuffer>n</PCMBuffer><SampleRate>n</SampleRate>"
                + "<ResponseDelayFir>n</ResponseDelayFir><Timeout>n</Timeout><PlayDelay>n</PlayDelay>"
                + "<InitTrackArgs>n</InitTrackArgs><MaxAmplitude>n</MaxAmplitude><PreLength>n</PreLength>"
                + "<EndLength>n</EndLength><ResponseDelay>n</ResponseDelay><ResponsePreLength>n</ResponsePreLength>"
                + "<_support_3675_only>n</_support_3675_only><immediate>false</immediate></mobile>";
    }

    private int handshake() {
        byte[] res = new byte[300];
        int len = manager.transCommand(HANDSHAKE, HANDSHAKE.length, res, 3000);
        return len == 2 ? (res[0] & 0xFF) << 8 | (res[1] & 0xFF) : len;
    }

    @Test
    public void connectWithoutPnQueriesThePnAndConnects() {
        assertTrue(manager.connect(null));
        assertEquals(2800, DovilaSDKInterface.getMinAmplitude());
        assertEquals(0x9000, handshake());
    }

    @Test
    public void connectWithPnUsesItsParametersAndTransCommandAnswers() {
        assertTrue(manager.connect("D20063240"));
        assertEquals(2800, DovilaSDKInterface.getMinAmplitude());
        assertEquals(0x9000, handshake());
    }

    @Test
    public void audioAutoFitBuildsAndCachesAConfigForAnUnknownPn() {
        CardAnswers.pn = "Q00000001";
        assertFalse(manager.checkAudioParamsExistingState("Q00000001"));
        assertTrue(manager.initAudioResource());
        assertTrue(manager.audioAutoFit("Q00000001"));
        assertTrue(manager.checkAudioParamsExistingState("Q00000001"));
        assertEquals(0x9000, handshake());
    }

    @Test
    public void downloadNetParamsReplacesTheListAndTheCache() {
        // another model's entry first: its <immediate> must not abort the parse
        assertTrue(manager.downloadNetParams(entry("other", "X1", "n") + entry("robolectric", "N1", "n")));
        assertEquals(2, AudioManager.configList.size());
        assertEquals("N1", AudioManager.configList.get(0).getDeviceType());
        assertTrue(AudioManager.configList.get(1).isDefaultSDK());
        assertTrue(manager.checkAudioParamsExistingState("N1"));
        assertFalse(manager.checkAudioParamsExistingState("D20063240"));

        // a download that breaks off does not replace what is stored
        assertFalse(manager.downloadNetParams(entry("robolectric", "N2", "n").substring(0, 60)));
        assertTrue(manager.checkAudioParamsExistingState("N1"));
    }

    @Test
    public void cancelThenDisConnect() {
        assertFalse(manager.cancel());
        assertTrue(manager.connect("D20063240"));
        assertTrue(manager.cancel());
        assertEquals(0x9000, handshake());
        assertTrue(manager.disConnect());
        assertEquals(-11, handshake());
    }

    @Test
    public void icbcPrefersA10071623AndSwitchesToA100071142WhenTheReaderIsThat() {
        manager = new AudioManager_ICBC();
        manager.init(ctx);
        assertTrue(manager.downloadNetParams(entry("robolectric", "A100071142", "2500") + entry("robolectric", "A10071623", "2000")));
        CardAnswers.pn = "A100071142";
        assertTrue(manager.connect(null));
        assertEquals(2500, DovilaSDKInterface.getMinAmplitude());
    }
}
