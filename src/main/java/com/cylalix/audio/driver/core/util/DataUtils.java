package com.cylalix.audio.driver.core.util;

public class DataUtils {
    public static String LIB_VERSION = "2.0";
    public static String BUILD_VERSION = "2.0R1018";
    private static boolean filterEnabled = true;
    public static String lastDump;
    /**
     * Returns null for a null or empty buffer or a length of 0 or less. Otherwise each byte
     * becomes two lowercase hex digits, e.g. {0x0A, 0xFF} gives "0aff".
     */
    public static String toHex(byte[] buffer, int length) {

        StringBuilder result = new StringBuilder("");
        if(buffer!=null&&buffer.length>0&&length>0) {
            for (int i = 0; i < length; i++) {
                int v = buffer[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2)
                    result.append(0);
                result.append(hv);
            }
        }
        else {
            return null;
        }
        return result.toString();
    }
    public static short bytesToShort(byte low,byte high)
    {
        // The order is little-endian, and low is masked so it can't sign-extend. For example, low
        // 0x34 and high 0x12 give 0x1234.
        return (short)(low&0xff | high<<8);
    }
    /**
     * Averages each sample with the next one, in place. The loop stops before index length - 1, so
     * length acts as an end index.
     */
    public static void  lowPassFilter(short []audioData,int offsetInShorts,int length){
        if(filterEnabled){
            for (int j = offsetInShorts; j < length - 1; j++) {
                audioData[j] = (short) ((audioData[j] + audioData[j + 1]) >> 1);
            }
        }
    }

    /**
     * Only buffer[1] is compared, and only for buffers of at least 3 bytes.
     */
    public static boolean matchesHeader(byte header,byte[] buffer){
        if(buffer!=null&&buffer.length>2){
            if(header==buffer[1]){
                return true;
            }
        }
        return false;
    }
    public static byte[] buildPacket(byte [] frame,int len,byte header){
        // The layout is 0xFF, then header, then len bytes copied from frame.
        byte []packet = new byte[len+2];
        packet[0]=(byte)0xff;
        packet[1]=header;
        System.arraycopy(frame, 0,packet, 2, len);
        return packet;
    }

    /**
     * The last two of the len bytes hold the CRC, low byte first. The CRC covers the first len - 2
     * bytes.
     */
    public static boolean checkCrc(byte[] frame_buf,int len) {
        if(frame_buf==null||frame_buf.length<2||len<2)
            return false;
        if(len>frame_buf.length)
            return false;
        // The register starts at 0xffff. Keeping it in a char keeps it unsigned 16-bit, so >>
        // doesn't sign-extend.
        char crc = 0xffff;
        for (int i = 0; i < len - 2; i++) {
            //取crc 低8位
            byte us_CRC_L = (byte) (crc & 0xff);
            //顺序生成多项式
            byte bT = (byte) (frame_buf[i] ^ us_CRC_L);
            byte bT1 = (byte) (bT ^ (bT << 4));
            char bT2 = (char) (bT1 & 0x00ff);
            crc = (char) ((crc >> 8) ^ (bT2 << 8) ^ (bT2 << 3) ^ (bT2 >> 4));
        }
        byte crcLow=(byte)(crc&0xff);
        byte crcHigh=(byte)(crc>>8);
        if(crcLow==frame_buf[len-2]&&crcHigh==frame_buf[len-1]){
            return true;
        }
        return false;
    }
    public static byte[] appendCrc(byte[] frame_buf,int len) {
        if(frame_buf==null||len>frame_buf.length||len<1)
            return null;
        char crc = 0xffff;
        for (int i = 0; i < len; i++) {
            //取crc 低8位
            byte us_CRC_L = (byte) (crc & 0xff);
            //顺序生成多项式
            byte bT = (byte) (frame_buf[i] ^ us_CRC_L);
            byte bT1 = (byte) (bT ^ (bT << 4));
            char bT2 = (char) (bT1 & 0x00ff);
            crc = (char) ((crc >> 8) ^ (bT2 << 8) ^ (bT2 << 3) ^ (bT2 >> 4));
        }
        // The result is a new array with the CRC appended low byte first, the same layout checkCrc
        // reads.
        byte[] result=new byte[len+2];
        System.arraycopy(frame_buf,0,result,0,len);
        result[len]=(byte)(crc&0xff);
        result[len+1]=(byte)((crc>>8)&0xff);
        return result;
    }
}
