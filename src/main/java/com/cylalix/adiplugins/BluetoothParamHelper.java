/*
 * Stores Bluetooth connection parameters and per-device command statistics in SharedPreferences,
 * and exchanges them with a configuration server over HTTP GET. A saved parameter is looked up by
 * MAC, falling back to the first positive value stored under any other key; a server query returns
 * the reply parsed as hex. Statistics live in a separate preferences file per MAC and type, and
 * their "total", "success" and "upload" entries drive the connect check, the success rate, the
 * pending-type list and the low-success report. Each HTTP method rebuilds its URL from ADIPlugin's
 * server IP and port, catches every exception, and returns -1 or nothing on failure.
 */
package com.cylalix.adiplugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class BluetoothParamHelper {
	private static final String TAG = "BluetoothParamUtil";
	
    private static final String CONN_STATISTICS_PREFS = "CONN_STATISTICS"; //连接统计参数
    /**
     * Only a prefix: the real file name is this plus the MAC plus the type number, so each device
     * and type pair gets its own file.
     */
    private static final String TRANSCOMMAND_STATISTICS_PREFS = "TRANSCOMMAND_STATISTICS";
	/**
	 * One file for all devices, keyed by MAC, each value an int parameter.
	 */
	private static final String CONFIG_PREFS_NAME = "newBluetoothConfig";
	
	/**
	 * Starting values only; each request method overwrites its URL from ADIPlugin's server
	 * settings before use.
	 */
	private static String lowSuccessUrl = "http://203.0.113.10:5001/DeviceConfigsServer/uploadLowSuccessPhone";
	private static String connFailedUrl = "http://203.0.113.10:5001/DeviceConfigsServer/uploadConnFailedPhone";
	private static String queryBtParamUrl = "http://203.0.113.10:5001/DeviceConfigsServer/queryBtParam";
	
    /**
     * Keeps bits 0 to 3, e.g. 0x5A gives 0x0A.
     */
    public static int lowNibble(int value) {
        return value & 0x0F;
    }
    
    /**
     * Returns the value saved for this MAC if it is positive, otherwise the first positive value
     * found among the other keys, in whatever order getAll's map yields them. Returns -1 if
     * nothing qualifies or if any exception occurs, such as a stored value that isn't an Integer.
     */
    public static int getSavedParam(Context context, String mac) {
		SharedPreferences configPreferences = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE);
		try {
			// Zero and negative values count as missing, the same as an absent key.
			int conn = configPreferences.getInt(mac, -1);
			if(conn > 0) return conn; //找到了
			//没有找到则继续找其他的，找到第一个合适的配置取之
			Map<String, ?> map = configPreferences.getAll();
			if(map != null) {
				Set<? extends Map.Entry<String, ?>> wholeMap = map.entrySet();
				for(Map.Entry<String, ?> entry : wholeMap) {
					if(entry.getKey() == null || entry.getKey().equals(mac)) continue;
					conn = (Integer)entry.getValue();
					if(conn > 0) return conn; //找到了直接返回
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Sends the MAC unencoded and the URL-encoded model, then parses the body as hex, e.g. "5a"
	 * gives 90. BasicResponseHandler throws for status 300 or above, so error statuses, network
	 * failures and non-hex bodies all end in -1.
	 */
	public static int queryBtParam(String mac) {
		String model = android.os.Build.MODEL;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Connect timeout 3 s and read timeout 10 s, in milliseconds.
		httpClient.getParams().setParameter("http.connection.timeout", 3000);
		httpClient.getParams().setParameter("http.socket.timeout", 10000);
		try {
			queryBtParamUrl = "http://"+ADIPlugin.getDefaultServerIP()+":"+ADIPlugin.getDefaultServerPort()+"/DeviceConfigsServer/queryBtParam";
			String requestURL = queryBtParamUrl + "?mac=" + mac + "&model="+ URLEncoder.encode(model,"utf-8");
			HttpGet httpget = new HttpGet(requestURL); 
			String ret = httpClient.execute(httpget, new BasicResponseHandler());
			Log.d(TAG, "connect server success.");
			if(ret == null) {
				Log.d(TAG, "服务器没有可用参数");
				return -1;
			}
			// Re-reads the body's characters as Latin-1 bytes and decodes those bytes as UTF-8.
			ret = new String(ret.getBytes("ISO-8859-1"), "utf-8");
		    Log.d(TAG, "conn=" + ret);
		    return Integer.parseInt(ret, 16);
		} catch (Exception e) {
			Log.d(TAG, "connect server fail.");
			e.printStackTrace();
		} finally {
           // Runs on every path, releasing the connections of this per-call client.
           httpClient.getConnectionManager().shutdown();
		} 
		return -1;
	}
	
	/**
	 * Overwrites any earlier value for this MAC; commit writes to disk before returning.
	 */
	public static void saveParam(Context context, String mac, int param, boolean force) {
		SharedPreferences.Editor editor = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(mac, param);
		editor.commit();
	}
	
	/**
	 * True once any MAC has a saved value, regardless of which device it belongs to.
	 */
	public static boolean hasSavedParams(Context context) {
		SharedPreferences configPreferences = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE);
		return configPreferences.getAll().size() > 0;
	}
	
	/**
	 * Allows a connection while failures, counted as total minus success, stay below 5. For
	 * example, 12 total and 8 successes give 4 failures, which is allowed, while 5 failures are
	 * refused. With no file yet, 0/0 is allowed.
	 */
	public static boolean isConnectAllowed(Context context, String mac, int type) {
	    SharedPreferences trnasCmdPreferences = context.getSharedPreferences(TRANSCOMMAND_STATISTICS_PREFS+mac+type, Context.MODE_PRIVATE);
        int count = trnasCmdPreferences.getInt("total", 0);
        int successCount = trnasCmdPreferences.getInt("success", 0);
        Log.d(TAG, "count/successCount:"+count+"/"+successCount);
        return (count-successCount)<5;
	}

	/**
	 * Arithmetic shift, so bits above 7 stay: 0x5A gives 5, but 0x15A gives 0x15.
	 */
	public static int highNibble(int value) {
        return value >> 4;
    }
	
	/**
	 * Same lookup and fallback as getSavedParam, but shifts the found value right by 4; the -1 for
	 * "not found" is returned unshifted.
	 */
	public static int getSavedParamHigh(Context context, String mac) {
		SharedPreferences configPreferences = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE);
		try {
			int conn = configPreferences.getInt(mac, -1);
			if(conn > 0)return conn >> 4; 
			//没有找到则继续找其他的，找到第一个合适的配置取之
			Map<String, ?> map = configPreferences.getAll();
			if(map != null) {
				Set<? extends Map.Entry<String, ?>> wholeMap = map.entrySet();
				for(Map.Entry<String, ?> entry : wholeMap) {
					if(entry.getKey() == null || entry.getKey().equals(mac)) continue;
					conn = (Integer)entry.getValue();
					if(conn > 0) return conn >> 4;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Success divided by total as a float, e.g. 3 of 4 gives 0.75. Returns null, not 0, when total
	 * is 0, so callers must check for it before unboxing.
	 */
	public static Float getSuccessRate(Context context, String mac, int type){
		SharedPreferences trnasCmdPreferences = context.getSharedPreferences(TRANSCOMMAND_STATISTICS_PREFS+mac+type, Context.MODE_PRIVATE);
        int count = trnasCmdPreferences.getInt("total", 0);
        int successCount = trnasCmdPreferences.getInt("success", 0);
        if(count > 0) return successCount * 1.f / count;
        return null;
	}
	
	/**
	 * True only when "upload" has been set to 1 by markUploaded.
	 */
	public static boolean isUploaded(Context context, String mac, int type){
		SharedPreferences trnasCmdPreferences = context.getSharedPreferences(TRANSCOMMAND_STATISTICS_PREFS + mac + type, Context.MODE_PRIVATE);
		return trnasCmdPreferences.getInt("upload", 0) == 1;
	}
	
	/**
	 * Slot 0 holds 0x51 and slot 1 holds 0x52 only when that type has no recorded total; otherwise
	 * the slot stays 0.
	 */
	public static int[] getPendingCommTypes(Context context, String mac) {
		int[] types = new int[2];
		if(hasNoStatistics(context, mac, 0x51)) {
			types[0] = 0x51;
		}
		if(hasNoStatistics(context, mac, 0x52)) {
			types[1] = 0x52;
		}
		return types;
	}
	
	public static void markUploaded(Context context, String mac, int type){
		SharedPreferences.Editor editor = context.getSharedPreferences(TRANSCOMMAND_STATISTICS_PREFS + mac + type, Context.MODE_PRIVATE).edit();
		editor.putInt("upload", 1);
		editor.commit();
	}
	
	/**
	 * Reports model, manufacturer, OS release, type, MAC and success rate, using shorter timeouts
	 * of 1.5 s and 5 s.
	 */
	public static void uploadLowSuccess(Context context, String mac, int type){
		String model = android.os.Build.MODEL;
		String factory = android.os.Build.MANUFACTURER;
		String OSVersion = android.os.Build.VERSION.RELEASE;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter("http.connection.timeout", 1500);
		httpClient.getParams().setParameter("http.socket.timeout", 5000);
		try {
			lowSuccessUrl = "http://"+ADIPlugin.getDefaultServerIP()+":"+ADIPlugin.getDefaultServerPort()+"/DeviceConfigsServer/uploadLowSuccessPhone";
			// The percent value comes from getSuccessRate and is sent as the text "null" when no
			// total is recorded.
			String requestURL = lowSuccessUrl + "?model="+ URLEncoder.encode(model,"utf-8") + "&factory=" + URLEncoder.encode(factory,"utf-8") + "&OSVersion=" + URLEncoder.encode(OSVersion,"utf-8") + "&commType=" + type + "&mac=" + mac + "&percent=" + getSuccessRate(context, mac, type);
			HttpGet httpget = new HttpGet(requestURL); 
			String ret = httpClient.execute(httpget, new BasicResponseHandler());
			ret = new String(ret.getBytes("ISO-8859-1"), "utf-8");
			Log.d("HttpClientConnector", "connect server success.");
			// Reached only when execute returns normally, so a failed upload leaves the flag unset
			// and a later call can send it again.
			markUploaded(context, mac, type);
		} catch (Exception e) {
			Log.d("HttpClientConnector", "connect server fail.");
			e.printStackTrace();
		} finally {
           httpClient.getConnectionManager().shutdown();
		} 
	}
	
	/**
	 * Sends the same device fields as uploadLowSuccess but without percent, and marks nothing as
	 * uploaded.
	 */
	public static void uploadConnFailed(Context context, String mac, int type) {
		String model = android.os.Build.MODEL;
		String factory = android.os.Build.MANUFACTURER;
		String OSVersion = android.os.Build.VERSION.RELEASE;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter("http.connection.timeout", 1500);
		httpClient.getParams().setParameter("http.socket.timeout", 5000);
		try {
			connFailedUrl = "http://"+ADIPlugin.getDefaultServerIP()+":"+ADIPlugin.getDefaultServerPort()+"/DeviceConfigsServer/uploadConnFailedPhone";
			String requestURL = connFailedUrl + "?model="+ URLEncoder.encode(model,"utf-8") + "&factory=" + URLEncoder.encode(factory,"utf-8") + "&OSVersion=" + URLEncoder.encode(OSVersion,"utf-8") + "&commType=" + type + "&mac=" + mac;
			HttpGet httpget = new HttpGet(requestURL); 
			String ret = httpClient.execute(httpget, new BasicResponseHandler());
			ret = new String(ret.getBytes("ISO-8859-1"), "utf-8");
			Log.d("HttpClientConnector", "connect server success.");
		} catch (Exception e) {
			Log.d("HttpClientConnector", "connect server fail.");
			e.printStackTrace();
		} finally {
           httpClient.getConnectionManager().shutdown();
		} 
	}
	
	/**
	 * True when no "total" is stored, which also covers a file that was never written.
	 */
	private static boolean hasNoStatistics(Context context, String mac, int type) {
		SharedPreferences trnasCmdPreferences = context.getSharedPreferences(TRANSCOMMAND_STATISTICS_PREFS+mac+type, Context.MODE_PRIVATE);
        int count = trnasCmdPreferences.getInt("total", 0); 
        return count==0;
	}
}
