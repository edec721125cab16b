/*
 * Manages one Bluetooth link to a card device: init enables the adapter, loads the per-model
 * connection configs, applies the caller's parameters and can start a scan. connect then waits for
 * the link, transCommand exchanges data and keeps success statistics. State is shared through
 * static fields of BlueToothConfig and BlueToothUtil, which the SDK and the handler callbacks also
 * read and write. init must run before the other calls, because it sets the adapter, context,
 * handler and utility object that they use.
 */
package com.cylalix.bluetooth.manage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.cylalix.bluetooth.manage.abs.BlueToothConnHandler;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetooth.manage.util.BtConfigBean;
import com.cylalix.bluetooth.manage.util.ReflectUtils;
import com.cylalix.bluetooth.manage.util.XmlUtil;
import com.cylalix.bluetooth.util.ConfigUtils;
import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.bluetoothsdk.connect.ConnectConfigs;
import com.cylalix.bluetoothsdk.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements the interface with a Boolean init result, a Context for init and a plain Object as
 * the device that connect takes.
 */
public class BlueToothManage<T, V, D> implements
		com.cylalix.bluetooth.manage.inter.BlueToothManageInterface<Boolean, Context, Object> {

	private static final String TAG = "BlueToothManage";
	private final String RECORDER = "BT_SDK_CONFIGS";
	private BluetoothAdapter adapter = null;
	private Context mContext = null;
	private List<BtConfigBean> configList = null;
	private MyBlueToothHandler mHandler = null;
	/**
	 * Static, so it is shared by every instance; initParams unregisters the previous instance's
	 * receiver before replacing it.
	 */
	private static BlueToothUtil utils = null;
	/**
	 * Prefix of the SharedPreferences file name; the device address and connection type are
	 * appended, so each pair keeps its own statistics.
	 */
	private final String TRANSCOMMAND_STATISTICS = "TRANSCOMMAND_STATISTICS";
	/**
	 * Zero means the stored statistics have not been loaded yet for the current connection;
	 * connect resets it to zero.
	 */
	private int transCount = 0;
	private int successCount = 0;

	/**
	 * The argument must be a BluetoothDevice, or the cast throws. Records its address, asks the
	 * SDK to connect, then spins on the calling thread until the static ACL flag turns true or
	 * 8000 ms pass.
	 */
	private boolean cDevice(Object targetDevice) {
		boolean temp = false;

		Log.d(TAG, "当前配置连接方式:" + BlueToothConfig.getBtConnType());

		BluetoothDevice device = (BluetoothDevice) targetDevice;
		BlueToothConfig.currentBtAddress = device.getAddress();
		System.out.println("targetDevice:btName = " + device.getName()
				+ "  btAddress = " + device.getAddress());
		temp = BlueToothApi.connectDevice(device,
				BlueToothConfig.getBtConnType());

		if (temp) {
			// Message 2 is posted before waiting; message 3 is posted on a failed start or a
			// timeout.
			mHandler.obtainMessage(2).sendToTarget();
			long startTime = SystemClock.elapsedRealtime();
			long timeOut = 8000;
			// 等待连接完成
			do {
				// The timeout is checked before the flag, so a link that is already up still ends
				// the loop after one pass.
				if ((SystemClock.elapsedRealtime() - startTime) > timeOut) {
					temp = false;
					mHandler.obtainMessage(3).sendToTarget();
					break;
				}
			} while (!BlueToothUtil.ACL_BT_CONN_STATE);
		} else {
			mHandler.obtainMessage(3).sendToTarget();
			temp = false;
		}
		// The shared connected flag is set whether or not the connection succeeded.
		BlueToothConfig.BT_CONN_STATE = temp;
		BlueToothConfig.cancelDiscovery();
		return temp;
	}

	/**
	 * Each child of the root named "mobile" becomes one bean, with its "model" attribute and its
	 * deviceType, factory and connType children; other elements are ignored. For example, a root
	 * holding one mobile with deviceType "A" and connType "2 1" gives one bean with connType "21".
	 * Returns an empty list if there is no mobile, and null on any parse or read error.
	 */
	private List<BtConfigBean> getAllConfigs(InputStream is) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element curElement = document.getDocumentElement();
			NodeList envs = curElement.getChildNodes();

			List<BtConfigBean> configList = new ArrayList<BtConfigBean>();
			for (int i = 0; i < envs.getLength(); i++) {
				Node env = envs.item(i);

				if (env.getNodeName() != null
						&& env.getNodeName().equals("mobile")) {
					NodeList listElement = env.getChildNodes();
					BtConfigBean btBean = new BtConfigBean();

					Node attrNode = env.getAttributes().getNamedItem("model");
					if (attrNode != null) {
						btBean.setModel(attrNode.getNodeValue());
					}

					for (int j = 0; j < listElement.getLength(); j++) {
						Node element = listElement.item(j);
						String eleName = element.getNodeName();

						// Skips the whitespace text nodes that lie between child elements.
						if (!eleName.equals("#text")) {
							if (eleName.equals("deviceType")) {
								btBean.setDeviceType(getChildValue(element));
							} else if (eleName.equals("factory")) {
								btBean.setFactory(getChildValue(element));
							} else if (eleName.equals("connType")) {
								btBean.setConnType(getChildValue(element));
							}
						}
					}

					configList.add(btBean);
				}
			}
			return configList;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the first text child with every space removed (tabs and line breaks stay), or null
	 * if the node has no text child.
	 */
	private String getChildValue(Node node) {
		String value = null;

		NodeList list = node.getChildNodes();
		if (list != null) {
			for (int i = 0; i < list.getLength(); i++) {
				Node n = list.item(i);
				if ("#text".equals(n.getNodeName())) {
					value = n.getNodeValue();
					break;
				}
			}
		}
		if (value != null)
			value = value.replace(" ", "");
		return value;
	}

	/**
	 * Parameter slots are [1] connection type, [2] device type, [3] dialog flag, [4] toast flag
	 * and [5] a Boolean scan flag. An exception, such as a number that does not parse, skips the
	 * remaining slots, but the setup after the try block still runs.
	 */
	private boolean initParams(Object[] params) {
		try {
			// The config file is applied first, so a connection type passed in slot 1 can then
			// override it field by field.
			if (params != null && params.length > 2 && params[2] != null) {
				BlueToothConfig.setTargetDeviceType(params[2].toString());
				if (configList != null && configList.size() > 0) {
					setConnFromConfig(params[2].toString());
				}
			}
			if (params != null && params.length > 1 && params[1] != null) {
				// 接口传入参数优先级 大于 配置文件中的优先级
				int currentConfig = BlueToothConfig.getBtConnType();
				// The low 4 bits hold the connection mode and the higher bits the channel; a zero
				// field in the new value keeps the current one. Example: current 0x21 gives mode 1
				// and channel 2, new 0x03 gives mode 3 and channel 0, so the result is (2 << 4) +
				// 3 = 0x23.
				if (currentConfig != 0) {
					int currentConn = currentConfig & 0xf;
					int currentChannel = currentConfig >> 4;
					Log.d(TAG, "当前currentConfig:" + currentConfig);
					Log.d(TAG, "当前currentConn:" + currentConn
							+ " currentChannel" + currentChannel);

					int newConfig = Integer.parseInt(params[1].toString());
					int newConn = newConfig & 0xf;
					int newChannel = newConfig >> 4;
					Log.d(TAG, "传入conn:" + newConn + " channel" + newChannel);

					int temp = (newChannel == 0 ? currentChannel : newChannel) << 4;
					temp += (newConn == 0 ? currentConn : newConn);
					BlueToothConfig.setBtConnType(temp);
					Log.d(TAG, "最终连接方式:" + temp);
				} else {
					BlueToothConfig.setBtConnType(Integer.parseInt(params[1]
							.toString()));
				}
			}
			if (params != null && params.length > 3 && params[3] != null) {
				BlueToothConfig.setDialogVisibleConfig(Integer
						.parseInt(params[3].toString()));
			}
			if (params != null && params.length > 4 && params[4] != null) {
				BlueToothConfig.setToastVisibleConfig(Integer
						.parseInt(params[4].toString()));
			}
			if (params != null && params.length > 5 && params[5] != null) {
				if (params[5] instanceof Boolean) {
					BlueToothConfig.setInitWithBTScan((Boolean) params[5]);
				} else {
					Log.w(TAG, "设置初始化扫描参数不正确，应该传入boolean类型数据");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A new handler and utility object are created on each init; any existing link and scan
		// are then stopped and the static list of found devices is cleared, so no earlier results
		// remain.
		mHandler = new MyBlueToothHandler();
		if (utils != null)
			utils.unRegisteReceiver();
		utils = new BlueToothUtil(this, mContext, mHandler);

		BlueToothApi.disconnectDevice();
		BlueToothConfig.cancelDiscovery();
		BlueToothUtil.items.clear();
		return true;
	}

	/**
	 * enable() only requests the change, so this spins up to 8000 ms polling isEnabled; returns
	 * false on timeout.
	 */
	private boolean openBlueTooth() {
		if (!adapter.isEnabled()) {
			Log.d(TAG, "蓝牙未开启");
			adapter.enable();
			long startTime = SystemClock.elapsedRealtime();
			long timeOut = 8000;

			// 等待蓝牙打开或者延时超时
			while ((SystemClock.elapsedRealtime() - startTime) <= timeOut) {
				if (adapter.isEnabled()) {
					return true;
				}
			}

			Log.d(TAG, "蓝牙开启失败");
			return false;
		} else
			return true;
	}

	/**
	 * Walks the list in order and stops at the first entry that either matches deviceType or has
	 * deviceType "*", so a "*" entry placed earlier takes precedence over a later exact match.
	 * connType is parsed as hex, so "21" sets 33. An exception ends the search and leaves the
	 * connection type unchanged.
	 */
	private void setConnFromConfig(String deviceType) {
		try {
			for (int i = 0; i < configList.size(); i++) {
				if (deviceType != null
						&& deviceType
								.equals(configList.get(i).getDeviceType())) {
					BlueToothConfig.setBtConnType(Integer.parseInt(
							configList.get(i).getConnType(), 16));
					Log.d(TAG,
							"设置PN号:" + deviceType + "连接方式为"
									+ BlueToothConfig.getBtConnType());
					break;
				}

				if (configList.get(i).getDeviceType().equals("*")) {
					BlueToothConfig.setBtConnType(Integer.parseInt(configList
							.get(i).getConnType(), 16));
					Log.d(TAG,
							"设置通用连接方式为" + BlueToothConfig.getBtConnType());
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Turns connection events into progress dialogs and toasts, according to the dialog and toast
	 * flags; it uses the outer context and utils, so it only works after init.
	 */
	class MyBlueToothHandler extends BlueToothConnHandler {

		@Override
		public void onBlueToothDevice_ConnectSuccess() {
			if (BlueToothConfig.isDialogVisible())
				utils.closeProgressDialog();
			if (BlueToothConfig.isToastVisible()) {
				Toast.makeText(mContext, "蓝牙连接成功", Toast.LENGTH_SHORT).show();
			}
		};

		@Override
		public void onBlueToothDevice_Connecting() {
			if (BlueToothConfig.isDialogVisible())
				utils.showProgressDialog("正在连接设备 ...");
		};

		@Override
		public void onBlueToothDevice_ConnectFail() {
			if (BlueToothConfig.isDialogVisible())
				utils.closeProgressDialog();

			if (BlueToothConfig.isToastVisible()) {
				Toast.makeText(mContext, "蓝牙连接失败", Toast.LENGTH_SHORT).show();
			}
		};

		@Override
		public void onBlueToothDevice_Disconnect() {
			// Clears the shared connected flag, so isConnected reports false after the device
			// drops.
			BlueToothConfig.BT_CONN_STATE = false;
			if (BlueToothConfig.isDialogVisible())
				utils.closeProgressDialog();

			if (BlueToothConfig.isToastVisible()) {
				Toast.makeText(mContext, "蓝牙连接断开", Toast.LENGTH_SHORT).show();
			}
		};

		@Override
		public void onBlueToothDevice_Disconnecting() {
			if (BlueToothConfig.isDialogVisible())
				utils.showProgressDialog("正在断开设备 ...");
		};

		@Override
		public void onBlueToothDevice_CloseBluetooth() {
			closeBlueTooth();
		};

		@Override
		public void onBlueToothDevice_Found(BluetoothDevice device) {
			BlueToothConfig.addDevice(device);
			// Each found device is added to the shared map, and the whole list is shown again.
			utils.listDevice(mContext, BlueToothConfig.getDeviceMap(), this);
		}
	};

	public void forbidMultiConnectTypes(boolean isForbid) {
		ConnectConfigs.setFORBID_MUTI_CONNTYPES(isForbid);
	}

	/**
	 * Expects exactly four elements: method name, target, argument array and parameter types. Any
	 * other length, or a failed call, returns null.
	 */
	@Override
	public Object callMethod(Object[] values) {
		Object returnObj = null;
		try {
			if (values == null) {
				return null;
			}

			if (values.length != 4) {
				return null;
			}

			returnObj = ReflectUtils.callMethod((String) values[0], values[1],
					(Object[]) values[2], (Class[]) values[3]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnObj;
	}

	/**
	 * Sends the SDK cancel, spins for one second, then reads the device's reply with no send data
	 * and a 3000 ms timeout. Returns true only for a 10-byte reply whose first byte is hex "81".
	 */
	@Override
	public boolean cancel() {
		BlueToothApi.cancel();
		long startTime = SystemClock.elapsedRealtime();
		long timeOut = 1000;
		// 取消后等待1秒
		while ((SystemClock.elapsedRealtime() - startTime) <= timeOut)
			;
		byte[] recvBuf = new byte[300];
		int len = BlueToothApi.transCommand(null, 0, recvBuf, 3000, true);
		Log.d(TAG, "cancel return" + Utils.bytesToHexString(recvBuf, len));
		if (len == 10 && Utils.bytesToHexString(recvBuf, 1).equals("81"))
			return true;
	
		return false;
	}

	public boolean cancelDiscovery(){
		return BlueToothConfig.cancelDiscovery();
	}
	
	/**
	 * Needs init for the context. Reloads the model list and compares device types without regard
	 * to case; a null entry met before a match returns false.
	 */
	public boolean checkBTParamsExistingState(String deviceType) {
		try {
			if (mContext == null) {
				Log.d(TAG, "音频未初始化");
				return false;
			}

			List<BtConfigBean> configs = XmlUtil.getCurrentModelList(mContext);
			if (configs == null)
				return false;
			if (configs.size() == 0)
				return false;
			for (int i = 0; i < configs.size(); i++) {
				BtConfigBean temp = (BtConfigBean) configs.get(i);
				if (temp == null) {
					Log.d(TAG, "当前配置项为空");
					return false; // 如果有一项为空或非法
				}
				String deviceTypeTemp = temp.getDeviceType();
				if (deviceTypeTemp != null
						&& deviceTypeTemp.equalsIgnoreCase(deviceType)) {
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Needs init, since the adapter is set there; returns the result of the adapter's disable
	 * request.
	 */
	public boolean closeBlueTooth(){
		BlueToothUtil.cancelDiscovery();
		return adapter.disable();
	}
	@Override
	public boolean connect(Object device) {
		// A successful connect resets the counter, so the next transCommand loads the statistics
		// for the new address and connection type.
		boolean conn = cDevice(device);

		if (conn) {
			transCount = 0;
		}
		return conn;
	}

	/**
	 * Returns true at once if not marked connected. Otherwise it spins up to 30000 ms for the ACL
	 * flag to clear; on a timeout it returns false and the connected flag stays true.
	 */
	@Override
	public boolean disConnect() {
		boolean result = true;
		if (BlueToothConfig.BT_CONN_STATE) {
			try {
				utils.closeBluetoothConnection();
				long startTime = SystemClock.elapsedRealtime();
				long timeOut = 30000;
				// 等待蓝牙断开
				do {
					if ((SystemClock.elapsedRealtime() - startTime) > timeOut) {
						result = false;
						break;
					}
				} while (BlueToothUtil.ACL_BT_CONN_STATE);
				BlueToothConfig.BT_CONN_STATE = !result;
			} catch (Exception ex) {
				ex.printStackTrace();
				result = false;
			} finally {
				utils.closeProgressDialog();
			}
		}

		return result;
	}

	/**
	 * Needs init. Replaces configList with the parsed parameters and writes it to the cache,
	 * returning true only when ConfigUtils.isCheckedDir allows the write. Empty input returns
	 * false; a parse failure keeps the old list, which is still cached.
	 */
	public boolean downloadNetParams(String netParams) {
		try {
			if (mContext == null) {
				Log.d(TAG, "蓝牙SDK未初始化");
				return false;
			}
			if (configList == null || configList.size() == 0) {
				Log.d(TAG, "当前无配置信息,准备保存网络下载的参数");
			} else {
				Log.d(TAG, "当前已有配置信息,准备更新成网络下载的参数");
			}

			if (netParams == null || netParams.trim().length() == 0) {
				Log.d(TAG, "网络下载的参数为空，更新配置失败");
				return false;
			}

			// The downloaded text can hold several mobile elements, so it is wrapped in one root
			// element to make a well-formed document.
			String xmlParams = "<allConfigs>" + netParams + "</allConfigs>";

			Log.d(TAG, "准备获取所有参数数据");
			ByteArrayInputStream ins = new ByteArrayInputStream(
					xmlParams.getBytes());
			List<BtConfigBean> netConfigs = getAllConfigs(ins);
			if (netConfigs != null) {
				Log.d(TAG, "总共有" + netConfigs.size() + "个配置");
				for (int i = 0; i < netConfigs.size(); i++) {
					Log.d(TAG, "配置" + i + ":" + netConfigs.get(i));
				}
				configList = netConfigs;
			}

			if (ConfigUtils.isCheckedDir(mContext)) {
				ConfigUtils.cacheConfig(mContext, configList, "mobileConfigs");
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Resets the connection type to 0 so that initParams takes slot 1 as is instead of merging it.
	 * If Bluetooth cannot be enabled, it returns false before the configs, handler and utils are
	 * set up.
	 */
	@Override
	public Boolean init(Context context, Object... params) {
		adapter = BluetoothAdapter.getDefaultAdapter();
		mContext = context;
		BlueToothConfig.setBtConnType(0);

		if (!openBlueTooth()) {
			return false;
		}

		
		configList = XmlUtil.getCurrentModelList(context);
		if (configList != null) {
			Log.d(TAG, "匹配本机的总共有" + configList.size() + "个配置");
			for (int i = 0; i < configList.size(); i++) {
				Log.d(TAG, "配置" + i + ":" + configList.get(i));
			}
		}
		
		initParams(params);
		Log.d(TAG, "当前配置连接方式:" + BlueToothConfig.getBtConnType());

		// When the scan flag is set, init returns the result of starting discovery.
		boolean initWithBTScan = BlueToothConfig.isInitWithBTScan();
		if (initWithBTScan) {
			return startDiscovery();
		}
		return true;
	}

	@Override
	public boolean isConnected() {
		return BlueToothConfig.BT_CONN_STATE;
	}

	/**
	 * Sends command 0 and succeeds only when the first reply byte is -127, the signed value of
	 * 0x81.
	 */
	@Override
	public boolean powerOff() {
		try {
			byte[] recvBuf = new byte[300];
			BlueToothApi.transCommand(0, recvBuf);

			String status = recvBuf[0] + "";
			if (status.equals("-127"))
				return true;
			else
				return false;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Sends command 1 and returns exactly the bytes received; a negative length throws, which is
	 * caught, and null is returned.
	 */
	@Override
	public byte[] powerOn() {
		try {

			byte[] recvBuf1 = new byte[300];
			int len = BlueToothApi.transCommand(1, recvBuf1);
			byte[] recvBuf = new byte[len];
			System.arraycopy(recvBuf1, 0, recvBuf, 0, len);
			return recvBuf;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Sends command 2 and ignores the reply; returns true unless the call throws.
	 */
	@Override
	public boolean setDeviceParam() {

		byte[] recvBuf = new byte[300];
		try {
			BlueToothApi.transCommand(2, recvBuf);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	public boolean startDiscovery(){
		return BlueToothConfig.startDiscovery();
	}
	
	/**
	 * Passes false as the last SDK argument, while cancel passes true. After each connect, the
	 * first call loads the stored total and success counts for this address and connection type. A
	 * reply with a positive length counts as a success while fewer than 200 calls are recorded.
	 * The counts are saved on every 5th call up to 200: a stored total of 10 is next saved at 15,
	 * and nothing is written after 200.
	 */
	@Override
	public int transCommand(byte[] sendBuf, int reqmod, byte[] recvBuf,
			long timeOut) {
		int len = BlueToothApi.transCommand(sendBuf, reqmod, recvBuf, timeOut,
				false);

		if (transCount == 0) {
			try {
				String btAddress = BlueToothConfig.currentBtAddress;
				int connType = BlueToothConfig.getBtConnType();
				SharedPreferences share = mContext.getSharedPreferences(
						TRANSCOMMAND_STATISTICS + btAddress + connType,
						Context.MODE_PRIVATE);

				transCount =share.getInt("total", 0);
				successCount =share.getInt("success", 0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (len > 0 && transCount < 200) {
			successCount++;
		}

		transCount++;

		if (transCount <= 200 && transCount % 5 == 0) {
			try {
				String btAddress = BlueToothConfig.currentBtAddress;
				int connType = BlueToothConfig.getBtConnType();
				SharedPreferences share = mContext.getSharedPreferences(
						TRANSCOMMAND_STATISTICS + btAddress + connType,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = share.edit();
				edit.putInt("total", transCount);
				edit.putInt("success", successCount);
				edit.commit();
				Log.d(TAG, "log comm:" + TRANSCOMMAND_STATISTICS + btAddress
						+ connType);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return len;
	}

}
