/*
 * Background thread that passes the phone info to ADIPlugin.uploadUnsupportPhone with "1" and
 * null, then logs the returned string.
 */
package com.cylalix.adiplugins;

import android.util.Log;

final class UnsupportPhoneUploader extends Thread {
    final String phoneInfo;

	UnsupportPhoneUploader(String phoneInfo){
		this.phoneInfo = phoneInfo;
	}
	
	@Override
	public void run(){
		String ret = ADIPlugin.uploadUnsupportPhone("1", this.phoneInfo, null);
		Log.d(ADIPlugin.logTag, "上传音频连接失败的手机信息到服务器：" + ret);
	}
}
