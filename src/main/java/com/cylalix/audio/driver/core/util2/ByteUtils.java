package com.cylalix.audio.driver.core.util2;

public class ByteUtils {

	public static String lastValue;
	
	public static String VERSION = "2.0";
	public static String BUILD_VERSION = "2.0R1018";
	public static String toHex(byte[] buffer,int length){
		StringBuilder sb = new StringBuilder("");
		if(buffer ==null || buffer.length <= 0 || length <= 0)return null;
		for(int i=0;i<length;i++){
			String hexb = Integer.toHexString(buffer[i] &0xff);
			if(hexb.length() < 2){
				sb.append(0);
			}
			sb.append(hexb);
		}
		return sb.toString();
	}

	
	public static short toShort(byte a,byte b){
		return (short)((a & 0xff) | b << 8);
	}
	private static boolean smoothingEnabled = true;

	// averages each sample in [offset, end - 1) with the one after it
	public static void smooth(short[] audioData, int offset,int end){
		if(!smoothingEnabled)return;
		for(int i=offset;i<end -1;i++){
			audioData[i] = (short)((audioData[i] +audioData[i+1]) >> 1);
		}
	}
	
	public static boolean matchesType(byte type,byte[] buffer){
		return buffer != null && buffer.length > 2 && type == buffer[1];
	}
	
	public static byte[] packFrame(byte[] data,int length,byte type){
		byte[] frame = new byte[length + 2];
		frame[0] = -1;
		frame[1] = type;
		System.arraycopy(data, 0, frame, 2, length);
		return frame;
	}
	// checks the CRC-16 stored low byte first in the last two of length bytes
	public static boolean verifyCrc(byte[] data,int length){
		if(data == null || data.length < 2 || length < 2 || length > data.length)return false;
		byte tmp;
		char crc=0xFFFF;
		int end = length - 2;
		for(int i=0;i<end;i++){
			tmp = (byte)((data[i])^(byte)(crc&0xff));
			tmp = (byte)((tmp)^(tmp<<4));
			crc = (char)((crc>>8)^(((char)(tmp&0xff))<<8)^(((char)(tmp&0xff))<<3)^(((char)(tmp&0xff))>>4));
		}
		return ((byte)(crc&0xff)) == data[end] && ((byte)((crc>>8))) == data[length -1];
	}
	// returns a copy of the first length bytes followed by their CRC-16, low byte first
	public static byte[] appendCrc(byte[] data,int length){
		if(data == null)return null;
		if(length > data.length || length < 1)return null;
		 byte tmp;
		 char crc=0xFFFF;
	
		 for(int i=0;i<length;i++){
			 tmp = (byte)((data[i])^(byte)(crc&0xff));
			 
			 tmp = (byte)(tmp^(byte)(tmp<<4));
			 crc = (char)((crc>>8)^(((char)(tmp&0xff))<<8)^(((char)(tmp&0xff))<<3)^(((char)(tmp&0xff))>>4)); 
		 }
		 byte[] buffer = new byte[length + 2];
		 System.arraycopy(data, 0, buffer, 0, length);
		 buffer[length] = (byte)(crc & 0xff);
		 buffer[length+1] = (byte)((crc>>8) & 0xff);
		 return buffer;
	}
}
