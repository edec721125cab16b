package com.cylalix.audio.driver.D;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.cylalix.audio.driver.core.D.DovilaApi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.audio.AudioReaderStub;

@RunWith(RobolectricTestRunner.class)
public class DovilaSDKInterfaceTest {

    private static final byte[] PN_QUERY = {(byte) 0xFE, 0x01, 0x01, 0x03, 0x00};
    private static final byte[] PN_ANSWER = {0x01, 0x09, 'D', '2', '0', '0', '6', '3', '2', '4', '0', (byte) 0x90, 0x00};

    @Before
    public void setUp() {
        AudioReaderStub.install();
        DovilaSDKInterface.initAudio();
        DovilaSDKInterface.changeBaudrate(3);
        DovilaSDKInterface.setTimeOut(1000);
        DovilaSDKInterface.setMinAvailableAmplitude(3000);
        DovilaSDKInterface.setEnableAmpDecode(false);
        DovilaSDKInterface.setFileSaveMode(0);
    }

    private static byte[] exchange(byte[] cmd) {
        byte[] res = new byte[300];
        int len = DovilaSDKInterface.transCommand(cmd, cmd.length, res);
        return len < 0 ? new byte[] {(byte) len} : Arrays.copyOf(res, len);
    }

    @Test
    public void exchangesACommandAtEachBaudrateAndSampleRate() {
        assertArrayEquals(PN_ANSWER, exchange(PN_QUERY));
        DovilaSDKInterface.changeBaudrate(0);
        assertArrayEquals(PN_ANSWER, exchange(PN_QUERY));
        assertTrue(DovilaSDKInterface.changeSampleRate(22050));
        assertArrayEquals(PN_ANSWER, exchange(PN_QUERY));
        assertTrue(DovilaSDKInterface.changeSampleRate(44100));
    }

    @Test
    public void sampleRateChangeFailsWhileNoAudioTrackCanBeCreated() {
        ShadowAudioTrack.setMinBufferSize(0); // getMinBufferSize answers ERROR
        try {
            assertFalse(DovilaSDKInterface.changeSampleRate(22050));
        } finally {
            ShadowAudioTrack.setMinBufferSize(1024);
        }
        assertTrue(DovilaSDKInterface.changeSampleRate(44100));
        assertArrayEquals(PN_ANSWER, exchange(PN_QUERY));
    }

    @Test
    public void rejectsBadArguments() {
        byte[] res = new byte[300];
        assertEquals(-11, DovilaSDKInterface.transCommand(new byte[4], 4, res));
        assertEquals(-12, DovilaSDKInterface.transCommand(PN_QUERY, 5, new byte[249]));
        assertEquals(-13, DovilaSDKInterface.transCommand(PN_QUERY, 6, res));
    }

    @Test
    public void silentReaderTimesOutAfterResendsThenRecovers() {
        AudioReaderStub.silent = true;
        assertArrayEquals(new byte[] {-3}, exchange(PN_QUERY));
        AudioReaderStub.silent = false;
        assertArrayEquals(PN_ANSWER, exchange(PN_QUERY));
    }

    @Test
    public void uninitAudioStopsTheLinkUntilInitAudio() {
        DovilaSDKInterface.uninitAudio();
        assertArrayEquals(new byte[] {-4}, exchange(PN_QUERY));
        DovilaSDKInterface.initAudio();
        assertArrayEquals(PN_ANSWER, exchange(PN_QUERY));
    }

    @Test
    public void weakAnswerIsDecodedByAmplitudeRetry() {
        AudioReaderStub.amplitude = 1000;
        assertArrayEquals(new byte[] {-3}, exchange(PN_QUERY));
        DovilaSDKInterface.setEnableAmpDecode(true);
        DovilaSDKInterface.setMaxAmpDecodeTime(10000);
        assertArrayEquals(PN_ANSWER, exchange(PN_QUERY));
        assertTrue(DovilaSDKInterface.getMinAmplitude() < 1000);
    }

    @Test
    public void headsetPlugAppliesThePhoneConfigAndProbesTheReader() throws Exception {
        assertTrue(DovilaSDKInterface.handleHeadSet(RuntimeEnvironment.getApplication(), true));
        assertEquals(2000, DovilaSDKInterface.getMinAmplitude());
        assertEquals(3, DovilaSDKInterface.getBaudrate());
        assertEquals("1.0", DovilaSDKInterface.getConfig(RuntimeEnvironment.getApplication()));
        assertTrue(DovilaSDKInterface.handleHeadSet(RuntimeEnvironment.getApplication(), false));
        assertArrayEquals(new byte[] {-4}, exchange(PN_QUERY));
    }

    /** A dump class as registerFileUtils takes it. */
    public static class Dump {
        static Dump instance;
        final java.io.ByteArrayOutputStream pcm = new java.io.ByteArrayOutputStream();

        public static Object createInstance(int length, int baudrate) {
            return instance = new Dump();
        }

        public static Object getInstance() {
            return instance;
        }

        public void appendDate(short[] data) {
            for (short s : data) {
                pcm.write(s);
                pcm.write(s >> 8);
            }
        }
    }

    @Test
    public void recordedAnswerIsDumpedAndDecodedAgainFromTheFile() throws Exception {
        assertTrue(DovilaSDKInterface.registerFileUtils(Dump.class));
        DovilaSDKInterface.setFileSaveMode(1);
        assertArrayEquals(PN_ANSWER, exchange(PN_QUERY));
        File file = File.createTempFile("answer", ".pcm");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Dump.instance.pcm.writeTo(out);
        }
        byte[] res = new byte[300];
        int len = DovilaApi.decodeFromFile(file.getPath(), res);
        assertArrayEquals(PN_ANSWER, Arrays.copyOfRange(res, len - PN_ANSWER.length, len));
    }
}
