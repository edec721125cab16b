/*
 * Static entry point for a Bluetooth device: connectDevice runs the socket connect on a one-thread
 * executor, blocks until it finishes, then wraps the socket in a CommThread kept in a shared
 * static field. disconnectDevice and every transCommand use that field, so a successful connect
 * must come first.
 */
package com.cylalix.bluetoothsdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.cylalix.bluetoothsdk.connect.CommThread;
import com.cylalix.bluetoothsdk.connect.ConnectCallable;
import com.cylalix.bluetoothsdk.util.Protocols;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlueToothApi 
{
	
	private static CommThread comm = null;
	private static
	ExecutorService  POOL = Executors.newFixedThreadPool(1);
	
	/** 取消当前等待（将超时时间置0）*/
	public static void cancel()
	{
		CommThread.timeout = 0;
	}
	/** 连接蓝牙设备*/
	public static boolean connectDevice(BluetoothDevice device)
	{
		BluetoothSocket socket = null;
		// A shut-down pool would reject submit, so a fresh one replaces it.
		if(POOL.isShutdown())
		{
			POOL = Executors.newFixedThreadPool(1);
		}
		
		try {
			// get() blocks the caller until the connect task finishes; a null socket means the
			// connect failed.
			socket =  POOL.submit(new ConnectCallable(device)).get();
			if(socket != null)
			{	
				comm = new CommThread(socket);
				return true;
			}
			else
			{
				return false;
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		// Reached only when the wait was interrupted or the connect task threw.
		return false;
	}
	
	/** 用指定连接方式连接设备（低4位为连接方式，高位为信道）*/
	public static boolean connectDevice(BluetoothDevice device,int connectWay)
	{	
		BluetoothSocket socket = null;
		System.out.println("连接方式way:"+connectWay);
		
		if(POOL.isShutdown())
		{
			POOL = Executors.newFixedThreadPool(1);
		}
		
		try {
			socket =  POOL.submit(new ConnectCallable(device,connectWay)).get();
			if(socket != null)
			{	
				comm = new CommThread(socket);
				return true;
			}
			else
			{
				return false;
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/** 断开设备*/
	public synchronized static boolean disconnectDevice()
	{
		// Returns false only if no connection was ever made.
		if(comm != null){
			comm.disconnect();
			return true;
		}
		return false;
	}
	
	public static int transCommand(int CMDType, byte[] response)
	{
		byte[] data;
		
		// 0 selects power off, 1 power on, and any other value the device parameter command; the
		// reply wait is fixed at 3000.
		if(CMDType == 0)
			 data = Protocols.POWEROFF_CMD;
		else if(CMDType == 1)
			data = Protocols.POWERON_CMD;
		else
			data = Protocols.SETDEVICEPARAM_CMD;
		
		int ret = comm.transCommand(data, data.length,response, 3000);
		
		return ret;
	}
	
	/**发送通信指令原始返回，ccid格式*/
	public static int transCommand(byte[] command, int command_len, byte[] response)
	{
		int ret = comm.transCommand(command, command_len, response, 3000);
			
		return ret;
	}
	
	public static int transCommand(byte[] data, int dataLen, byte[] response, long timeout, boolean priority)
	{
		byte[] command;
		int retLen = 0;
		
		// With priority true, data and dataLen are ignored and the cancel command is sent;
		// otherwise the data is wrapped by CCIDProtocol.
		if(priority == true)
			command = Protocols.CANCEL_CMD;
		else
			command = Protocols.CCIDProtocol(data, dataLen);
		
		retLen = comm.transCommand(command, command.length, response, timeout);
		
		return retLen;
	}
}
