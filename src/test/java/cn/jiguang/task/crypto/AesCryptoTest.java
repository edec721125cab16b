package cn.jiguang.task.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCryptoTest {
    private static final String KEY = "0123456789abcdef";

    @Test
    public void encryptWithIvRoundTrips() throws Exception {
        String cipherText = AesCrypto.encryptWithIv("card reader", KEY);
        assertNotEquals("card reader", cipherText);
        assertEquals("card reader", AesCrypto.decryptWithIv(cipherText, KEY));
    }

    @Test
    public void keyOfFifteenCharactersIsRefused() throws Exception {
        assertNull(AesCrypto.encryptWithIv("card reader", KEY.substring(1)));
        assertNull(AesCrypto.decryptWithIv(AesCrypto.encryptWithIv("card reader", KEY), KEY.substring(1)));
    }

    @Test
    public void encryptPacketKeepsHeaderAndEncryptsBodyWithSeedKey() {
        byte[] data = new byte[24 + 20];
        for(int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        AesCrypto.setSeed(123457);
        byte[] packet = AesCrypto.encryptPacket(data, 0);
        // a 20-byte body pads to 32 bytes: 56 in all, high bit set in the first byte
        assertEquals(56, packet.length);
        assertEquals((byte) 0x80, packet[0]);
        assertEquals(56, packet[1]);
        assertArrayEquals(Arrays.copyOfRange(data, 2, 24), Arrays.copyOfRange(packet, 2, 24));
        byte[] body = AesCrypto.decrypt(AesCrypto.getToken(), Arrays.copyOfRange(packet, 24, packet.length));
        assertArrayEquals(Arrays.copyOfRange(data, 24, data.length), body);
    }
}
