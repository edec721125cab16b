/*
 * Java front end to the native TFSC library, which is loaded once when the class initialises.
 * Apart from SDSCGetDevs, each public method calls its native counterpart, then reads the errno
 * field and throws SDSCException carrying that code when it is nonzero. Methods taking a handle
 * refuse values below zero with SDSC_PARAM_ERROR before any native call. Most methods run inside
 * one static lock. Device names come from SDSCListDevs, and SDSCConnectDev turns one into the int
 * handle that the later device calls take.
 */
package com.QUALARO.TFSCSD;

import java.util.Vector;

public class SDSCObj
{
	/**
	 * Static, so it serialises the locked calls across every SDSCObj instance, not per object; the
	 * errno check also happens inside the lock, right after the call it belongs to.
	 */
	private static Object lock = new Object();

	// interface
	private native String JNISDSCGetDevs();
	private native int JNISDSCInitParams(int flags, String devsPara);
	private native int JNISDSCDestroyParams();
	private native String JNISDSCListDevs();
	private native int JNISDSCConnectDev(String devName);
	private native int JNISDSCDisconnectDev(int handle);
	private native int JNISDSCGetFirmwareVer(int handle, byte[] verBuf, int verBufLen);
	private native int JNISDSCGetFlashID(int handle, byte[] flashID, int flashIDLen);
	private native int JNISDSCResetCard(int handle, byte[] atrData, int atrDataLen);
	private native int JNISDSCResetController(int handle, int type);
	private native int JNISDSCTransmitEx(int handle, byte[] header, int headerLen, int dataFlowDirection,
			byte[] data, int dataLen);

	private native String JNISDSCGetSDKVersion();
	private native int JNISDSCGetSCIOType(int handle);
	private native int JNISDSCBeginTransaction(int handle);	
	private native int JNISDSCEndTransaction(int handle);	
	
	private native void JNISDSCSetPackageName(String PackageName);
	private native void JNISDSCSetIOFilePath(String IOFilePath);
	private native void JNISDSCCreateBigFile(String PrivateAppFolder, int FileSize);	
	private native int JNISDSCGetCreateProgress();


	/**
	 * Runs at class initialisation; if the library cannot be found, the resulting
	 * UnsatisfiedLinkError surfaces on first use of the class.
	 */
	static
	{
		System.loadLibrary("TFSC");
	}

	public final static int	SDSC_MAX_DEV_NUM = 4;
	public final static int	SDSC_FLASH_ID_LEN = 16;
	public final static int	SDSC_FIRMWARE_VER_LEN = 8;
	public final static int	SDSC_MAX_DEV_NAME_LEN = 256;
	public final static int	SDSC_MAX_VERSION_LEN = 16; 

	public final static int	SDSC_SC_POWER_SAVING_MODE = 1;
	public final static int	SDSC_SC_POWER_ON_MODE = 2;

	public final static int	SDSC_DEV_DEFAULT_TIME_OUT = 0;
	public final static int	SDSC_DEV_MAX_TIME_OUT = 1;

	/******************** SC IO type *********************/
	public final static int	SDSC_SCIO_UNKNOWN = 0;
	public final static int	SDSC_SCIO_7816 = 1;
	public final static int	SDSC_SCIO_SPI_V1 = 2;
	public final static int	SDSC_SCIO_SPI_V2 = 3;
	public final static int	SDSC_SCIO_SPI_V3 = 4;

	/******************** error type def *********************/
	public final static int	SDSC_ERROR_BASE = 0x0F000000;
	/**
	 * Each code is SDSC_ERROR_BASE plus an offset, e.g. SDSC_PARAM_ERROR is 0x0F000001, and these
	 * values arrive as SDSCException reasons.
	 */
	public final static int	SDSC_PARAM_ERROR = SDSC_ERROR_BASE + 1;	// Input param error
	public final static int	SDSC_UNKNOWN_ERROR = SDSC_ERROR_BASE + 2;	// Unknown error
	public final static int	SDSC_NO_MEMORY_ERROR = SDSC_ERROR_BASE + 3;	// No free memory error
	public final static int	SDSC_BUFFER_SMALL_ERROR = SDSC_ERROR_BASE + 4;	// input param buffer small error
	public final static int	SDSC_DEV_OP_ERROR = SDSC_ERROR_BASE + 5;	// Device operate error
	public final static int	SDSC_DEV_NOT_READY_ERROR = SDSC_ERROR_BASE + 6;	// Device not ready error
	public final static int	SDSC_DEV_HEADER_ERROR = SDSC_ERROR_BASE + 7;	// Device header error
	public final static int	SDSC_DEV_RUN_TIME_ERROR = SDSC_ERROR_BASE + 8;	// Device run time error
	public final static int	SDSC_DATA_ERROR = SDSC_ERROR_BASE + 9;	// Data error
	public final static int	SDSC_DATA_LEN_ERROR = SDSC_ERROR_BASE + 10;	// data length  error
	public final static int	SDSC_NOT_SUPPORT_FUN_ERROR = SDSC_ERROR_BASE + 11;	//device is not support this fun
	public final static int	SDSC_DEV_STATE_ERROR = SDSC_ERROR_BASE + 12; //device state is not right.
	public final static int	SDSC_DEV_WRITE_PROTECT_ERROR = SDSC_ERROR_BASE + 13; //device support read only
	public final static int	SDSC_DEV_NOT_EXIST_ERROR = SDSC_ERROR_BASE + 14;	//not exist this device
	public final static int	SDSC_IO_FILE_SMALL_ERROR = SDSC_ERROR_BASE + 15;	// input IO file buffer small error
	public final static int	SDSC_NEED_IO_FILE_PATH_ERROR = SDSC_ERROR_BASE + 16;
	/**
	 * Unlike the codes above, this adds 0x00F00000, giving 0x0FF00000.
	 */
	public final static int	SDSC_DEV_COMMUNICATION_ERROR = SDSC_ERROR_BASE + 0x00F00000; //device communication error.

	/******************** get dev param def *********************/
	//SDSCInitParams
	public final static int	SDSC_DEVICE_PATH_NAME = 1;

	// error code set by the native library after each call
	private int errno;
	
////////////////////////////////////////////////////////////////////////////////////////////////////////
	//SDSC base api
	public SDSCObj()
	{
		
	}
	
	/**
	 * The only method that neither takes the lock nor checks errno; the native string is returned
	 * unchanged.
	 */
	public final String SDSCGetDevs()
	{
		return JNISDSCGetDevs();
	}	
	
	/**
	 * nDevNum is passed through as the native flags argument.
	 */
	public final void SDSCInitParams(int nDevNum, Vector<String> vector)
	{
		synchronized( lock )
		{		
			String params = new String();
			
			// Each entry is followed by ';', so ["a", "b"] builds "a;b;".
			for(int i=0; i<vector.size(); ++i)
			{
				params += vector.get(i) + ";";
			}
			
			// One extra ';' ends the list: ["a", "b"] becomes "a;b;;" and an empty vector becomes
			// ";".
			params += ";";	

			// The native return value is discarded; success is judged only by errno.
			JNISDSCInitParams(nDevNum, params);		
			if (errno != 0)
			{
				throw new SDSCException("SDSCInitParams error", errno);
			}			
		}
	}
	
	public final void SDSCDestroyParams()
	{
		synchronized( lock )
		{		
			JNISDSCDestroyParams();		
			if (errno != 0)
			{
				throw new SDSCException("SDSCDestroyParams error", errno);
			}			
		}
	}	

	public final Vector<String> SDSCListDevs()
	{
		int index, indexplus;
		String str;
		
		synchronized( lock )
		{		
			Vector<String> devList = new Vector<String>();
			
			str = JNISDSCListDevs();					
			if (errno != 0)
			{
				throw new SDSCException("SDSCListDevs error", errno);
			}
			
			// An empty result yields an empty vector rather than an error.
			if (str.length() != 0)
			{
				index = 0;
				// Names are ';'-separated; text after the last ';' is never added, and empty names
				// from ";;" are skipped, so "dev0;;dev1;" gives [dev0, dev1].
				indexplus = str.indexOf(';');	
				while(indexplus != -1)
				{
					String devName = str.substring(index, indexplus);
					
					if (devName.length() != 0)
					{
						devList.add(devName);
					}
					
					// The string is cut past each separator, so index stays 0 and the next name
					// always starts at the front.
					str = str.substring(indexplus + 1);
					
					indexplus = str.indexOf(';');
				}
			}
			
			return devList;
		}
	}
	
	public final int SDSCConnectDev(String devName)
	{		
		
		synchronized (lock)
		{
			// An empty name is rejected before the native call; a null name throws
			// NullPointerException here instead.
			if(devName.length() == 0)
			{
				throw new SDSCException("SDSCConnectDev error", SDSC_PARAM_ERROR);
			}
			
			int handle;
				
			handle = JNISDSCConnectDev(devName);
			if (errno != 0)
			{
				throw new SDSCException("SDSCConnectDev error", errno);
			}	
			
			// The handle is returned as given by the native side; later calls reject it only if
			// negative.
			return handle;			
		}	
		
	}
	
	public final void SDSCDisconnectDev(int handle)
	{
		synchronized (lock)
		{
			if(handle < 0)
			{
				throw new SDSCException("SDSCDisconnectDev error", SDSC_PARAM_ERROR);
			}
					
			JNISDSCDisconnectDev(handle);
			if (errno != 0)
			{
				throw new SDSCException("SDSCDisconnectDev error", errno);
			}				
		}
	}	
	
	public final int SDSCGetFirmwareVer(int handle, byte[] verBuf)
	{	
		int ret;
		
		synchronized (lock)
		{
			if(handle < 0)
			{
				throw new SDSCException("SDSCGetFirmwareVer error", SDSC_PARAM_ERROR);
			}
			
			// The array's full length is passed as its capacity, and the native result is returned
			// unchanged.
			ret = JNISDSCGetFirmwareVer(handle, verBuf, verBuf.length);
			
			if (errno != 0)
			{
				throw new SDSCException("SDSCGetFirmwareVer error", errno);
			}		
		}
		
		return ret;
	}

	public final int SDSCGetFlashID(int handle, byte[] flashID)
	{
		int ret;
		
		synchronized (lock)
		{
			if(handle < 0)
			{
				throw new SDSCException("SDSCGetFlashID error", SDSC_PARAM_ERROR);
			}

			// As with the firmware version, flashID.length is the capacity given to the native
			// call.
			ret = JNISDSCGetFlashID(handle, flashID, flashID.length);
			if (errno != 0)
			{
				throw new SDSCException("SDSCGetFlashID error", errno);
			}			
		}
				
		return ret;
	}

	public final int SDSCResetCard(int handle, byte[] atrData)
	{
		int ret;
		
		synchronized (lock)
		{
			if(handle < 0)
			{
				throw new SDSCException("SDSCResetCard error", SDSC_PARAM_ERROR);
			}
			
			// atrData is handed over whole with its length; its contents after the call depend on
			// the native side.
			ret = JNISDSCResetCard(handle, atrData, atrData.length);
			if (errno != 0)
			{
				throw new SDSCException("SDSCResetCard error", errno);
			}			
		}
				
		return ret;							
	}
				
	public final void SDSCResetController(int handle, int type) 
	{
		synchronized (lock)
		{
			if(handle < 0)
			{
				throw new SDSCException("SDSCResetController error", SDSC_PARAM_ERROR);
			}
			
			// type is passed without any range check on the Java side.
			JNISDSCResetController(handle, type);
			if (errno != 0)
			{
				throw new SDSCException("SDSCResetController error", errno);
			}			
		}					
	}
	
	public final int SDSCTransmitEx(int handle, byte[] header, int headerOffset, int headerLen, int dataFlowDirection, byte[] data)
	{
		int ret;
		
		synchronized (lock)
		{
			// Allocated before the handle check, so a negative headerLen throws
			// NegativeArraySizeException even when the handle is also bad.
			byte[] d = new byte[headerLen];

			if(handle < 0)
			{
				throw new SDSCException("SDSCTransmitEx error", SDSC_PARAM_ERROR);
			}
			
			// Copies just the header slice so the native side sees it from index 0; header length
			// 10, offset 2, headerLen 5 sends bytes 2 through 6, and a slice past the end throws
			// IndexOutOfBoundsException.
			System.arraycopy(header, headerOffset, d, 0, headerLen);
			
			// The whole data array and its length go through, with dataFlowDirection unchanged.
			ret = JNISDSCTransmitEx(handle, d, headerLen, dataFlowDirection, data, data.length);
			if (errno != 0)
			{
				throw new SDSCException("SDSCTransmitEx error", errno);
			}
		}
		
		return ret;
	}

	public final String SDSCGetSDKVersion()
	{
		synchronized (lock)
		{
			String str;
			
			str = JNISDSCGetSDKVersion();
			if (errno != 0)
			{
				throw new SDSCException("SDSCGetSDKVersion error", errno);
			}
			
			return str;
		}
	}
	
	public final int SDSCGetSCIOType(int handle)
	{
		synchronized (lock)
		{			
			int type;
			
			if(handle < 0)
			{
				throw new SDSCException("SDSCGetSCIOType error", SDSC_PARAM_ERROR);
			}
			
			// The native value is returned without checking it against the SDSC_SCIO constants.
			type = JNISDSCGetSCIOType(handle);
			if (errno != 0)
			{
				throw new SDSCException("SDSCGetSCIOType error", errno);
			}
			
			return type;
		}
	}
	
	
	/**
	 * Unlike the handle methods above, this and SDSCEndTransaction run without the shared lock.
	 */
	public final void SDSCBeginTransaction(int handle) 
	{
		if(handle < 0)
		{
			throw new SDSCException("SDSCBeginTransaction error", SDSC_PARAM_ERROR);
		}
		
		JNISDSCBeginTransaction(handle);
		if (errno != 0)
		{
			throw new SDSCException("SDSCBeginTransaction error", errno);
		}			
	}		
	
	public final void SDSCEndTransaction(int handle) 
	{
		if(handle < 0)
		{
			throw new SDSCException("SDSCEndTransaction error", SDSC_PARAM_ERROR);
		}
		
		JNISDSCEndTransaction(handle);
		if (errno != 0)
		{
			throw new SDSCException("SDSCEndTransaction error", errno);
		}			
	}		

	/**
	 * Runs outside the lock; a null name is passed straight to the native call.
	 */
	public final void SDSCSetPackageName(String PackageName) 
	{
		JNISDSCSetPackageName(PackageName);
		if (errno != 0)
		{
			throw new SDSCException("SDSCSetPackageName error", errno);
		}			
	}		

	public final void SDSCSetIOFilePath(String IOFilePath) 
	{
		JNISDSCSetIOFilePath(IOFilePath);
		if (errno != 0)
		{
			throw new SDSCException("SDSCSetIOFilePath error", errno);
		}			
	}	

	/**
	 * FileSize is passed without validation, and the method does not take the lock.
	 */
	public final void SDSCCreateBigFile(String PrivateAppFolder, int FileSize) 
	{
		JNISDSCCreateBigFile(PrivateAppFolder, FileSize);
		if (errno != 0)
		{
			throw new SDSCException("SDSCCreateBigFile error", errno);
		}			
	}	

	/**
	 * Also lock-free, so calling it never waits on a thread inside one of the locked methods.
	 */
	public final int SDSCGetCreateProgress() 
	{
		int progress;
		
		progress = JNISDSCGetCreateProgress();
		if (errno != 0)
		{
			throw new SDSCException("SDSCGetCreateProgress error", errno);
		}		
		
		return progress;
	}	
	
}
