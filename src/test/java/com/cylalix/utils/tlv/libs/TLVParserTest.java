package com.cylalix.utils.tlv.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TLVParserTest {

    @Test
    public void skipsBytesThatAreNoTagKeepsTheTagSignAndStopsAtATruncatedValue() {
        TLVParser parser = new TLVParser(new byte[]{0x01, (byte) 0x99});
        TLV[] tlvs = parser.getTLVs(new byte[]{0x55, 0x01, 0x02, 'A', 'B', (byte) 0x99, 0x01, 0x7f, 0x01, 0x05, 'C'});
        assertEquals(2, tlvs.length);
        assertEquals(1, (int) Integer.valueOf(tlvs[0].getTag()));
        assertArrayEquals("AB".getBytes(), tlvs[0].getData());
        assertEquals((byte) 0x99, (int) Integer.valueOf(tlvs[1].getTag()));
        assertArrayEquals(new byte[]{0x7f}, tlvs[1].getData());
        assertEquals(0, parser.getTLVs(null).length);
    }
}
