/*
 * Unchecked exception for the SDSC wrapper that can carry a nonzero reason code, which getMessage
 * and toString both append to the message in hex.
 */
package com.QUALARO.TFSCSD;

public class SDSCException extends RuntimeException
{
	private static final long serialVersionUID = -8940196742313994740L;
	private int reason;

	public SDSCException()
	{

	}

	public SDSCException(String s)
	{
		super(s);
	}

	public SDSCException(String s, int reason)
	{
		super(s);
		this.reason = reason;
	}

	public final int getReason()
	{
		return reason;
	}

	@Override
	public final String getMessage()
	{
		String s = super.getMessage();
		if (reason != 0)
		{
			// Integer.toHexString gives lowercase digits with no leading zeros, so reason
			// 0x0F000001 renders as "msg: 0xf000001" followed by a newline.
			s += ": 0x" + Integer.toHexString(reason) + "\n";
		}
		return s;
	}

	@Override
	public final String toString()
	{
		String s = super.getMessage();
		if (reason != 0)
		{
			s += ": 0x" + Integer.toHexString(reason) + "\n";
		}
		return s;
	}

}
