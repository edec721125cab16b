package com.cylalix.audio.driver.core.util;

import java.util.LinkedList;
import java.util.Queue;

public class RecentLog{
	/**
	 * Keeps the 20 newest entries. Every access locks the queue itself.
	 */
	private static Queue entries=new LinkedList();
	
	public static String dumpRecent()
	{
		StringBuffer buf = new StringBuffer();
		Object obj = null;
		synchronized(entries)
		{
			// Dumping empties the queue, so a second call returns just "stack:".
			while(!entries.isEmpty())
			{
				obj = entries.poll();
				buf.append((String)obj);
				buf.append(" ");
			}
		}
		return "stack:"+buf.toString();
	}
	
	public static void record(String log){
		synchronized(entries)
		{
			entries.add(log);
			if(entries.size()>20)
				entries.poll();
		}
	}
}
