package com.cylalix.audio.driver.core.util2;

public class AudioFrame{
	public int size;
	public int offset;
	public int length;
	public int index;
	public short code;
	public boolean finished;
	public boolean valid;
}
