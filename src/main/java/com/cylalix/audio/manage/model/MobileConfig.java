/*
 * Holds one device's configuration as a serializable data object: its identity, three class names
 * that AudioAgent loads reflectively, and tuning values. Apart from the int Baudrate and the
 * boolean defaultSDK, every value is kept as text. Fields are reached through plain getters and
 * setters, except getPreLength, which parses and clamps its value and writes the clamped value
 * back. toString prints every instance field and reads PreLength directly rather than through its
 * getter.
 */
package com.cylalix.audio.manage.model;

import java.io.Serializable;

public class MobileConfig implements Serializable{
	/**
	 * Fixed so that serialized instances stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1010403841977757401L;
	/************** DEVICE INFO ***************/
	private boolean defaultSDK=false;
	public String deviceType;
	public String factory;
	public String model;
	/**********************************************/
	private String targetClass;
	/**
	 * Along with targetClass above and mobileConfigClass below, this is a fully qualified name
	 * that AudioAgent passes to Class.forName. This class supplies doConfig, targetClass receives
	 * the device calls, and mobileConfigClass is instantiated and filled from this object.
	 */
	private String configClass;
	private String mobileConfigClass;
	/************** CONFIG INFO ***************/
	public String PCMBuffer;
	// 采样率
	public String SampleRate;
	/**
	 * Held as text; of the text values, only PreLength is parsed in this class.
	 */
	public String Timeout;
	public String InitTrackArgs;
	public String MinAmplitude;
	public String MaxAmplitude;
	public String PlayDelay;
	public String PreLength;
	public String EndLength;
	/**
	 * Inside this class, the bare name Baudrate in an expression refers to this field, not to the
	 * Baudrate class in the same package.
	 */
	public int Baudrate;
	public String _support_3675_only;
	public String immediate;
	
	public String ResponseDelay;
	public String ResponseDelayFir;
	public String ResponsePreLength;
	public int getBaudrate() {
		return Baudrate;
	}
	public String getConfigClass() {
		return configClass;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public String getEndLength() {
		return EndLength;
	}
	public String getFactory() {
		return factory;
	}
	public String getImmediate() {
		return immediate;
	}
	public String getInitTrackArgs() {
		return InitTrackArgs;
	}
	public String getMaxAmplitude() {
		return MaxAmplitude;
	}
	public String getMinAmplitude() {
		return MinAmplitude;
	}
	public String getMobileConfigClass() {
		return mobileConfigClass;
	}
	public String getModel() {
		return model;
	}
	public String getPCMBuffer() {
		return PCMBuffer;
	}
	public String getPlayDelay() {
		return PlayDelay;
	}
	public String getPreLength() {
		// values below 10 are raised to 10; unparsable values are returned unchanged
		try{
			// Integer.valueOf throws NumberFormatException on null or on text such as "12ms", and
			// the empty catch swallows it.
			int n=Integer.valueOf(this.PreLength);
			if(n<10){
				// The clamp is written back to the field, so "5" or "-3" is stored as "10" from
				// the first call on.
				this.PreLength="10";
			}
		}
		catch(Exception ex){
			
		}
		return PreLength;
	}
	public String getResponseDelay() {
		return ResponseDelay;
	}
	public String getResponseDelayFir() {
		return ResponseDelayFir;
	}
	public String getResponsePreLength() {
		return ResponsePreLength;
	}
	public String getSampleRate() {
		return SampleRate;
	}
	public String getTargetClass() {
		return targetClass;
	}
	public String getTimeout() {
		return Timeout;
	}
	public String get_support_3675_only() {
		return _support_3675_only;
	}
	/**
	 * Entries that return true are skipped by AudioManager_ICBC.getConfigByArgs; the default is
	 * false.
	 */
	public boolean isDefaultSDK() {
		return defaultSDK;
	}
	public void setBaudrate(int baudrate) {
		Baudrate = baudrate;
	}
	public void setConfigClass(String configClass) {
		this.configClass = configClass;
	}
	public void setDefaultSDK(boolean defaultSDK) {
		this.defaultSDK = defaultSDK;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public void setEndLength(String endLength) {
		EndLength = endLength;
	}
	public void setFactory(String factory) {
		this.factory = factory;
	}
	public void setImmediate(String immediate) {
		this.immediate = immediate;
	}
	public void setInitTrackArgs(String initTrackArgs) {
		InitTrackArgs = initTrackArgs;
	}
	public void setMaxAmplitude(String maxAmplitude) {
		MaxAmplitude = maxAmplitude;
	}
	public void setMinAmplitude(String minAmplitude) {
		MinAmplitude = minAmplitude;
	}
	public void setMobileConfigClass(String mobileConfigClass) {
		this.mobileConfigClass = mobileConfigClass;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public void setPCMBuffer(String pCMBuffer) {
		PCMBuffer = pCMBuffer;
	}
	public void setPlayDelay(String playDelay) {
		PlayDelay = playDelay;
	}
	public void setPreLength(String preLength) {
		PreLength = preLength;
	}
	public void setResponseDelay(String responseDelay) {
		ResponseDelay = responseDelay;
	}
	public void setResponseDelayFir(String responseDelayFir) {
		ResponseDelayFir = responseDelayFir;
	}
	public void setResponsePreLength(String responsePreLength) {
		ResponsePreLength = responsePreLength;
	}
	public void setSampleRate(String sampleRate) {
		SampleRate = sampleRate;
	}
	public void setTargetClass(String targetClass) {
		this.targetClass = targetClass;
	}
	public void setTimeout(String timeout) {
		Timeout = timeout;
	}
	public void set_support_3675_only(String _support_3675_only) {
		this._support_3675_only = _support_3675_only;
	}
	@Override
	public String toString() {
		return "MobileConfig [deviceType=" + deviceType + ", factory="
				+ factory + ", model=" + model + ", MinAmplitude="
				+ MinAmplitude + ", PCMBuffer=" + PCMBuffer + ", SampleRate="
				+ SampleRate + ", ResponseDelayFir=" + ResponseDelayFir
				+ ", Timeout=" + Timeout + ", PlayDelay=" + PlayDelay
				+ ", InitTrackArgs=" + InitTrackArgs + ", _support_3675_only="
				+ _support_3675_only + ", MaxAmplitude=" + MaxAmplitude
				+ ", ResponseDelay=" + ResponseDelay + ", ResponsePreLength="
				+ ResponsePreLength + ", PreLength=" + PreLength
				+ ", EndLength=" + EndLength + ", Baudrate=" + Baudrate
				+ ", immediate=" + immediate + ", targetClass=" + targetClass
				+ ", configClass=" + configClass + ", mobileConfigClass="
				+ mobileConfigClass + ", defaultSDK=" + defaultSDK + "]";
	}
	
	
	
	
}
