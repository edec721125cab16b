package com.cylalix.device.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.cylalix.device.facade.TYDeviceParams;
import com.cylalix.device.facade.TYDeviceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.audio.AudioReaderStub;
import stubs.bluetooth.BluetoothReader;
import stubs.card.CardAnswers;

@RunWith(RobolectricTestRunner.class)
public class TYDeviceApiTest {

    private static final String KEY = "00112233445566778899AABBCCDDEEFF01020304";

    private final Application ctx = RuntimeEnvironment.getApplication();
    private TYDeviceApi api;

    @Before
    public void setUp() {
        AudioReaderStub.install();
        CardAnswers.reset();
        api = new TYDeviceApi(ctx);
    }

    @After
    public void tearDown() {
        api.disconnect();
    }

    private void connectAudio() {
        assertTrue(api.initDevice(TYDeviceType.AUDIO_DEVICE));
        assertTrue(api.connectDevice(null));
        assertTrue(api.isDevicePresent());
    }

    @Test
    public void connectsOverAudioQueriesTheReaderAndDisconnects() {
        connectAudio();
        assertEquals("TY71142000012345", api.getDeviceSN());
        assertEquals("CSN20240001", api.getDeviceCSN());
        assertEquals("85", api.queryPower());
        HashMap<String, String> merTer = api.getMerTerNum();
        assertEquals("898310048990001", merTer.get("merNum"));
        assertEquals("10000001", merTer.get("terNum"));
        assertTrue(api.disconnect());
        assertFalse(api.isDevicePresent());
        assertEquals(null, api.getDeviceSN());
    }

    @Test
    public void swipesAnIcCardAndAMagstripeCard() {
        connectAudio();
        HashMap<String, String> ic = api.swipeCard("100", "240101120000", (byte) 0);
        assertEquals("9000", ic.get("errorCode"));
        assertEquals("01", ic.get("cardType"));
        assertEquals("6222021234567890123", ic.get("cardNumber"));
        assertEquals("9F02060000000001009A032401019C0100", ic.get("icData"));
        assertEquals("2812", ic.get("expiryDate"));
        assertEquals(32, ic.get("encTrack2Ex").length());

        CardAnswers.card = 0x00;
        HashMap<String, String> mag = api.swipeCard("100", "240101120000", (byte) 0);
        assertEquals("00", mag.get("cardType"));
        assertEquals("6222021234567890123", mag.get("cardNumber"));
        assertEquals("0201", mag.get("serviceCode"));
        assertEquals(ic.get("encTrack2Ex"), mag.get("encTrack2Ex"));
    }

    @Test
    public void aTag99ValueIsTheSignTicketInfoOrTheBatchFlowNumWhenSetAsItsTag() {
        connectAudio();
        assertEquals("240101120000", api.swipeCard("100", "240101120000", (byte) 0).get("signTicketInfo"));
        try {
            assertTrue(api.setDeviceComParams("F0F1A6EB8000000000009900"));
            HashMap<String, String> ic = api.swipeCard("100", "240101120000", (byte) 0);
            assertEquals("240101120000", ic.get("batchFlowNum"));
            assertEquals("", ic.get("signTicketInfo"));
        } finally {
            api.setDeviceComParams("000000008000000000000000");
        }
    }

    @Test
    public void aCommandFormatSetsEachCommandsP1AndTheCommandsStillRun() {
        connectAudio();
        assertTrue(api.setDeviceComParams("000000008000000000000000"));
        assertEquals("9000", api.swipeCard("100", "240101120000", (byte) 0).get("errorCode"));
        assertEquals(16, api.calculateMac("0102030405060708", (byte) 0).length());
    }

    @Test
    public void confirmsAndAnswersTheTrade() {
        connectAudio();
        assertTrue(api.confirmTransaction());
        assertTrue(api.tradeResponse("3030"));
    }

    @Test
    public void keyStatusKeyUpdateAndMac() {
        connectAudio();
        assertTrue(api.getMainKeyUpdatedStatus());
        assertArrayEquals(new boolean[3], api.getWorkKeyUpdatedStatus());
        String mac = api.calculateMac("0102030405060708", (byte) 0);
        assertEquals(16, mac.length());
        assertNotEquals(mac, api.calculateMac(new byte[] {1, 2, 3, 4, 5, 6, 7, 9}, (byte) 0));

        boolean[] all = {true, true, true};
        assertArrayEquals(all, api.updateWorkKeys(KEY, KEY, KEY));
        assertArrayEquals(all, api.getWorkKeyUpdatedStatus());
        assertNotEquals(mac, api.calculateMac("0102030405060708", (byte) 0));
    }

    @Test
    public void anErrorStatusWordReachesTheErrorBroadcast() {
        connectAudio();
        HashMap<String, String> ret = api.swipeCard("600000", "240101120000", (byte) 0);
        assertEquals("8510", ret.get("errorCode"));
        assertEquals("000000500000", ret.get("limitAmt"));
        List<Intent> sent = shadowOf(ctx).getBroadcastIntents();
        Intent error = sent.get(sent.size() - 1);
        assertEquals("INTENT_ERROR", error.getAction());
        assertEquals("8510", error.getStringExtra("ERROR_SWIPECARD"));
    }

    @Test
    public void comParamsAreAppliedAndABadInputIsRefused() {
        assertFalse(api.setDeviceComParams("0000000080"));
        assertFalse(api.setDeviceComParams(new byte[11]));
        assertFalse(api.setDeviceComParams(12));
        try {
            assertTrue(api.setDeviceComParams("010203044200000000009901"));
            assertEquals(0x42, TYDeviceParams.getSwipeCardP2());
            assertEquals(0x99, TYDeviceParams.getBatchflowTag() & 0xFF);
            assertEquals(1, TYDeviceParams.getEncTrackType());
        } finally {
            api.setDeviceComParams("000000008000000000000000");
        }
    }

    @Test
    public void overBluetooth() throws InterruptedException {
        BluetoothDevice reader = BluetoothReader.install();
        assertTrue(api.initDevice(TYDeviceType.BT_DEVICE));
        final List<ArrayList<BluetoothDevice>> found = new ArrayList<ArrayList<BluetoothDevice>>();
        Thread scan = new Thread(() -> found.add(api.scanDevice(300)));
        scan.start();
        while (scan.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(reader, found.get(0).get(0));

        assertTrue(api.connectDevice(BluetoothReader.ADDRESS));
        assertEquals("TY71142000012345", api.getDeviceSN());
        assertTrue(api.requestPin().matches("[0-9a-f]{16}"));
        assertEquals("9000", api.swipeCard("100", "240101120000", (byte) 0).get("errorCode"));
        assertTrue(api.disconnect());
        assertFalse(api.isDevicePresent());
    }
}
