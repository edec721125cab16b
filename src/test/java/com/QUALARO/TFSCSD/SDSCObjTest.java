package com.QUALARO.TFSCSD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric like the other tests that load libTFSC: a JNI library loads in one class loader per JVM
@RunWith(RobolectricTestRunner.class)
public class SDSCObjTest {

	@Test
	public void transmitReturnsTheCardsAnswer() {
		SDSCObj sdsc = new SDSCObj();
		Vector<String> devs = sdsc.SDSCListDevs();
		int handle = sdsc.SDSCConnectDev(devs.get(0));
		byte[] apdu = {(byte) 0x80, 0x0F, 0x00, 0x00, 0x00, 0x00, 0x02, 0x11, 0x22};
		byte[] answer = new byte[16];
		int len = sdsc.SDSCTransmitEx(handle, apdu, 0, apdu.length, 0, answer);
		assertArrayEquals(new byte[]{0x11, 0x22, (byte) 0x90, 0x00}, Arrays.copyOf(answer, len));
		sdsc.SDSCDisconnectDev(handle);
	}

	@Test
	public void unknownDeviceNameThrows() {
		try {
			new SDSCObj().SDSCConnectDev("no-such-card");
		} catch (SDSCException e) {
			assertEquals(SDSCObj.SDSC_DEV_NOT_EXIST_ERROR, e.getReason());
			return;
		}
		throw new AssertionError("no SDSCException");
	}
}
