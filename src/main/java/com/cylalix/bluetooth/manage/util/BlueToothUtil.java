package com.cylalix.bluetooth.manage.util;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.bluetoothsdk.BlueToothApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 蓝牙广播（发现设备、ACL连接与断开）的接收，转为连接回调的消息
 */
public class BlueToothUtil {

	private static final String TAG = "BlueToothUtil";
	/** ACL链路连接状态 */
	public static volatile boolean ACL_BT_CONN_STATE = false;
	/** 搜索到的设备列表（名称与地址） */
	public static List<String> items = new ArrayList<String>();

	private Context mContext;
	private Handler mHandler;
	private ProgressDialog progressDialog = null;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				mHandler.obtainMessage(7, device).sendToTarget();
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				Log.d(TAG, "ACL连接");
				ACL_BT_CONN_STATE = true;
				mHandler.obtainMessage(1).sendToTarget();
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Log.d(TAG, "ACL断开");
				ACL_BT_CONN_STATE = false;
				mHandler.obtainMessage(4).sendToTarget();
			}
		}
	};

	public BlueToothUtil(BlueToothManage<?, ?, ?> manage, Context context,
			Handler handler) {
		mContext = context;
		mHandler = handler;
		BlueToothConfig.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		mContext.registerReceiver(receiver, filter);
	}

	public static boolean cancelDiscovery() {
		return BlueToothConfig.cancelDiscovery();
	}

	/** 断开蓝牙连接，断开结果由ACL广播通知 */
	public void closeBluetoothConnection() {
		mHandler.obtainMessage(5).sendToTarget();
		BlueToothApi.disconnectDevice();
	}

	/** 更新搜索到的设备列表 */
	public void listDevice(Context context, Map<String, BluetoothDevice> devices,
			Handler handler) {
		items.clear();
		for (BluetoothDevice device : devices.values()) {
			items.add(device.getName() + "\n" + device.getAddress());
		}
		Log.d(TAG, "搜索到设备:" + items);
	}

	public void showProgressDialog(String message) {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void closeProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	public void unRegisteReceiver() {
		try {
			mContext.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "广播未注册");
		}
	}
}
