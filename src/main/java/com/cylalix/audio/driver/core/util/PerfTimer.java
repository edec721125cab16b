package com.cylalix.audio.driver.core.util;

import android.os.SystemClock;

/**
 * Holds static millisecond timestamps from SystemClock.elapsedRealtime. Every mark is a no-op
 * unless enabled is true, and nothing is synchronized.
 */
public class PerfTimer {
	public static long singleStart;
	public static long singleEnd;
	public static long encodeStart;
	public static long encodeEnd;
	public static long sendStart;
	public static long sendEnd;
	public static long receiveStart;
	public static long receiveEnd;
	public static long decodeStart;
	public static long decodeEnd;
	public static long findStart;
	public static long findEnd;
	public static long analyseStart;
	public static long analyseEnd;
	public static long readStart;
	public static long readEnd;
	
	private static long receiveTime=0;
	public static long findTime=0;
	private static long analyseTime=0;
	private static long readTime=0;
	public static long totalStart;
	public static long totalEnd;
	public static int roundCount;
	public static boolean enabled=false;
	public static int unused=0;
	
	private static String NEWLINE="\r\n";
	
	public static void printTotal()
	{
		if(enabled){
			StringBuffer buf = new StringBuffer();
			buf.append("总共耗时:");
			buf.append(totalEnd-totalStart);
			buf.append(NEWLINE);		
			buf.append("平均耗时:");
			// finishRound increments roundCount before calling this, so there it divides by at
			// least 1. Called directly with roundCount 0, it throws ArithmeticException.
			buf.append((totalEnd-totalStart)/roundCount);
			buf.append(NEWLINE);
			System.out.println(buf.toString());
		}
	}
	
	public static void printDetail()
	{
		if(enabled)
		{
			StringBuffer buf = new StringBuffer();
			buf.append("单次耗时:");
			buf.append(singleEnd-singleStart);
			buf.append(NEWLINE);		
			buf.append("编码耗时:");
			buf.append(encodeEnd-encodeStart);
			buf.append(NEWLINE);			
			buf.append("发送耗时:");
			buf.append(sendEnd-sendStart);
			buf.append(NEWLINE);		
			buf.append("接收耗时:");
			// These four values are sums over the round, not single start/end spans.
			buf.append(PerfTimer.receiveTime);
			buf.append(NEWLINE);		
			buf.append("解码耗时:");
			buf.append(decodeEnd-decodeStart);
			buf.append(NEWLINE);
			buf.append("find耗时:");
			buf.append(PerfTimer.findTime);
			buf.append(NEWLINE);
			buf.append("analyse耗时:");
			buf.append(PerfTimer.analyseTime);
			buf.append(NEWLINE);		
			buf.append("read耗时:");
			buf.append(PerfTimer.readTime);
			buf.append(NEWLINE);
			System.out.println(buf.toString());			
		}
	}
	
	/**
	 * Leaves totalStart, totalEnd, receiveStart and receiveEnd untouched.
	 */
	public static void resetCounters()
	{
		PerfTimer.singleStart=0;
		PerfTimer.sendStart=0;
		PerfTimer.sendEnd=0;
		PerfTimer.encodeStart=0;
		PerfTimer.encodeEnd=0;
		PerfTimer.decodeStart=0;
		PerfTimer.decodeEnd=0;
		PerfTimer.singleEnd=0;		
		PerfTimer.findTime=0;
		PerfTimer.analyseTime=0;
		PerfTimer.analyseEnd=0;
		PerfTimer.analyseStart=0;
		PerfTimer.findStart=0;
		PerfTimer.findEnd=0;
		PerfTimer.readStart=0;
		PerfTimer.readEnd=0;
		PerfTimer.readTime=0;
		PerfTimer.receiveTime=0;
		PerfTimer.roundCount=0;
	}
	
	public static void markSingleStart()
	{
		if(enabled)
		{
			PerfTimer.singleStart=SystemClock.elapsedRealtime();
		}	
	}
	
	public static void markSendStart(){
		if(enabled)
			PerfTimer.sendStart=SystemClock.elapsedRealtime();
	}
	
	public static void markSendEnd(){
		if(enabled)
			PerfTimer.sendEnd=SystemClock.elapsedRealtime();
	}
	
	public static void markEncodeStart(){
		if(enabled)
			PerfTimer.encodeStart=SystemClock.elapsedRealtime();
	}
	
	public static void markEncodeEnd(){
		if(enabled)
			PerfTimer.encodeEnd=SystemClock.elapsedRealtime();
	}
	
	public static void markDecodeStart(){
		if(enabled)
			PerfTimer.decodeStart=SystemClock.elapsedRealtime();
	}
	
	public static void markDecodeEnd(){
		if(enabled)
			PerfTimer.decodeEnd=SystemClock.elapsedRealtime();
	}
	
	public static void finishRound()
	{
		if(enabled){
			PerfTimer.roundCount++;
			PerfTimer.singleEnd=SystemClock.elapsedRealtime();
			// totalEnd moves every round, so printTotal reports the time since markTotalStart and
			// the mean over all rounds so far.
			PerfTimer.totalEnd=PerfTimer.singleEnd;
			printDetail();
			printTotal();	
			// The sums are cleared only after printing, so the next round starts from zero. The
			// start/end stamps keep their values.
			findTime=0;
			analyseTime=0;
			readTime=0;
			receiveTime=0;
		}
	}
	
	public static void markTotalStart()
	{
		if(enabled)
		{
			PerfTimer.totalStart=SystemClock.elapsedRealtime();
		}	
	}
	
	public static void markTotalEnd()
	{
		if(enabled)
		{
			PerfTimer.totalEnd=SystemClock.elapsedRealtime();
		}	
	}
	
	public static void markFindStart(){
		if(enabled)
		{
			PerfTimer.findStart=SystemClock.elapsedRealtime();
		}
	}
	public static void markFindEnd(){
		if(enabled)
		{
			PerfTimer.findEnd=SystemClock.elapsedRealtime();
			// Adds to the running sum, so several find spans in one round accumulate. An end with
			// no fresh start is measured against the old findStart.
			PerfTimer.findTime+=PerfTimer.findEnd-PerfTimer.findStart;
		}
	}
	public static void markupAnalyseStart(){
		if(enabled)
		{
			PerfTimer.analyseStart=SystemClock.elapsedRealtime();
		}
	}
	public static void markupAnalyseEnd(){
		if(enabled)
		{
			PerfTimer.analyseEnd=SystemClock.elapsedRealtime();
			PerfTimer.analyseTime+=PerfTimer.analyseEnd-PerfTimer.analyseStart;
		}
	}
	public static void markupReadStart(){
		if(enabled)
		{
			PerfTimer.readStart=SystemClock.elapsedRealtime();
		}
	}
	public static void markupReadEnd(){
		if(enabled)
		{
			PerfTimer.readEnd=SystemClock.elapsedRealtime();
			PerfTimer.readTime+=PerfTimer.readEnd-PerfTimer.readStart;
		}
	}
	
	public static void markupReceiveStart(){
		if(enabled)
		{
			PerfTimer.receiveStart=SystemClock.elapsedRealtime();
		}
	}
	public static void markupReceiveEnd(){
		if(enabled)
		{
			PerfTimer.receiveEnd=SystemClock.elapsedRealtime();
			PerfTimer.receiveTime+=PerfTimer.receiveEnd-PerfTimer.receiveStart;
		}
	}
}
