/*
 * Turns bytes into a 16-bit PCM waveform of fixed-length two-level symbols. A frame is a preamble
 * of 64 zero bits, then groups of up to four bytes each led by a header, then an end marker and a
 * trailer of zero bits and silence. Each bit is one symbol of align samples whose halves sit at
 * opposite levels, sent least significant bit first. computeLength sizes the output from the same
 * layout, and each writer takes the current fill length and returns the new one.
 */
package com.cylalix.audio.driver.core.VI.thread;

import com.cylalix.audio.driver.core.VI.util.Profiler;

public class SampleEncoder
{
    public static int PREAMBLE_SAMPLES = 100;
    public static int HEADER_SAMPLES = 100;
    public static int PREAMBLE_BITS = 64;
    public static int TAIL_LENGTH = 300;
    public static int spareE = 0;
    public static int spareF = 0;
    public static final int MODE_ZERO          = 0;
    public static final int MODE_ONE           = 1;
    public static final int MODE_TWO           = 2;
    public static final int MODE_THREE         = 3;
    public static final int RATE_44100         = 44100;
    public static final int RATE_22050         = 22050;
    public static final int RATE_11025         = 11025;
    private static final int SYMBOL_LEN_11025 = 6;
    private static final int SYMBOL_LEN_44100 = 24;
    private static final int SYMBOL_LEN_22050 = 12;

    /**
     * 16500 - 117 is 16383, against LOW_LEVEL at -16384. The two must stay distinct, because
     * encodeBit and the marker writers tell which level came last only by comparing with
     * HIGH_LEVEL.
     */
    private static short HIGH_LEVEL = 16500 - 117;
    private static short LOW_LEVEL = -16384;
    
    /**
     * Shifting sign-extends a negative byte, but only bit 0 is read in each of the eight passes,
     * so the extra bits never reach the output. Example: 0x03 gives bits 1,1,0,0,0,0,0,0.
     */
    private int encodeByte(byte b, short[] samples, int len, int align)
    {
        for (int i = 0; i < 8; i++)
        {
            if ((b & 0x01) == 1)
            {
                len = encodeBit(1, samples, len, align);
            }
            else
            {
                len = encodeBit(0, samples, len, align);
            }
            b = (byte) (b >> 1);
        }
        
        return len;
    }

    // A 0 bit changes level at the symbol boundary, a 1 bit keeps the previous level
    private int encodeBit(final int bit, short[] samples, int len, int align)
    {
        
        // With no previous sample to compare, the first symbol is always LOW then HIGH, whatever
        // the bit.
        if (len == 0)
        {
            return writeZeroSymbol(samples, len, align);
        }

        // Example: after a symbol that ends HIGH, a 0 writes LOW then HIGH, so the level drops at
        // the boundary, while a 1 writes HIGH then LOW.
        if (bit == 0)
        {
            if (samples[len - 1] == HIGH_LEVEL)
            {
               
                return writeZeroSymbol(samples, len, align);
            }
            else
            {
                
                return writeOneSymbol(samples, len, align);
            }
        }
        else
        {
            if (samples[len - 1] == HIGH_LEVEL)
            {
                
                return writeOneSymbol(samples, len, align);
            }
            else
            {
                
                return writeZeroSymbol(samples, len, align);
            }
        }
    }

	/**
	 * Both halves are zero, so the next encodeBit sees a last sample that is not HIGH.
	 */
	private int writeSilence(short[] samples, int len, int align)
    {
        for (int i = 0; i < align; i++)
        {
            if (i < align / 2)
                samples[len + i] = 0;
            else
                samples[len + i] = 0;
        }

        return len + align;
    }

    private int writeHighRun(short[] samples, int len, int align)
    {
        for (int i = 0; i < align; i++)
        {
            samples[len + i] = HIGH_LEVEL;
        }
        return len + align;
    }

    private int writeLowRun(short[] samples, int len, int align)
    {
        for (int i = 0; i < align; i++)
        {
            samples[len + i] = LOW_LEVEL;
        }
        return len + align;
    }

    /**
     * Each 0 symbol ends HIGH, so all 64 bits come out as LOW-then-HIGH symbols, a steady square
     * wave with a period of align.
     */
    private int writePreamble(short[] samples, int len, int align)
    {
        for (int i = 0; i < PREAMBLE_BITS; i++)
        {
            len = encodeBit(0, samples, len, align);
        }
        return len;
    }

	/**
	 * With TAIL_LENGTH at 300 this writes 210 zero-bit symbols and then 90 silent ones, matching
	 * the align * TAIL_LENGTH samples that computeLength reserves.
	 */
	private int writeTrailer(short[] samples, int len, int align) {

		for (int i = 0; i < TAIL_LENGTH * 7 / 10; i++) {
			len = encodeBit(0, samples, len, align);
		}

		for (int i = 0; i < TAIL_LENGTH * 3 / 10; i++) {
			len = writeSilence(samples, len, align);
		}

		return len;
	}

    /**
     * Holds the level opposite the last sample for one whole symbol, then adds a 0 bit, for 2 *
     * align samples in all. It reads samples[len - 1], so at least one symbol must come before it,
     * which the preamble ensures.
     */
    private int writeHeaderBit(short[] samples, int len, int align)
    {
    	if(samples[len - 1] == HIGH_LEVEL)
    	{
    		len = writeLowRun(samples,len,align);
    	}
    	else
    	{
    		len = writeHighRun(samples,len,align);
    	}
    	
    	len = encodeBit(0, samples, len, align);
    	
    	return len;
    }
    
    /**
     * Three whole-symbol runs that alternate, starting opposite the last sample, for 3 * align
     * samples.
     */
    private int writeEndMarker(short[] samples, int len, int align)
    {
    	if(samples[len -1] == HIGH_LEVEL)
    	{
    		len = writeLowRun(samples,len,align);
    		len = writeHighRun(samples,len,align);
    		len = writeLowRun(samples,len,align);
    	}
    	else
    	{
    		len = writeHighRun(samples,len,align);
    		len = writeLowRun(samples,len,align);
    		len = writeHighRun(samples,len,align);
    	}
    	return len;
    }
    private int writeOneSymbol(short[] samples, int len, int align)
    {
        for (int i = 0; i < align; i++)
        {
            if (i < align / 2)
            {
                samples[len + i] = HIGH_LEVEL;
            }
            else
            {
                samples[len + i] = LOW_LEVEL;
            }
        }
        return len + align;
    }

    private int writeZeroSymbol(short[] samples, int len, int align)
    {
        for (int i = 0; i < align; i++)
        {
            if (i < align / 2)
            {
                samples[len + i] = LOW_LEVEL;
            }
            else
            {
                samples[len + i] = HIGH_LEVEL;
            }
        }
        return len + align;
    }

    /**
     * Follows the layout of encodeBytes. Example: 5 bytes at align 12 give 768 + (24 + 384) + (24
     * + 96) + 36 + 3600 = 4932 samples. An empty input still counts one header group.
     */
    private int computeLength(int inSize, int align)
    {
        int extra;

        extra = 0;
        extra += (align * PREAMBLE_BITS);
        int i = 0;
        for (;;)
        {


            extra += (2 * align);
            for (int j = 0; j < 4; j++)
            {
                if (i >= inSize)
                {
                    break;
                }

                extra += (align * 8);
                i++;
            }

            if (i >= inSize)
            {
                break;
            }
        }
        extra += (3 * align);
        extra += (align * TAIL_LENGTH);

        return extra;
    }

    /**
     * MODE_THREE always gives 6. MODE_ZERO keeps the symbol time the same at each supported rate
     * (44100/24 = 22050/12 = 11025/6 = 1837.5 symbols per second). Any other pair gives -1.
     */
    private int symbolLength(int mode, int sampleRate)
    {
        if (mode == MODE_THREE)
        {
            return SYMBOL_LEN_11025;
        }

        if (mode == MODE_ZERO)
        {
            if (sampleRate == RATE_44100)
            {
                return SYMBOL_LEN_44100;
            }

            if (sampleRate == RATE_22050)
            {
                return SYMBOL_LEN_22050;
            }

            if (sampleRate == RATE_11025)
            {
                return SYMBOL_LEN_11025;
            }
        }

        return -1;
    }
    
    /**
     * Returns null when symbolLength rejects the mode and rate; otherwise the array's length is
     * exactly the value from computeLength.
     */
    public short[] encodeBytes(byte[] inBuf, int sampleRate, int mode)
    {
    	Profiler.markEncodeStart();
        int len = 0;
        int align = symbolLength(mode, sampleRate);
        
        if(align == -1)
        {
        	return null;
        }

        short[] samples = new short[computeLength(inBuf.length, align)];

        len = writePreamble(samples, len, align);
        int i = 0;
        for (;;)
        {
        	// Every group begins with a header, the single group of an empty input included.
        	len = writeHeaderBit(samples,len,align);

            for (int j = 0; j < 4; j++)
            {
            	if(i >= inBuf.length)
            	{
            		break;
            	}
            	len = encodeByte(inBuf[i],samples,len,align);
            	i++;
            	
            }

            if (i >= inBuf.length)
            {
                break;
            }
        }

        len = writeEndMarker(samples,len,align);
        len = writeTrailer(samples, len, align);

        Profiler.markEncodeEnd();
        return samples;
    }

    public short[] generateZeroTone(int mode, int sampleRate)
    {
        int len = 0;
        int align = symbolLength(mode, sampleRate);
        
        if(align == -1)
        {
        	return null;
        }

        // 64 preamble, 2 header, 1 bit and 3 end-marker symbols make 70, exactly align * 6 + align
        // * PREAMBLE_BITS.
        short[] data = new short[align * 6+ align * PREAMBLE_BITS ];

        len = writePreamble(data,len,align);
        len = writeHeaderBit(data,len,align);
        len = encodeBit(0,data,len,align);
        len = writeEndMarker(data,len,align);
        
        return data;
    }

    /**
     * Same layout as generateZeroTone, with a 1 bit in place of the 0.
     */
    public short[] generateOneTone(int mode, int sampleRate)
    {
        int len = 0;
        int align = symbolLength(mode, sampleRate);
        
        if(align == -1)
        {
        	return null;
        }

        short[] data = new short[align * 6+ align * PREAMBLE_BITS ];

        len = writePreamble(data,len,align);
        len = writeHeaderBit(data,len,align);
        len = encodeBit(1,data,len,align);
        len = writeEndMarker(data,len,align);
        
        return data;
    }
    
    public static short getHighLevel()
    {
		return HIGH_LEVEL;
    }
    
    /**
     * The field is static, so the new level applies to every later encoding by any instance.
     */
    public static void setHighLevel(short value)
    {
		HIGH_LEVEL = value;
    }

    public static short getLowLevel()
    {
		return LOW_LEVEL;
    }
    
    public static void setLowLevel(short value)
    {
		LOW_LEVEL = value;
    }
}
