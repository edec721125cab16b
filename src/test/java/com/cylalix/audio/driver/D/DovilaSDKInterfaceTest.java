package com.cylalix.audio.driver.D;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.audio.AudioReaderStub;

@RunWith(RobolectricTestRunner.class)
public class DovilaSDKInterfaceTest {

    private static final byte[] PN_QUERY = {(byte) 0xFE, 0x01, 0x01, 0x03, 0x00};

    @Before
    public void setUp() {
        AudioReaderStub.install();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    private static byte[] exchange(byte[] cmd) {
        byte[] res = new byte[300];
        int len = DovilaSDKInterface.transCommand(cmd, cmd.length, res);
        return len < 0 ? new byte[] {(byte) len} : Arrays.copyOf(res, len);
    }

    @Test
    public void exchangesACommandAtBothBaudrates() {
        byte[] pn = {0x01, 0x09, 'D', '2', '0', '0', '6', '3', '2', '4', '0', (byte) 0x90, 0x00};
        long t = System.currentTimeMillis();
        assertArrayEquals(pn, exchange(PN_QUERY));
        System.out.println("baud3 " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        DovilaSDKInterface.changeBaudrate(0);
        assertArrayEquals(pn, exchange(PN_QUERY));
        System.out.println("baud0 " + (System.currentTimeMillis() - t));
        DovilaSDKInterface.changeBaudrate(3);
    }
}
