package com.cylalix.device.inter;

import android.content.Context;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.bluetooth.manage.BlueToothManage;
import com.cylalix.comm.inter.ICommunication;

/**
 * 设备通讯入口：按连接方式创建音频或蓝牙的通讯对象（target），其余调用交给它
 * init(context, 连接方式, ...)：第一个参数为连接方式（AUDIO_DEVICE / BT_DEVICE，字符串或同名枚举），
 * 全部参数原样交给 target 的 init（蓝牙：1 连接方式, 2 PN, 3 对话框, 4 提示, 5 初始化时扫描）
 */
public class AndroidDeviceApi<T, V, D> implements ICommunication<T, V, D> {

	public static final String AUDIO_DEVICE = "AUDIO_DEVICE";
	public static final String BT_DEVICE = "BT_DEVICE";

	// 实际通讯对象，ADIPlugin 通过反射读取该字段
	private ICommunication target;

	@SuppressWarnings("unchecked")
	@Override
	public T init(V context, D... params) {
		if (params != null && params.length > 0 && BT_DEVICE.equals(String.valueOf(params[0]))) {
			target = new BlueToothManage<Boolean, Context, Object>();
		} else {
			target = new AudioManager<Boolean, Context, Object>();
		}
		return (T) target.init(context, (Object[]) params);
	}

	public Object getDelegate() {
		return target;
	}

	@Override
	public boolean connect(Object params) {
		return target.connect(params);
	}

	@Override
	public boolean disConnect() {
		return target.disConnect();
	}

	@Override
	public int transCommand(byte[] command, int offset, byte[] responseBuffer, long timeOut) {
		return target.transCommand(command, offset, responseBuffer, timeOut);
	}

	@Override
	public Object callMethod(Object[] params) {
		return target.callMethod(params);
	}

	@Override
	public boolean cancel() {
		return target.cancel();
	}
}
