/*
 * Moves bytes over a connected Bluetooth socket and reassembles device replies into frames. The
 * constructor starts two threads: ReceiveThread reads raw chunks from the socket into the static
 * receiveCache and notifies waiters. CCIDThread uses getResponse to join those chunks into one
 * frame with a 10-byte header, skipping wait frames, and puts the data part into the static
 * ccidCache. transCommand clears both caches, writes the command and polls Protocols.getNextCCID
 * until it yields data or timeout elapses. The caches and timeout are static, so all instances
 * share them, while receive_state ends both threads once disconnect runs.
 */
package com.cylalix.bluetoothsdk.connect;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.CCID;
import com.cylalix.bluetoothsdk.util.Protocols;
import com.cylalix.bluetoothsdk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

public class CommThread extends Thread
{
	/** 调试标识*/
	private static final String TAG = "CommThread";
	
	/** 延时*/
 	public static final long TIME_UNIT_DELAY_IN_COMM = 10;
 	public static final long TIME_UNIT_IN_SLEEP = 1000;
 	/**
 	 * Pause in ms between socket reads in ReceiveThread.
 	 */
 	private static long _receive_sleep_time =  TIME_UNIT_DELAY_IN_COMM;
	public static Handler handler;
	/**
	 * Poll limit in ms for getResult, shared with BlueToothApi.cancel and overwritten by the
	 * four-argument transCommand.
	 */
	public static long timeout = 3000;
	private static LinkedList<byte[]> sendCache = new LinkedList<byte[]>();
	private static LinkedBlockingQueue<byte[]> receiveCache = new LinkedBlockingQueue<byte[]>();
	/**
	 * Holds the data part of each frame CCIDThread completes.
	 */
	public static LinkedBlockingQueue<byte[]> ccidCache =	new LinkedBlockingQueue<byte[]>();
	
	private long waitS;
	private boolean  state = true;
	/**
	 * Both worker loops run while this holds, and disconnect clears it.
	 */
	private boolean receive_state = false;
	/** 蓝牙连接*/
	private BluetoothSocket socket;
	/** 数据输入流*/
	private InputStream in;
	/** 数据输出流*/
	private OutputStream out;
	
	/**
	 * 拷贝数组中指定范围的内容
	 * @param original
	 * 指定数组
	 * @param start
	 * 起始下标
	 * @param end
	 * 结束下标
	 * @return
	 */
	private static byte[] arraysCopyOfRange(byte[] original, int start, int end)
	{
		if(start>end)throw new IllegalArgumentException();
		int originalLength = original.length;
		if(start<0||start>originalLength)throw new ArrayIndexOutOfBoundsException();
		// The result always has end-start bytes; past the source's end the tail stays zero, e.g. a
		// 4-byte source with start 2 and end 6 gives 4 bytes, 2 copied and 2 zero.
		int resultLength = end-start;
		int copyLength = Math.min(resultLength, originalLength-start);
		byte[] result = new byte[resultLength];
		System.arraycopy(original,start,result,0,copyLength);
		return result;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			// Harmless after an earlier disconnect, which returns at once when receive_state is
			// already false.
			disconnect();
		}
		finally
		{
			super.finalize();
		}
	}
	
	/**
	 * @param socket
	 * 蓝牙连接
	 */
	public CommThread(BluetoothSocket socket)
	{
		this.socket = socket;

		try
		{
			in = socket.getInputStream();
			out = socket.getOutputStream();
			
			// Set before the threads start so their loops run; if a stream fails, neither thread
			// starts and the flag stays false.
			receive_state = true;
			new CCIDThread().start();
			new ReceiveThread().start();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 断开蓝牙连接
	 */
	public void disconnect()
	{
		// Returns early on a second call, so the socket is closed at most once. Clearing the flag
		// first stops both worker loops, and closing the socket makes a blocked read in
		// ReceiveThread throw.
		if (receive_state == false)
			return;
		receive_state = false;
		
		if(socket == null)
			return;

		try 
		{
			if (socket != null)
			{
				socket.close();
				socket = null;
			}
			Log.d(TAG, "bluetooth socket closed!");
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/** 从接收数据队列中取数据*/
	public int receive(byte[] bytes)
	{
		int j = 0;
		synchronized (receiveCache)
		{
			for (; receiveCache.size() > 0;)
			{
				byte[] tmpbytes = receiveCache.peek();
				if ((tmpbytes != null)
						&& (tmpbytes.length + j) <= bytes.length)
				{
					System.arraycopy(tmpbytes, 0, bytes, j, tmpbytes.length);
					j += tmpbytes.length;
					receiveCache.remove();
				}
				else
					break;
			}
		}
		return j;	
	}
	
	/**
	 * in.read blocks until bytes arrive; -1 at end of stream is reported as 0, like an empty read.
	 */
	public	int receiveBytes(byte[] buf) throws IOException
	{	
		// 读取数据，未读到数据时返回0
		int bytes = in.read(buf);
		
		if(bytes > 0)
		{	
			Log.d(TAG, "receive:"+Utils.bytesToHexString(buf, bytes));
			return bytes;
		}
		return 0;
	}
	
	public int receiveToResult(byte[] responseData, int index, boolean waitFlag)
	{
		synchronized (receiveCache)
		{
			// Appends whole chunks at index and stops at the first chunk that would overflow
			// responseData, which stays queued; the new fill length is returned.
			for (; receiveCache.size() > 0;)
			{
				byte[] tmpbytes = receiveCache.peek();
				if ((tmpbytes != null)
						&& (tmpbytes.length + index) <= responseData.length)
				{
					System.arraycopy(tmpbytes, 0, responseData, index, tmpbytes.length);
					index += tmpbytes.length;
					receiveCache.remove();
				}
				else
					break;
			}
		}
		
		return index;
	}
	
	public int send(byte[] data, int dataPos, int dataLen)
	{
		try
		{
			// Writes in blocks of 106 bytes, flushing each; e.g. 250 bytes go out as 106, 106,
			// then 38. Errors are only printed and the result is always 0.
			for(; dataLen >= 106;)
			{
				out.write(data, dataPos, 106);
				out.flush();
				dataPos += 106;
				dataLen -= 106;
			}
			
			if(dataLen > 0)
			{
				out.write(data, dataPos, dataLen);
				out.flush();
			}
			
			Log.d(TAG,"data send over");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return 0;
	}
	
	public synchronized int transCommand(byte[] commandBuffer, int commandLen, byte[] responseLen)
	{
		// Clearing both caches drops stale replies, so the next frame found belongs to this
		// command.
		receiveCache.clear();
		ccidCache.clear();
		
		Log.d(TAG, "sendData:"+Utils.bytesToHexString(commandBuffer, commandLen));
		send(commandBuffer, 0, commandLen);
		
		int j = getResult(responseLen);
		
		return j;	
	}
	
	public synchronized int transCommand(byte[] commandBuffer, int commandLen, byte[] responseLen, long timeoutLen)
	{
		// The new timeout stays in the shared field for later calls on the three-argument
		// overload.
		timeout = timeoutLen;
		
		return transCommand(commandBuffer, commandLen, responseLen);
	}
	
	private int  getResult(byte[] responseLen)
	{
		waitS = SystemClock.elapsedRealtime();
		int ret = 0;
		
		// Busy-polls with no sleep, returning the first positive length from getNextCCID or -3
		// once timeout ms have passed.
		for(; (SystemClock.elapsedRealtime() - waitS) <= timeout ;)
		{
			ret = Protocols.getNextCCID(responseLen);
			if(ret > 0)
				return ret;
		}
		return -3;
	}
	
	@Override
	public void run()
	{
	
	}
	
	/**
	 * Collects one frame after blocking for data: first at least 10 header bytes, minus any
	 * leading wait frames, then the data length CCID.calDataLen reports. It returns that data
	 * length after moving the data to the front, 10 for a lone stop frame, -1 on disconnect or
	 * surplus bytes, and -3 when a stage exceeds 3000 ms.
	 */
	private int getResponse(byte[] receiveData)
	{
	    int responseDL = 0;
	    int dataRemain = 0;
	    int index = 0;
	    byte[] responseData = new byte[1024];
	    Long waitStart = 0L;
	      
	    synchronized (receiveCache)
	    {        
	      // Untimed wait; ReceiveThread's notifyAll on each chunk, including its final two-byte
	      // marker, wakes it.
	      if (receiveCache.size() == 0)
	      {
	        try
	        {
	          receiveCache.wait();
	        }
	        catch (InterruptedException e1)
	        {
	          e1.printStackTrace();
	        }
	      }
	    }

	    // After disconnect the marker chunk is dropped and -1 returned, letting CCIDThread's loop
	    // end.
	    if (this.receive_state == false)
	    {
	      if (!receiveCache.isEmpty())
	      {
	        receiveCache.remove();
	      }
	      return -1;
	    }
	    
	    // CCID帧头长度为10字节
	    waitStart = SystemClock.elapsedRealtime();
	    do{
	    	if(SystemClock.elapsedRealtime() - waitStart > 3000){
	    		return -3;
	    	}
	    	// 接收数据，拼接包含帧头的数据
	    	index = this.receiveToResult(receiveData, index,false);
	    	
	    	// 去除开头的等待帧（首字节与第8字节为0x80），重置等待时间
	    	while(index>=10&&receiveData[0]==(byte)0x80&&receiveData[7]==(byte)0x80){
	    		//Wait frame
	    		Log.d(TAG, "处理等待帧!");
	    		// Drops one 10-byte wait frame and shifts the rest down, e.g. index 25 becomes 15;
	    		// waitS is reset here, not waitStart, so the 3000 ms header limit keeps counting.
	    		index = index-10;
	            System.arraycopy(receiveData, 10, receiveData, 0, index);
	            waitS = SystemClock.elapsedRealtime();
	    	}
	    }while(index<10);
	    
	    if(index==10&&receiveData[0]==(byte)0x80&&receiveData[7]==(byte)0x80){
	    	Log.d(TAG, "comeWaitData:"+Utils.bytesToHexString(receiveData, index));
	    	Log.d(TAG, "处理等待帧!");
	    	return 10;
	    }
	    // A 10-byte frame starting with 0x81 is returned as length 10 with its header left in
	    // place.
	    if(index==10&&receiveData[0]==(byte)0x81){
	    	// 停止帧
	    	Log.d(TAG, "comeStopData:"+Utils.bytesToHexString(receiveData, index));
	    	Log.d(TAG, "处理停止帧!");
	    	return 10;
	    }
	    
	    // responseDL is the data length the header announces, and dataRemain counts bytes still
	    // missing after the 10-byte header; e.g. responseDL 20 with index 18 leaves 20 - 8 = 12
	    // missing.
	    responseDL = CCID.calDataLen(index, responseData, receiveData);
	    waitStart = SystemClock.elapsedRealtime();
		dataRemain = responseDL - (index - 10);
		Log.d(TAG, "responseDL:"+responseDL + "   dataRemain:"+dataRemain + "  index:"+index);
		
	    while(dataRemain > 0)
	    {
	      synchronized (receiveCache)
	      {
	        try
	        {	
	          if (receiveCache.size() == 0)
	          {
	            // Waits at most 3000 ms per chunk; the elapsed check below ends the loop with -3
	            // once 3000 ms pass since the header was complete.
	            receiveCache.wait(3000);
	          }
	        }
	        catch (InterruptedException e1)
	        {
	          e1.printStackTrace();
	        }	       
	      }
		  
	      index = this.receiveToResult(receiveData, index, true);
	      
	      dataRemain = responseDL - (index - 10);
	      
	      Log.d(TAG, "responseDL:"+responseDL + "   dataRemain:"+dataRemain + "  index:"+index);
	      if ((SystemClock.elapsedRealtime() - waitStart) >= 3000){
			Log.d(TAG, "接收数据3S超时");
	    	return -3;
	      }
	    }
	    
	    // Negative means more bytes arrived than the header announced.
	    if(dataRemain < 0){
	    	Log.e(TAG,"Calculate dataRemain error!");
	    	return -1;
	    }
	    
	    Log.d(TAG, "comeData:"+Utils.bytesToHexString(receiveData, index));
	    
		// Strips the header, e.g. index 30 leaves 20 data bytes at offset 0.
		index = index - 10;//取出真正的数据域的长度 
		System.arraycopy(receiveData, 10, receiveData, 0, index);
		Log.d(TAG, "RecvData3: "+ Utils.bytesToHexString(receiveData, index)+" Len: "+ index);
		
	    return index;
	}
	
	/**
	 * While state holds, sends the first queued packet with a CRC from Utils.addCRC, then clears
	 * the rest of the queue, checking every 1 ms.
	 */
	class SendThread extends Thread
	{
		@Override
		public void run()
		{
			while (state)
			{
				synchronized (sendCache) 
				{
					if(sendCache != null)
					{
						while(sendCache.size() > 0)
						{
							byte[] sendData = sendCache.poll();
							
							if(sendData != null)
							{
								byte[] sendData1 = Utils.addCRC(sendData, sendData.length);
								send(sendData1, 0, sendData1.length);
								sendCache.clear();
							}
						}
					}
				}
				
				try
				{
					sleep(1);
				} catch (InterruptedException e)
				{
				}
			}
		}
	}

	class ReceiveThread extends Thread
	{
		ReceiveThread()
		{
			setName("receiveThread");
		}

		@Override
		public void run()
		{
			try {
				while (receive_state)
				{
					// A fresh 2048-byte buffer per read; only length bytes are queued, so a 0-byte
					// read queues an empty chunk.
					byte[] buf = new byte[2048];
					int length = 0;
					length = receiveBytes(buf);
					byte[] tmpbytes = null;
					synchronized (receiveCache)
					{
						tmpbytes = arraysCopyOfRange(buf, 0, length);
						receiveCache.add(tmpbytes);
						receiveCache.notifyAll();
					}
					try
					{
						sleep(_receive_sleep_time);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
						Log.d(TAG, "receive thread died.");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A read failure, e.g. from the socket being closed, disconnects and ends the
				// loop.
				disconnect();
			}
			finally
			{
				// 放入一帧数据以唤醒等待接收的线程
				try
				{
				    synchronized (receiveCache)
					{
				    	// Marker chunk that wakes a getResponse blocked in wait(), which then sees
				    	// receive_state false.
				    	receiveCache.add((new byte[] {1, 1}));
						receiveCache.notifyAll();
					}
				    if (!receiveCache.isEmpty())
					{
				    	receiveCache.remove();
					}
				} catch (Exception e) 
				{
				}
			}
		}
	}
	
	class CCIDThread extends Thread
	{
		CCIDThread()
		{
			setName("CCIDThread");
		}
		
		@Override
		public void run()
		{
			// Calls getResponse in turn and queues only positive lengths, so a stop frame's 10
			// header bytes are queued too.
			while (receive_state)
			{
				try {
					int length = 0;
					byte[] buffer = new byte[2048];
					
					length = getResponse(buffer);
					
					//正常流程
					if (length > 0)
					{
						ccidCache.add(arraysCopyOfRange(buffer, 0, length));
					}
							
					try
					{
						sleep(10);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure during frame assembly disconnects, which also ends this loop.
					disconnect();
				}
			}
		}
	}
	
}
