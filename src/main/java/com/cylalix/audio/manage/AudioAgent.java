/*
 * Wraps a device library that is loaded by class name. The constructor resolves the three classes
 * named by a MobileConfig, creates an instance of the third and copies the config's properties
 * into it. Every other method forwards by name through ReflectUtils.callMethod. Most of them go to
 * the target class with a fixed parameter signature, while doConfig calls the config class with
 * the filled instance. doConfig and transCommand both set the target timeout back to 3000 when
 * they finish, so any different timeout a caller set earlier does not survive them.
 */
package com.cylalix.audio.manage;

import android.content.Context;
import android.util.Log;

import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.util.BeanUtil;
import com.cylalix.bluetooth.manage.util.ReflectUtils;

public class AudioAgent {
	private final static String TAG="AudioAgent";
	/**
	 * Class whose doConfig method receives mobileConfigInstance.
	 */
	private Class<?> config=null;
	/**
	 * Receiver for every forwarded call except doConfig; it is passed to callMethod as the Class
	 * object, not as an instance of it.
	 */
	private Class<?> target=null;
	/**
	 * Declared parameter type used to look up doConfig; it comes from the same class name that
	 * mobileConfigInstance is created from.
	 */
	private Class<?> targetMobileConfig=null;
	private Object mobileConfigInstance=null;
	
	/**
	 * If any class is missing or cannot be instantiated, the error is printed, the constructor
	 * still returns, and the fields not yet assigned stay null.
	 */
	public AudioAgent(MobileConfig config){
		try {
			this.config=Class.forName(config.getConfigClass());
			this.target=Class.forName(config.getTargetClass());
			this.targetMobileConfig=Class.forName(config.getMobileConfigClass());
			// The class must have an accessible no-argument constructor, or newInstance throws one
			// of the caught exceptions.
			this.mobileConfigInstance=Class.forName(config.getMobileConfigClass()).newInstance();
			BeanUtil.copyProperties(mobileConfigInstance, config);
			// Waits 100 ms before returning; an interrupt during the wait is caught along with the
			// class errors.
			Thread.sleep(100);
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void changeBaudrate(int baudrate){
		ReflectUtils.callMethod("changeBaudrate", target, new Object[]{baudrate}, int.class);
	}
	
	public void changeSampleRate(int SampleRate){
		ReflectUtils.callMethod("changeSampleRate", target, new Object[]{SampleRate}, int.class);
	}

	/**
	 * Ignores ctx and returns true whenever uninitAudio returns normally.
	 */
	public boolean disConnect(Context ctx) {
		Log.d(TAG,"call initDovilaSDK");
		uninitAudio();
		return true;
	}
	
	public boolean doConfig(){
		Object object=null;
		try {
			object=ReflectUtils.callMethod("doConfig", config, new Object[]{mobileConfigInstance}, targetMobileConfig);
			if(object!=null){
				// String.valueOf followed by Integer.valueOf accepts either an Integer or numeric
				// text. For example, 1 or "1" succeeds, 0 logs the failure and returns false, and
				// "ok" throws into the catch and also returns false.
				int doConfig=Integer.valueOf(String.valueOf(object));
				if(1==doConfig){
					Log.d(TAG, "参数配置成功");
					Log.d(TAG,"参数:"+mobileConfigInstance.toString());
					return true;
				}
			}
			Log.d(TAG, "参数配置失败");
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			// Runs on every exit, including after return true, so the target timeout is back at
			// 3000 afterwards.
			this.setTimeOut(3000);
		}
		return false;
	}
	
	public boolean handleHeadSet(final Context ctx, final boolean init) {
		// Unboxing the result needs callMethod to return a non-null Boolean.
		return (Boolean) ReflectUtils.callMethod("handleHeadSet", target,
				new Object[] { ctx, init }, Context.class, boolean.class);
	}

	public void initAudio() {
		ReflectUtils.callMethod("initAudio", target, new Object[] {});
	}
	
	public void initDovilaSDK() {
		Log.d(TAG,"call initDovilaSDK");
		ReflectUtils.callMethod("initDovilaSDK", target, new Object[] {});
	}
	
	public void initSDK(int audioSource, int sampleRateInHz){
		Log.d(TAG,"call initDovilaSDK");
		ReflectUtils.callMethod("initSDK", target, new Object[] {audioSource,sampleRateInHz}, int.class,int.class);
	}
	
	public void registerFileUtils(Class<?> fileUtils){
		ReflectUtils.callMethod("registerFileUtils", target, new Object[] {fileUtils}, Class.class);
	}
	
	/**
	 * Sets the target's pre-length and end-length to 100 and its minimum amplitude to 3000, the
	 * same amplitude the default connect path uses.
	 */
	public void resetParams(){
		setPreLength(100);
		setEndLength(100);
		setMinAvailableAmplitude(3000);
	}
	
	public void setAutoCheck(boolean autoCheck){
		ReflectUtils.callMethod("setAutoCheck", target, new Object[] {autoCheck}, boolean.class);
	}
	
	public void setCmdPrefix(boolean prefix){
		ReflectUtils.callMethod("setCmdPrefix", target, new Object[] {prefix}, boolean.class);
	}
	
	public void setEnableAmpDecode(boolean enable){
		// Failures here are only printed, while most other setters pass on whatever callMethod
		// throws.
		try {
			ReflectUtils.callMethod("setEnableAmpDecode", target, new Object[] {enable}, boolean.class);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void setEndLength(int endLength){
		ReflectUtils.callMethod("setEndLength", target, new Object[] {endLength}, int.class);
	}
	
	public void setFileSaveMode(int saveMode){
		ReflectUtils.callMethod("setFileSaveMode", target, new Object[] {saveMode}, int.class);
	}
	
	/**
	 * The value is forwarded as a long and matched against a long parameter.
	 */
	public void setMaxAmpDecodeTime(long timeout){
		try {
			ReflectUtils.callMethod("setMaxAmpDecodeTime", target, new Object[] {timeout}, long.class);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void setMinAvailableAmplitude(int minAvailableAmplitude){
		ReflectUtils.callMethod("setMinAvailableAmplitude", target, new Object[] {minAvailableAmplitude}, int.class);
	}
	
	public void setPlayDelay(int playDelay){
		ReflectUtils.callMethod("setPlayDelay", target, new Object[] {playDelay}, int.class);
	}
	
	public void setPreLength(int preLength){
		ReflectUtils.callMethod("setPreLength", target, new Object[] {preLength}, int.class);
	}
	
	public void setTimeOut(int time){
		ReflectUtils.callMethod("setTimeOut", target, new Object[] {time}, int.class);
	}

	/**
	 * synchronized keeps the set-timeout, call and reset sequence of one transCommand from
	 * interleaving with another on the same agent.
	 */
	public synchronized int  transCommand(byte[] mCmd, int cmdLength, byte[] mRsp, long timeout) {
		Log.d(TAG, "call transCommand");
		int ret = -3;
		try {
			// The (int) cast keeps only the low 32 bits, so a timeout above Integer.MAX_VALUE
			// wraps around.
			this.setTimeOut((int)timeout);
			ret = (Integer) ReflectUtils.callMethod("transCommand", target, new Object[] {
					mCmd, cmdLength, mRsp }, byte[].class, int.class, byte[].class);
			// The target's return code passes through unchanged; -3 comes back only when the call
			// throws.
			return ret;
		} catch(Exception e){
			e.printStackTrace();
		}finally{
			this.setTimeOut(3000);
		}
		return -3;
	}

	public void uninitAudio() {
		ReflectUtils.callMethod("uninitAudio", target, new Object[] {});
	}
}
