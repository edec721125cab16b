/*
 * Opens an RFCOMM socket to one device by trying up to four socket-creation ways, run as a task on
 * a single-thread executor. Ways 1 and 2 create insecure and secure sockets for a fixed service
 * UUID; ways 3 and 4 call createInsecureRfcommSocket and createRfcommSocket by reflection on the
 * static channel. The way that connects is stored in the static conn_type, so the next call starts
 * from it. When ConnectConfigs forbids several ways, only the first is tried, and call returns
 * null when none connects.
 */
package com.cylalix.bluetoothsdk.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Callable;

public class ConnectCallable implements Callable<BluetoothSocket>  
{	
    private static final String TAG = "ConnectCallable";	
	
	private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Static and defaulting to 5, so a channel set by one instance also holds for later ones,
	 * including those made with the one-argument constructor.
	 */
	private static int channel = 5;
	//连接方式
	private static int conn_type = 0;
	
	private BluetoothDevice device = null;
	private BluetoothSocket socket = null;
	private BluetoothAdapter  mBluetoothAdapter = null;
	
	public ConnectCallable(BluetoothDevice device) 
	{
		 this.device = device;
		 mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	public ConnectCallable(BluetoothDevice device,int connectWay) 
	{
		 this.device = device;
		 mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		 // Low 4 bits pick the starting way and the rest the channel, accepted only in 1 to 12:
		 // 0x33 gives way 3 on channel 3, while 0xD1 gives 13 and keeps the previous channel.
		 conn_type = connectWay&0xf;
		 int channelTmp = connectWay>>4;
		 if(channelTmp<=12&&channelTmp>0){
			 channel = channelTmp;
		 }else{
			 Log.d(TAG, "信道超出正常范围:"+channelTmp+"采用默认信道:"+channel);
		 }
		 
		 Log.d(TAG, "初始化连接方式:"+conn_type+" 信道:"+channel);
	}
	
	@Override
	public BluetoothSocket call() throws Exception 
	{
		BluetoothSocket socket = null;
		// Each branch tries the remembered way first, then the rest in ascending order (from 3: 3,
		// 1, 2, 4), writing the winner back into conn_type; a value outside 0 to 4, such as 7,
		// returns null without trying.
		if(conn_type == 0){
			socket = conn_Way1();
			if(socket != null)
			{
				Log.d(TAG,"way 1");
				conn_type = 1;
				return socket; 
			}
			else
			{		
				// With the forbid flag set, a failure of the first way ends the call with null.
				if(ConnectConfigs.isFORBID_MUTI_CONNTYPES()){
					return socket;
				}
				
				socket = conn_Way2();
				if(socket != null)
				{
					Log.d(TAG,"way 2");
					conn_type = 2;
					return socket; 
				}
				else
				{
					socket = conn_Way3();
					if(socket != null)
					{
						Log.d(TAG,"way 3");
						conn_type = 3;
						return socket; 
					}
					else
					{
						socket = conn_Way4();
						if(socket != null)
						{
							Log.d(TAG,"way 4");
							conn_type = 4;
							return socket; 
						}
						else
						{
							return socket;
						}
					}
				}	
			}
		}else if(conn_type == 1){
			Log.d(TAG,"way 1 type 1");
			socket = conn_Way1();
			if(socket != null)
			{
				Log.d(TAG,"way 1");
				conn_type = 1;
				return socket; 
			}
			else
			{		
				if(ConnectConfigs.isFORBID_MUTI_CONNTYPES()){
					return socket;
				}
				
				socket = conn_Way2();
				if(socket != null)
				{
					Log.d(TAG,"way 2");
					conn_type = 2;
					return socket; 
				}
				else
				{
					socket = conn_Way3();
					if(socket != null)
					{
						Log.d(TAG,"way 3");
						conn_type = 3;
						return socket; 
					}
					else
					{
						socket = conn_Way4();
						if(socket != null)
						{
							Log.d(TAG,"way 4");
							conn_type = 4;
							return socket; 
						}
						else
						{
							return socket;
						}
			    	}
				}	
			}
		}else if(conn_type == 2){
			Log.d(TAG,"way 2 type 2");
			socket = conn_Way2();
			if(socket != null)
			{
				Log.d(TAG,"way 2");
				conn_type = 2;
				return socket; 
			}
			else
			{		
				if(ConnectConfigs.isFORBID_MUTI_CONNTYPES()){
					return socket;
				}
				socket = conn_Way1();
				if(socket != null)
				{
					Log.d(TAG,"way 1");
					conn_type = 1;
					return socket; 
				}
				else
				{
					socket = conn_Way3();
					if(socket != null)
					{
						Log.d(TAG,"way 3");
						conn_type = 3;
						return socket; 
					}
					else
					{
						socket = conn_Way4();
						if(socket != null)
						{
							Log.d(TAG,"way 4");
							conn_type = 4;
							return socket; 
						}
						else
						{
							return socket;
						}
			    	}
				}	
			}
		}else if(conn_type == 3){
			Log.d(TAG,"way 3 type 3");
			socket = conn_Way3();
			if(socket != null)
			{
				Log.d(TAG,"way 3");
				conn_type = 3;
				return socket; 
			}
			else
			{		
				if(ConnectConfigs.isFORBID_MUTI_CONNTYPES()){
					return socket;
				}
				
				socket = conn_Way1();
				if(socket != null)
				{
					Log.d(TAG,"way 1");
					conn_type = 1;
					return socket; 
				}
				else
				{
					socket = conn_Way2();
					if(socket != null)
					{
						Log.d(TAG,"way 2");
						conn_type = 2;
						return socket; 
					}
					else{
						socket = conn_Way4();
						if(socket != null)
						{
							Log.d(TAG,"way 4");
							conn_type = 4;
							return socket; 
						}
						else
						{
							return socket;
						}
					}
			    	
				}	
			}
		}else if(conn_type == 4){
			Log.d(TAG,"way 4 type 4");
			socket = conn_Way4();
			if(socket != null)
			{
				Log.d(TAG,"way 4");
				conn_type = 4;
				return socket; 
			}
			else
			{		
				if(ConnectConfigs.isFORBID_MUTI_CONNTYPES()){
					return socket;
				}
				
				socket = conn_Way1();
				if(socket != null)
				{
					Log.d(TAG,"way 1");
					conn_type = 1;
					return socket; 
				}
				else
				{
					socket = conn_Way2();
					if(socket != null)
					{
						Log.d(TAG,"way 2");
						conn_type = 2;
						return socket; 
					}
					else{
						socket = conn_Way3();
						if(socket != null)
						{
							Log.d(TAG,"way 3");
							conn_type = 3;
							return socket; 
						}
						else
						{
							return socket;
						}
					}
			    	
				}	
			}
		}else
		{
			return socket;
		}
	}

    //新连接方式
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BluetoothSocket conn_Way1() throws Exception
	{
		// Insecure service-record sockets need API 10, so older systems get null and call moves
		// on.
		if(Build.VERSION.SDK_INT <10)
		{
			return null;
		}
		// Discovery is cancelled again before connect because an ongoing discovery slows
		// connecting.
		mBluetoothAdapter.cancelDiscovery();
		BluetoothSocket socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
		Log.e(TAG,"new method for creating socket");
		if (socket == null)
		{	
		    Log.e(TAG, "Bluetooth Socket is null!");
		    return null;
		}
		
		try
		{
			mBluetoothAdapter.cancelDiscovery();
			socket.connect();
			return socket;
		} catch (IOException e)
		{
			Log.d(TAG, "connect to " + this.device
					+ "failed" +
					"using insecure bonding UUID");
			e.printStackTrace();
			// The failed socket is closed and null returned so call can try the next way.
			try
			{
				socket.close();
			} catch (IOException closeException)
			{
				Log.d(TAG,"unable close socket during connect failed, " + closeException);
			}
		}
		return null;
	    
	}

	public BluetoothSocket conn_Way2() throws Exception
	{		
		mBluetoothAdapter.cancelDiscovery();
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(uuid);
		
		Log.e(TAG,"new method for creating socket");
		if (socket == null)
		{	
		    Log.e(TAG, "Bluetooth Socket is null!");
		    return null;
		}
		
		try
		{
			mBluetoothAdapter.cancelDiscovery();
			socket.connect();
			return socket;
		} catch (IOException e)
		{
			Log.d(TAG, "connect to " + this.device
					+ "failed" +
					"using secure bonding UUID");
			e.printStackTrace();
			try
			{
				socket.close();
			} catch (IOException closeException)
			{
				Log.d(TAG,"unable close socket during connect failed, " + closeException);
			}
		}
		return null;
	}
	
	public BluetoothSocket conn_Way3() throws Exception
	{
		mBluetoothAdapter.cancelDiscovery();
		// A failed reflective lookup or invoke is not caught here; it leaves call, skipping the
		// remaining ways, and reaches connectDevice as an ExecutionException.
		Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });
		BluetoothSocket socket = (BluetoothSocket) m.invoke(device, Integer.valueOf(channel));
		
		Log.e(TAG,"new method for creating socket");
		if (socket == null)
		{	
		    Log.e(TAG, "Bluetooth Socket is null!");
		    return null;
		}
		
		try
		{
			mBluetoothAdapter.cancelDiscovery();
			socket.connect();
			return socket;
		}catch (Exception e)
		{
			Log.e(TAG, "connect to " + this.device
					+ " failed using Insure bonding port.");
			e.printStackTrace();
			try
			{
				socket.close();
				// Waits 5 s after a failed reflective connect before the next way.
				Thread.sleep(5000);
			} catch (Exception closeException)
			{
				Log.d(TAG,	"unable close socket during connect failed, "
								+ closeException);
			}
		}
		return null;
	}
	
	public BluetoothSocket conn_Way4() throws Exception
	{
		mBluetoothAdapter.cancelDiscovery();
		Method m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
		 
		BluetoothSocket socket = (BluetoothSocket) m.invoke(device, Integer.valueOf(channel));
		Log.e(TAG,"new method for creating socket");
		if (socket == null)
		{	
		    Log.e(TAG, "Bluetooth Socket is null!");
		    return null;
		}
		
		try
		{
			mBluetoothAdapter.cancelDiscovery();
			socket.connect();
			return socket;
		} catch (IOException e)
		{
			Log.d(TAG, "connect to " + this.device
					+ " failed using secure bonding port");
			e.printStackTrace();
			try
			{
				socket.close();
				// The 5 s pause's InterruptedException isn't caught by the IOException handler, so
				// it leaves call.
				Thread.sleep(5000);
			} catch (IOException closeException)
			{
				Log.d(TAG,"unable close socket during connect failed, "
								+ closeException);
			}
		}
		return null;
	}
	
}
