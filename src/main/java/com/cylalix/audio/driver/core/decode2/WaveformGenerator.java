package com.cylalix.audio.driver.core.decode2;

import com.cylalix.audio.driver.core.util2.PerfTimer;

public class WaveformGenerator {
	public static int PREAMBLE_LENGTH = 100;
	public static int SYNC_LENGTH = 100;
	public static int PREAMBLE_CYCLES = 64; 
	public static int TAIL_CYCLES = 300;
	public static int sampleCounter = 0;
	public static int bitCounter = 0;
	public static final int MODE_LOW = 1;
	public static final int MODE_MID = 2;
	public static final int MODE_HIGH = 3;
	public static final int MODE_STANDARD = 0;
	
	private static final int SAMPLES_PER_BIT_11025 = 6;
	private static final int SAMPLES_PER_BIT_22050 = 12;
	private static final int SAMPLES_PER_BIT_44100 = 24;
	
	public static final int SAMPLE_RATE_11025 = 11025;
	public static final int SAMPLE_RATE_22050 = 22050;
	public static final int SAMPLE_RATE_44100 = 44100;
	
	
	private static short HIGH_LEVEL = 16383;
	private static short LOW_LEVEL = -16384;
	
	
	private int getSamplesPerBit(int mode,int sampleRate){
		int unit = -1;
		if (mode == MODE_HIGH) {
			unit = SAMPLES_PER_BIT_11025;
		} else if (mode == MODE_STANDARD) {
			if (sampleRate == SAMPLE_RATE_44100) {
				unit = SAMPLES_PER_BIT_44100;
			} else if (sampleRate == SAMPLE_RATE_22050) {
				unit = SAMPLES_PER_BIT_22050;
			} else if (sampleRate == SAMPLE_RATE_11025) {
				unit = SAMPLES_PER_BIT_11025;
			}
		}
		return unit;
	}
	public short[] encodeFrame(byte[] data,int sampleRate,int mode){
		PerfTimer.markEncodeStart();
		int unit = getSamplesPerBit(mode,sampleRate);
		if(unit==-1){
			return null;
		}
		int l = computeLength(data.length,unit);
		short[] b =new short[l];	
		int p = writePreamble(b,0,unit);
		int i=0;
		// every group of up to four bytes is preceded by a stop marker
		do{
			p = writeStop(b,p,unit);
			int n = 0;
			while(n<4&&i < data.length) {
				  p = writeByte(data[i], b, p, unit);
				  i++;
				  n++;
			}
		} while (i < data.length);		
	    p = writeEnd(b,p,unit);
	    p = writeTail(b,p,unit);
	    PerfTimer.markEncodeEnd();
		return b;
	}
	public short[] generateIdle(int mode,int sampleRate){
		int unit = getSamplesPerBit(mode,sampleRate);
		if(unit==-1){
			return null;
		}
		int l = PREAMBLE_CYCLES*unit +
				 6*unit;
		short[] b =new short[l];	
		int p = writePreamble(b,0,unit);
		p = writeStop(b,p,unit);
		p = writeBit(0,b , p, unit);
		p = writeEnd(b,p,unit);
		return b;
	}
	public short[] generateSignal(int mode,int sampleRate){
		int unit = getSamplesPerBit(mode,sampleRate);
		if(unit==-1){
			return null;
		}
		int l = PREAMBLE_CYCLES*unit +
				 6*unit;
		short[] b =new short[l];
		int p = writePreamble(b,0,unit);
		p = writeStop(b,p,unit);
		p = writeBit(1,b , p, unit);
		p = writeEnd(b,p,unit);
		return b;
	}
	
	private int writePreamble(short[] b,int p,int unit){
		int i = 0;	
		while(i< PREAMBLE_CYCLES){
			p = writeBit(0,b , p, unit);
			i++;
		}
		return p;
	}
	private int writeTail(short[] b,int p,int unit){
		int beginCycles = TAIL_CYCLES*7/10;
		int hideCycles = TAIL_CYCLES*3/10;
		int i = 0;
		while(i< beginCycles){
			p = writeBit(0,b , p, unit);
			i++;
		}
		i = 0;	
		while(i< hideCycles){
			p = writeSilence(b , p, unit);
			i++;
		}
	    return p;	
	}
	private int writeStop(short[] b,int p,int unit){
		p = b[p - 1] == HIGH_LEVEL ? writeLow(b , p, unit)
				: writeHigh(b , p, unit);
		return writeBit(0,b  , p, unit);
	}
	private int writeEnd(short[] b,int  p,int unit){
		if (b[p - 1] == HIGH_LEVEL) {
			p = writeLow(b , p, unit);
			p = writeHigh(b , p, unit);
			p = writeLow(b , p, unit);
		} else {
			p = writeHigh(b , p, unit);
			p = writeLow(b , p, unit);
			p = writeHigh(b , p, unit);
		}
		return  p;
	}
	
	
	// least significant bit first
	private int writeByte(final byte value,short[] b, int p,int unit) {
		int tmp = value;
		for (int i = 0; i < 8; i++) {
			if ((tmp & 0x01) == 1) {
				p = writeBit(1,b,  p, unit);
			} else {
				p = writeBit(0, b , p, unit);
			}
			tmp >>= 0x01;
			
		}
		return p;
	}

	// the waveform phase depends on the bit and on the level of the previous sample
	private int writeBit(int bit, short[] b, int p,int unit) {
		if (p == 0) {
			p = writeSquareWave(b, p, unit);
		} else if (bit == 0) {
			if (b[p - 1] == HIGH_LEVEL) {
				p = writeSquareWave(b, p, unit);
			} else {
				p = writeInvertedSquare(b , p, unit);
			}
		} else {
			if (b[p - 1] == HIGH_LEVEL) {
				p = writeInvertedSquare(b , p, unit);
			} else {
				p = writeSquareWave(b , p, unit);
			}
		}
		return p;
	}
	private int writeSilence(short[] b, int p,int unit) {
		for (int i = 0; i < unit; i++) {
			int index = p + i;
			if (i < unit/2) {
				b[index] = 0;
			} else {
				b[index] = 0;
			}
		}
		return p + unit;
	}
	
	private int writeHigh(short[] b, int p,int unit) {
		for (int i = 0; i < unit; i++) {
			b[p + i] = HIGH_LEVEL;
		}
		return p + unit;
	}

	private int writeLow(short[] b, int p,int unit) {
		for (int i = 0; i < unit; i++) {
			b[p + i] = LOW_LEVEL;
		}
		return p + unit;
	}
	private int writeSquareWave(short[] b, int p,int unit) {	
		for (int i = 0; i < unit; i++) {
			int index = p + i;
			if (i < unit/2) {
				b[index] = LOW_LEVEL;
			} else {
				b[index] = HIGH_LEVEL;
			}
		}
		return p + unit;
	}
	private int writeInvertedSquare(short[] b, int p,int unit) {
		for (int i = 0; i < unit; i++) {
			int index = p + i;
			if (i < unit/2) {
				b[index] = HIGH_LEVEL;
			} else {
				b[index] = LOW_LEVEL;
			}
		}
		return p + unit;
	}
	public static short getHighLevel() {
		return HIGH_LEVEL;
	}
	public static void setHighLevel(short highLevel) {
		HIGH_LEVEL = highLevel;
	}
    public static short getLowLevel() {
		return LOW_LEVEL;
	}
	public static void setLowLevel(short lowLevel) {
		LOW_LEVEL = lowLevel;
	}
	
	private int computeLength(int dataLength,int unit) {
		  int v = PREAMBLE_CYCLES*unit;
		  int i=0;
		  do{
			  v+=2*unit;
			  int n = 0;
			  while(n < 4 && i < dataLength) {
				  v += 8 * unit;
				  n++;      
				  i++;
			  }
		  }while(i<dataLength);
		  
		  v += 3*unit;
		  v += TAIL_CYCLES*unit ;
		  return v;
	}

}
