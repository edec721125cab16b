/*
 * Holds one device's settings as strings filled in by the XML handler. DovilaConfig treats "n" as
 * not set and parses the other values with Integer.valueOf. Every getter returns its field as
 * stored except getPreLength, which enforces a minimum.
 */
package com.cylalix.audio.config.mobile;

public class MobileConfig {
	private String factory;
	private String model;
	private String deviceType;
	private String SampleRate;
	private String MinAmplitude;
	private String Timeout;
	private String MaxAmplitude;
	private String PreLength;
	private String EndLength;
	private String PCMBuffer;
	private String PlayDelay;
	private String InitTrackArgs;
	private String ResponseDelay;
	private String ResponsePreLength;
	/**
	 * DovilaConfig lowercases this and compares it with "s", so "s" or "S" allows its 3675
	 * fallback.
	 */
	private String _support_3675_only;
	/**
	 * Only the exact text "true" makes loadConfigFromString apply the config at once.
	 */
	private String immediate;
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
	public String getModel() {
		return model;
	}
	public String getPCMBuffer() {
		return PCMBuffer;
	}
	public String getPlayDelay() {
		return PlayDelay;
	}
	/**
	 * Raises a numeric value below 10 to "10" and stores it back, so the field itself changes: "4"
	 * and "-5" both become "10". "n" or other non-numeric text fails to parse and is returned
	 * unchanged.
	 */
	public String getPreLength() {
		try{
			int iLen = Integer.valueOf(PreLength).intValue();
			if(iLen < 10)PreLength = "10";
		}catch(Exception err){}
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
	public String getTimeout() {
		return Timeout;
	}
	public String get_support_3675_only() {
		return _support_3675_only;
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
	public void setTimeout(String timeout) {
		Timeout = timeout;
	}
	public void set_support_3675_only(String support3675Only) {
		_support_3675_only = support3675Only;
	}
	/**
	 * Read by getResponseDelayFir; doConfig sends this value once with its result checked,
	 * separately from ResponseDelay.
	 */
	private String ResponseDelayFir;

}
