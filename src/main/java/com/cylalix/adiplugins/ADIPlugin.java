/*
 * Connects an audio device and a Bluetooth device through an AndroidDeviceApi, picking parameters
 * from local files, BluetoothParamHelper records and an HTTP configuration server. After a failed
 * audio attempt a fail.xml marker stays in the files directory. A later call with retry set
 * broadcasts "Dialog", whose receiver shows an alert, and the caller polls the shared volatile
 * isChanged and flag fields for the answer. getBtPnFromMac maps a MAC to a device type through hex
 * ranges in btdevice.xml, which is copied from assets on first use and replaced by a newer server
 * copy. Server host, port and the online switch are static settings shared by all callers.
 */
package com.cylalix.adiplugins;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.device.inter.AndroidDeviceApi;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every member is static, so audioConnected, the server settings and the dialog flags are shared
 * by all callers in the process.
 */
public class ADIPlugin {
	// 日志标签
	static String logTag = "ADIPlugin";
	// XML字符串
	private static String xmlContent = "";
	
	// 服务器URL相关配置信息
	private static String defaultServerIp = "203.0.113.10";
	private static String defaultServerPort = "5001";
	/**
	 * These URLs are built once at class load from the default IP and port. setDefaultServerIP and
	 * setDefaultServerPort only reach them when a method rebuilds its URL because it was given a
	 * null url.
	 */
	private static String queryParamUrl = "http://" + defaultServerIp + ":" + defaultServerPort + "/DeviceConfigsServer/queryParam";
	private static String uploadUnsupportUrl = "http://" + defaultServerIp + ":" + defaultServerPort +"/DeviceConfigsServer/uploadUnsupportPhone";
	private static String queryBtAddressUrl = "http://" + defaultServerIp + ":" + defaultServerPort +"/DeviceConfigsServer/queryBtAddress";

	// 音频是否连接标示
	private static boolean audioConnected;
	// 是否可在线交互
	private static boolean allowOnlineInteraction;
	// 音频设备PN号
	private static String audioDevicePn = "D20063240";			// 默认PN号为D20063240

	// 当连接失败后，该广播会通过发送广播的方式启动弹框，人为决定是否重置参数连接
	static BroadcastReceiver dialogReceiver = new DialogBroadcastReceiver();
	// 对话框按键监听
	private static DialogInterface.OnKeyListener keyListener = new CancelKeyListener();
	// 对话框是否取消发生改变
	public static volatile boolean isChanged = false;
	// 对话框选择结果
	public static volatile boolean flag = false;


	/**
	 * Pull-parses device elements into beans. Each device has a type attribute and from and to
	 * child text, and a bean joins the list on its closing device tag. Returns null for null or
	 * blank input, and an empty list for a document with no device elements.
	 */
	private static List<BtAddressBean> parseBtDevices(String xmlStr)
			throws IOException,XmlPullParserException {
		if(xmlStr == null || xmlStr.trim().length() == 0) {
			Log.d(logTag,"传入的String为空");
			return null;
		}
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(xmlStr));
		
		int eventType = parser.getEventType();
		List<BtAddressBean> btAddressList = null;
		BtAddressBean btAddressBean = null;
		while(eventType != XmlPullParser.END_DOCUMENT) {
			switch(eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The list is created at document start, so it already exists when a device
					// end tag adds to it.
					btAddressList = new ArrayList<BtAddressBean>();
					break;
				case XmlPullParser.START_TAG:
					if("device".equals(parser.getName())) {
						btAddressBean = new BtAddressBean();
						btAddressBean.setType(parser.getAttributeValue(null, "type"));
					} else if ("from".equals(parser.getName())) {
						// Advancing here lands on the text node inside the tag, so getText reads
						// the bound. The loop's own next() then moves on to the closing tag.
						eventType = parser.next();
						btAddressBean.setFrom(parser.getText());
					} else if ("to".equals(parser.getName())) {
						eventType = parser.next();
						btAddressBean.setTo(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					if("device".equals(parser.getName())) {
						btAddressList.add(btAddressBean);
					}
					break;
			}
			eventType = parser.next();
		}
		return btAddressList;
	}

	/**
	 * Copies the stream into the private file btdevice.xml in 1 KB chunks and closes both streams.
	 * MODE_PRIVATE replaces any earlier content rather than appending.
	 */
	private static void writeBtDeviceFile(Context context, InputStream is)
			throws IOException {
		FileOutputStream fos = context.openFileOutput("btdevice.xml", Context.MODE_PRIVATE);
		int len = 0;
		byte[] buffer = new byte[1024];
		while((len = is.read(buffer)) != -1) {
			fos.write(buffer, 0, len);
		}
		fos.flush();
		fos.close();
		is.close();
	}

	/**
	 * Keeps the low four bits of the current BlueToothConfig type and places connType above them.
	 * For example, with a current value of 0x23 and connType 5, the low nibble 3 gives 5 * 16 + 3
	 * = 83, which is 0x53. Returns false if reading or writing the config throws.
	 */
	private static boolean setUpperConnType(int connType) {
		boolean ret = true;
		try {
			int lowConnType = BlueToothConfig.getBtConnType() & 0x0F;
			int newICType = connType * 16 + lowConnType;
			BlueToothConfig.setBtConnType(newICType);
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns true if macValue lies in any from-to range, inclusive, with both bounds parsed as
	 * hexadecimal. For example, from 001122000000 to 0011220000FF contains 0x001122000010. A null
	 * list gives false, and a bound that is not hex throws NumberFormatException.
	 */
	private static boolean isMacInRange(long macValue, List<BtAddressBean> addressBeanList) {
		if(addressBeanList == null) {
			Log.d(logTag,"蓝牙列表为空");
			return false;
		}
		boolean flag = false;
		for (BtAddressBean btAddressBean : addressBeanList) {
			if( macValue >= Long.parseLong(btAddressBean.getFrom(), 16) &&
					macValue <= Long.parseLong(btAddressBean.getTo(), 16)) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Writes the low nibble from BluetoothParamHelper as the whole config type, then
	 * setUpperConnType places the high nibble above it before api.connect runs.
	 */
	private static boolean tryConnectBt(Context context, AndroidDeviceApi<?, ?, ?> api, String mac, BluetoothDevice btDevice, int connType) {
		boolean btConnected = true;
		int lowNibble = BluetoothParamHelper.lowNibble(connType);
		int highNibble = BluetoothParamHelper.highNibble(connType);
		BlueToothConfig.setBtConnType(lowNibble);
		setUpperConnType(highNibble);
		btConnected = api.connect(btDevice);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Success needs both a true result from connect and the ACL state flag. The flag is read
		// only after the 200 ms pause.
		btConnected = btConnected && BlueToothUtil.ACL_BT_CONN_STATE;
		return btConnected;
	}

	/**
	 * 通过反射调用内部目标对象的setConnFromConfig方法
	 * @param api
	 * @param btPn
	 */
	private static boolean applyConnConfig(AndroidDeviceApi api, String btPn) {
		// Reads the target field declared on AndroidDeviceApi and invokes
		// setConnFromConfig(String) on that object. getDeclaredMethod searches only the target's
		// own runtime class, not its superclasses. Any failure, including an exception thrown
		// inside setConnFromConfig, is printed and gives false.
		try {
			Field targetField = AndroidDeviceApi.class.getDeclaredField("target");
			targetField.setAccessible(true);
			Object target = targetField.get(api);
			Method setConnMethod = target.getClass().getDeclaredMethod("setConnFromConfig", String.class);
			setConnMethod.setAccessible(true);
			setConnMethod.invoke(target,btPn);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The dialog is built on the application context, so it needs the TYPE_SYSTEM_ALERT window
	 * type set below before show, which in turn needs the system alert window permission. It is
	 * not cancelable, and the key listener swallows the first Back press.
	 */
	static void showRetryDialog(Context context) {
		Log.e(logTag, "show dialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context.getApplicationContext()).setTitle("提示")
				.setOnKeyListener(keyListener).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("上次音频连接失败，是否重试连接？");

		builder.setPositiveButton("确定", new ConfirmClickListener(context));
		builder.setNegativeButton("取消", new DenyClickListener(context));
		AlertDialog dialog = builder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setCanceledOnTouchOutside(false); 
		dialog.show();
	}

	/**
	 * Returns the token after the first "version " up to the next space. For example, "Linux
	 * version 3.4.5 (gcc ...)" yields "3.4.5". Returns an empty string if /proc/version cannot be
	 * opened or the substring bounds fall out of range.
	 */
	private static String readKernelVersion() {
		InputStream is = null;
		try {
			is = new FileInputStream("/proc/version");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return "";
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(is), 8192);
		String info = "";
		String line;
		try {
			while ((line = br.readLine()) != null) {
				info += line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
				is.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		try {
			if (info != "")
				return info.substring(info.indexOf("version ")
						+ "version ".length(),
						info.indexOf("version ") + "version ".length()
								+ info.substring(info.indexOf("version ")
										+ "version ".length()).indexOf(" "));
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 判断网络连接状态
	 * @param context
	 * @return
	 */
	private static boolean isNetworkAvailable(Context context) {
		// Only Wi-Fi and mobile networks count, each only in the CONNECTED state. A null
		// NetworkInfo for a type counts as not connected.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConnected;
		if (wifiInfo != null
				&& wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
			isWifiConnected = true;
		} else {
			isWifiConnected = false;
		}
		Log.d(logTag, "wifi是否连接："+isWifiConnected+"");

		NetworkInfo gprsInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isGprsConnected;
		if (gprsInfo != null
				&& gprsInfo.getState() == NetworkInfo.State.CONNECTED) {
			isGprsConnected = true;
		} else {
			isGprsConnected = false;
		}
		Log.d(logTag, "gprs是否连接："+isGprsConnected+"");
		if (isWifiConnected || isGprsConnected) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 音频连接
	 * @param adiApi
	 * @param context
	 * @param retry
	 * @return
	 */
	public static boolean connectAudioDevice(AndroidDeviceApi<?, ?, ?> adiApi, Context context,boolean retry) {
		try {
			//音频
			AudioManager audioDevice = (AudioManager)adiApi.getDelegate();
			String audioDevicePN = getAudioDevicePN();
			Log.e(logTag, "设备型号:" + Build.MODEL);
			String path = context.getApplicationContext().getFilesDir()
					.getAbsolutePath();
			// The presence of fail.xml, not its content, records that the last audio attempt on
			// this device failed.
			File file = new File(path + "/fail.xml");
			// 判断上次音频连接是否失败，如果失败则可选择重试或者不重试
			if (file.exists()) {
				// 如表示不在此机型上进行再次音频连接尝试
				if (!retry) {
					Log.d(logTag, "检测到上次连接失败，不再进行连接尝试");
					return false;
				} else {
					Log.d(logTag, "检测到上次连接失败，弹出提示框");
					// 注册广播动态接收
					registeDialogBroadCast(context);
					// 发送广播
					Intent intent = new Intent("Dialog");
					// dialogReceiver shows the dialog on the main thread while this thread sleeps
					// in 10 ms steps until isChanged becomes true. If this method ran on the main
					// thread, the broadcast could never be delivered and the loop would not end.
					context.sendBroadcast(intent);
					
					// 轮询监听用户是否点击选择了按钮，监听对话框点击的结果
					while(!isChanged) {
						Thread.sleep(10);
					}
					// 还原选择结果标志
					isChanged = false;
					// 如果选择结果为取消则不再进行音频重试尝试
					if(!flag) {
						Log.d(logTag, "choose cancel");
						return  false;
					}
					// 反之，则删除上次产生的音频连接缓存文件：文件名为fail.xml
					else if(flag) {
						Log.d(logTag, "choose confirm");
						// Deleting the marker first sends the recursive call down the
						// fresh-connection branch. That call sets the shared audioConnected field,
						// which this call then checks below.
						file.delete();
						// 重置标记
						flag = false;
						// 重新进行连接尝试
						connectAudioDevice(adiApi, context, retry);
					}	
				}
			} else {
				//本地有无参数
				boolean localParams = audioDevice.checkAudioParamsExistingState(audioDevicePN);
				// When local parameters exist for the PN, no download is tried. Otherwise a
				// download runs only if online interaction is allowed and a network is up.
				if(localParams) {
					Log.d(logTag, "本地有参数");
				} else {
					Log.d(logTag, "本地无参数");
					//联网
					if(isAllowOnlineInteraction() && isNetworkAvailable(context)) {
						Log.d(logTag, "准备从网络获取参数");
						// Type "1" with a null url queries the default queryParam endpoint. The
						// response is used only if it is non-null and contains the PN.
						String netParamConfigXmlStr = paramsDownload("1", null);
						if(netParamConfigXmlStr != null && netParamConfigXmlStr.contains(audioDevicePN)) {
							Log.d(logTag, "网络下载参数成功,准备更新到本地");
							boolean isDownloadOk = audioDevice.downloadNetParams(netParamConfigXmlStr);
							Log.d(logTag, "音频参数设置给ADI是否成功：" + isDownloadOk);
						} else {
							Log.d(logTag, "网络上未找到参数");
						}
					}
				}
				
				//开始连接通讯
				Log.d(logTag, "准备进行音频连接");
				//init --> audioAutoFit
				audioDevice.initAudioResource();
				// The result goes into the shared field rather than a local variable, so the
				// failure handling below sees it on this path and after a recursive retry.
				audioConnected = audioDevice.audioAutoFit(audioDevicePN);
			}
			
			//如果没有连接成功，则创建文件（fail.xml）
			if (!audioConnected) {
				// createNewFile does nothing when the marker already exists, so repeated failures
				// leave a single marker.
				file.createNewFile();
	
				Log.d(logTag, "连接失败");
				if(isAllowOnlineInteraction()){
					// The failure is reported through UnsupportPhoneUploader only when online
					// interaction is allowed.
					UnsupportPhoneUploader unsupportPhoneUploader = new UnsupportPhoneUploader(audioDevicePN);
					unsupportPhoneUploader.start();
				}
			}
	
			if (audioConnected) {
				Log.d(logTag, "音频连接成功");
				return true;
			} else {
				Log.d(logTag, "音频连接失败");
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "音频连接出现异常");
			return false;
		}
	}

	/**
	 * 连接蓝牙设备，成功返回true，否则返回false
	 * 
	 * @param adiApi
	 * @param mac
	 * @param context
	 * @return
	 */
	public static boolean connectBTDevice(AndroidDeviceApi<?, ?, ?> adiApi,
			String mac, Context context) {

		boolean ret = false;
		// A null MAC returns false with no attempt, and so does an empty one.
		if (mac != null) {
			if(mac.length() == 0) {
				return false;
			}
			// getRemoteDevice throws IllegalArgumentException for a malformed address, and this
			// method does not catch it.
			BluetoothDevice btDevice = BlueToothConfig.mBluetoothAdapter
					.getRemoteDevice(mac);
			if (btDevice == null) {
				Log.d(logTag, "无法找到MAC对应的设备");
				return false;
			}

			// Resets the config to 0x50 before any attempt: low nibble 0 with 5 placed above it.
			BlueToothConfig.setBtConnType(0);
			setUpperConnType(5);
			
			// 首先判断存在问题的机型
				String osVersion = Build.VERSION.RELEASE;
				String kernel = readKernelVersion();
				Log.d(logTag, "系统版本:" + osVersion + "\n内核版本:" + kernel);

				// Only the pair of OS 4.1.2 and kernel 3.4.5 gets the fixed type 2 and skips saved
				// and pending types. If type 2 fails, control falls through to the network query.
				if (osVersion.trim().equalsIgnoreCase("4.1.2")
						&& kernel.trim().equalsIgnoreCase("3.4.5")) {
					// 此平板需要进行处理
					ret = tryConnectBt(context, adiApi, mac, btDevice, 2);
					if (ret) {
						return ret;
					}
				} else {
					// A saved type is tried only when it is positive and isConnectAllowed accepts
					// it for this MAC. Otherwise it goes to uploadLowSuccess unless isUploaded
					// reports it already sent.
					if(BluetoothParamHelper.hasSavedParams(context)) {
						// 尝试读取成功就将此参数进行连接
						int matchComm = BluetoothParamHelper.getSavedParam(context, mac);
						Log.d(logTag,"存在本地参数:"+matchComm);

						if(matchComm>0 && BluetoothParamHelper.isConnectAllowed(context, mac, matchComm)) {
							ret = tryConnectBt(context, adiApi, mac, btDevice, matchComm);
							if(ret) {
								BluetoothParamHelper.saveParam(context, mac, matchComm,ret);
							}
							if(ret) {
								return ret;
							}
						} else {
							// 该连接方式没有提交过时进行提交
							if(!BluetoothParamHelper.isUploaded(context, mac, matchComm)){
								BluetoothParamHelper.uploadLowSuccess(context, mac,matchComm);
							}
						}
					}

					// 尝试连接缓存中未尝试的方式
					// 尝试读取离线尝试成功的参数，连接成功则更新离线尝试记录
					int[] pendingCommTypes = BluetoothParamHelper.getPendingCommTypes(context, mac);
					if(pendingCommTypes != null && pendingCommTypes.length > 0) {
						for (int i = 0; i < pendingCommTypes.length; i++) {
							int typeCode = pendingCommTypes[i];
							if(typeCode > 0){
								Log.d(logTag,"本地测试：尝试连接方式:"+typeCode);
								ret = tryConnectBt(context, adiApi, mac, btDevice, typeCode);
								if(!ret) {
									BluetoothParamHelper.uploadConnFailed(context, mac, typeCode);
								}
							}
							if(ret) {
								BluetoothParamHelper.saveParam(context, mac, typeCode,ret);
								break;
							}
						}
						// 返回连接结果
						if(ret) {
							return ret;
						}
					}
				}


			// 在线交互
			// 在联网交互之前，需要判断网络是否可用
			if(isNetworkAvailable(context)){

				Integer connType = BluetoothParamHelper.queryBtParam(mac);
				if(connType != null && connType > 0) {
					ret = tryConnectBt(context, adiApi, mac, btDevice, connType);
					if(ret) {
						BluetoothParamHelper.saveParam(context, mac, connType,ret);
					}
					return ret;
				}
			}
		}
		
		return ret;
	}

	/**
	 * Sends a GET with a 1.5 s connect and 5 s read timeout and returns the body. On any failure
	 * it returns an empty string, including a non-2xx status, which BasicResponseHandler turns
	 * into an exception.
	 */
	private static String fetchBtAddressFromServer() {
		String res = "";
		DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter("http.connection.timeout", 1500);
        httpClient.getParams().setParameter("http.socket.timeout", 5000);
        try {
			HttpGet get = new HttpGet(queryBtAddressUrl);
			res = httpClient.execute(get,new BasicResponseHandler());
			// The handler decodes bodies without a declared charset as ISO-8859-1, so re-encoding
			// with that charset and decoding as UTF-8 recovers UTF-8 text.
			res = new String(res.getBytes("ISO-8859-1"),"utf-8");

			Log.d(logTag, "connect server success.");
        } catch (Exception localException) {
        	Log.d(logTag, "connect server fail.");
        	localException.printStackTrace();
        }finally{
        	// Each call makes its own client, and shutting down its connection manager here frees
        	// the connections on success and failure alike.
        	httpClient.getConnectionManager().shutdown();
        }
		return res;
	}

	/**
	 * Looks in the same files directory that openFileOutput and openFileInput use for
	 * btdevice.xml.
	 */
	private static boolean btDeviceFileExists(Context context) {
		String path = context.getApplicationContext().getFilesDir().getAbsolutePath();
		String fileName = "/btdevice.xml";
		System.out.println("path:" + path + fileName);

		File file = new File(path + fileName);

		return file.exists();
	}

	/**
	 * Decodes the whole file with the platform default charset. Returns an empty string if the
	 * file cannot be opened or read.
	 */
	private static String readBtDeviceFile(Context context) {
		String ret = "";
		try {
			FileInputStream fis = context.openFileInput("btdevice.xml");
			byte[] buffer = new byte[1024];
			int len = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while((len = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			fis.close();
			baos.close();
			ret = new String(baos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	// 提供对外获取音频设备PN号
	public static String getAudioDevicePN() {
		return audioDevicePn;
	}
	
	
	/**
	 * @param mac
	 * @param context
	 * @param url
	 * @return
	 */
	public static String getBtPnFromMac(String mac,Context context,String url) {
		
		// 获取蓝牙对应PN
		if(url == null) {
			// A null url rebuilds the address from the current IP and port. Either way the result
			// stays in the shared field that fetchBtAddressFromServer reads, even when the method
			// then returns null for a null mac or context.
			queryBtAddressUrl = "http://"+defaultServerIp+":"+defaultServerPort+"/DeviceConfigsServer/queryBtAddress";		
		} else {
			queryBtAddressUrl = url;
		}
		
		if(mac == null) {
			return null;
		}
		if(context == null) {
			Log.d(logTag, "context is null");
			return null;
		}
		context = context.getApplicationContext();
		Log.d(logTag, "mac:" + mac);
		// Removing the colons leaves 12 hex digits parsed as one number, so 00:11:22:33:44:55
		// becomes 0x001122334455. Other separators or non-hex characters throw
		// NumberFormatException here.
		Long macValue = Long.parseLong(mac.replaceAll(":", ""), 16);
		Log.d(logTag, "macValue:" + macValue);
		boolean fileExists = btDeviceFileExists(context);
		Log.d(logTag, "btdevice.xml exist? " + fileExists);
		// If copying the asset fails, the read below gives an empty string. Parsing then gives
		// null, and the local range check is false.
		if(!fileExists) {
			// BtDevice.xml没有 ，到asset目录下去读取
			try {
				InputStream is = context.getAssets().open("btMacSection/btdevice.xml");
				writeBtDeviceFile(context, is);
				Log.d(logTag, "copy btdevice.xml from asset success!");
			} catch (IOException e) {
				Log.e(logTag, "copy btdevice.xml from asset failed!");
				e.printStackTrace();
			}
		}
		// 读取btdevice.xml文件，获取本地btdevice.xml文件信息
		xmlContent = readBtDeviceFile(context);
		List<BtAddressBean> mList = null;
		try {
			mList = parseBtDevices(xmlContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean isMacInRange = isMacInRange(macValue, mList);
		Log.d(logTag, "local List<BtAdressBean> includes macValue? " + isMacInRange);
		// The ranges are searched again to return the type of the first device whose range holds
		// the MAC.
		if(isMacInRange) {
			for (BtAddressBean btAddressBean : mList) {
				if( macValue >= Long.parseLong(btAddressBean.getFrom(), 16) &&
						macValue <= Long.parseLong(btAddressBean.getTo(), 16)) {
					return btAddressBean.getType();
				}
			}
		}

		// 联网进行蓝牙mac匹配
		if(isAllowOnlineInteraction()) {
			if(!isMacInRange) {
				Log.d(logTag, "get bt adress from net.");
				String btXmlStrFromServer = fetchBtAddressFromServer();
				String localVersion;
				String netVersion;
				// ret stays 0 when either text lacks a version element, so the file is not
				// replaced.
				int ret = 0;
				if(!"".equals(btXmlStrFromServer) && btXmlStrFromServer.contains("<version>") && btXmlStrFromServer.contains("</version>")
						&& xmlContent.contains("<version>") && xmlContent.contains("</version>")) {
					netVersion = btXmlStrFromServer.substring(btXmlStrFromServer.indexOf("<version>") + "<version>".length(),
							btXmlStrFromServer.indexOf("</version>"));
					localVersion = xmlContent.substring(xmlContent.indexOf("<version>") + "<version>".length(),
							xmlContent.indexOf("</version>"));
					ret = netVersion.compareTo(localVersion);
					Log.d(logTag, "localVersion:" + localVersion);
					Log.d(logTag, "netVersion:" + netVersion);
					Log.d(logTag, "localVersion compare to netVersion:" + ret);
				}
				if(ret > 0) {
					Log.d(logTag, "update local btdevice.xml.");
					// The server text goes through the platform default charset into the file. The
					// list is parsed from the server text itself, not re-read from the file.
					InputStream serverAssetIs = new ByteArrayInputStream(btXmlStrFromServer.getBytes());
					try {
						writeBtDeviceFile(context, serverAssetIs);
						mList = parseBtDevices(btXmlStrFromServer);
					} catch (Exception e) {
						e.printStackTrace();
						// A failed write or parse leaves a null list, so the range check is false
						// and the method returns null.
						mList = null;
					}
					if(isMacInRange(macValue, mList)) {
						Log.d(logTag, "net List<BtAdressBean> includes macValue.");
						for (BtAddressBean btAddressBean : mList) {
							if( macValue >= Long.parseLong(btAddressBean.getFrom(), 16) &&
									macValue <= Long.parseLong(btAddressBean.getTo(), 16)) {
								return btAddressBean.getType();
							}
						}
					}
				}
			}
		}
		return null;
	}
	

	
	// 获取默认服务器IP地址
	public static String getDefaultServerIP() {
		return defaultServerIp;
	}

	// 获取默认服务器端口号
	public static String getDefaultServerPort() {
		return defaultServerPort;
	}

	public static boolean isAllowOnlineInteraction() {
		// Defaults to false until setAllowOnlineInteraction is called. While it is false, audio
		// parameter downloads, failure uploads and server MAC lookups do not run.
		return allowOnlineInteraction;
	}
	
	/**
	 * @param type
	 * @param url(可为null)
	 * @return
	 */
	public static String paramsDownload(String type,String url) {
		
		// A non-null url is stored in the shared field. A null one rebuilds it from the current
		// server IP and port.
		if(url == null) {
			queryParamUrl = "http://"+defaultServerIp+":"+defaultServerPort+"/DeviceConfigsServer/queryParam";		
		} else {
			queryParamUrl = url;
		}


		String model = Build.MODEL;
		Log.d(logTag, "phone type: " + model);
		String res = "";
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter("http.connection.timeout", 3000);
        httpClient.getParams().setParameter("http.socket.timeout", 10000);
        try {
        	// type is appended as given and the model is URL-encoded. Timeouts are 3 s to connect
        	// and 10 s to read, and the result is the UTF-8 body or an empty string on any
        	// failure.
        	String requestStr = queryParamUrl + "?type=" + type + "&model=" + URLEncoder.encode(model, "utf-8");
			HttpGet get = new HttpGet(requestStr);
			res = httpClient.execute(get,new BasicResponseHandler());
			res = new String(res.getBytes("ISO-8859-1"),"utf-8");

			Log.d(logTag, "connect server success.");
        } catch (Exception localException) {
        	Log.d(logTag, "connect server fail.");
        	localException.printStackTrace();
        }finally{
        	httpClient.getConnectionManager().shutdown();
        }
		return res;
	}
	
	public static void registeDialogBroadCast(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		// The action is the plain string "Dialog" that connectAudioDevice broadcasts. The shared
		// dialogReceiver instance is registered on the context passed in.
		intentFilter.addAction("Dialog");
		context.registerReceiver(dialogReceiver, intentFilter);
	}

	/**
	 * 设置目标设备类型并应用对应的连接配置
	 * 
	 * @param adiApi
	 *            ADI API
	 * @param btPN
	 *            PN号
	 */
	public static boolean setAdiBtPN(AndroidDeviceApi<?, ?, ?> adiApi,
			String btPN) {
		boolean ret = true;
		// The target type is stored before the reflective call, so it stays set even when
		// applyConnConfig fails and false is returned.
		BlueToothConfig.setTargetDeviceType(btPN);
		ret = ADIPlugin.applyConnConfig(adiApi,btPN);
		return ret;
	}
	
	// 提供对外设置 是否可在线交互的接口
	public static void setAllowOnlineInteraction(boolean isAllowOnlineInteraction) {
		allowOnlineInteraction = isAllowOnlineInteraction;
	}
	
	// 提供对外设置  音频设备PN号
	public static void setAudioDevicePN(String pnName) {
		// The PN set here is used by connectAudioDevice for the local parameter check, the
		// download match and audioAutoFit.
		audioDevicePn = pnName;
	}
	
	// 提供对外设置 默认 IP地址
	public static void setDefaultServerIP(String ipAddress) {
		// The new IP or port reaches only URLs rebuilt afterwards from a null url argument. The
		// URLs built at class load keep the old values.
		defaultServerIp = ipAddress;
	}
	
	// 提供对外设置 默认 端口号
	public static void setDefaultServerPort(String port) {
		defaultServerPort = port;
	}

	/*
	 * @param url（可为null） 
	 * @return
	 */
	public static String uploadUnsupportPhone(String btTYPE, String audioType,
			String url) {

		// Uses the same null-url rule as the other requests, rebuilding from the current IP and
		// port.
		if (url == null) {
			uploadUnsupportUrl = "http://" + defaultServerIp + ":"
					+ defaultServerPort
					+ "/DeviceConfigsServer/uploadUnsupportPhone";
		} else {
			uploadUnsupportUrl = url;
		}
		String model = Build.MODEL;
		String factory = Build.MANUFACTURER;
		String OSVersion = Build.VERSION.RELEASE;

		String res = "";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter("http.connection.timeout", 1500);
		httpClient.getParams().setParameter("http.socket.timeout", 5000);
		try {
			// Model, manufacturer and OS version are URL-encoded, while btTYPE and audioType are
			// appended as given. The result is the UTF-8 body or an empty string on any failure.
			String requestStr = uploadUnsupportUrl
					+ "?model="
					+ URLEncoder.encode(model, "utf-8")
					+ "&factory="
					+ URLEncoder.encode(factory, "utf-8")
					+ "&OSVersion="
					+ URLEncoder.encode(OSVersion, "utf-8")
					+ "&commType="
					+ btTYPE
					+ "&deviceType=" + audioType;

			HttpGet get = new HttpGet(requestStr);
			res = httpClient.execute(get, new BasicResponseHandler());
			res = new String(res.getBytes("ISO-8859-1"), "utf-8");
			Log.d(logTag, "Upload Unsupport Phone：" + res);
			Log.d("HttpClientConnector", "connect server success.");
		} catch (Exception localException) {
			Log.d("HttpClientConnector", "connect server fail.");
			localException.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return res;
	}
}
