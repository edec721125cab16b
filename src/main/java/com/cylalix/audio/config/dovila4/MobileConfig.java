/*
 * Holds one device's settings as plain strings. MobileConfigHandler fills it field by field as it
 * reads a matching mobile element, and callers read the values back through the getters. Every
 * value stays unparsed text. The only getter that interprets its value is getPreLength, and it
 * also rewrites the stored field.
 */
package com.cylalix.audio.config.dovila4;

public class MobileConfig {
	/**
	 * A field stays null unless the handler meets its element inside the matched entry.
	 */
	private String model;
	private String factory;
	/**
	 * Capitalised field names follow the element names the handler compares against, such as
	 * MinAmplitude and PCMBuffer.
	 */
	private String MinAmplitude;
	private String PCMBuffer;
	private String SampleRate;
	private String ResponseDelayFir;
	private String Timeout;
	private String PlayDelay;
	private String InitTrackArgs;
	private String _support_3675_only;
	private String MaxAmplitude;
	private String ResponseDelay;
	private String ResponsePreLength;
	private String PreLength;
	private String EndLength;
	private String deviceType;
	private String immediate;
	
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getFactory() {
		return factory;
	}
	public void setFactory(String factory) {
		this.factory = factory;
	}
	public String getMinAmplitude() {
		return MinAmplitude;
	}
	public void setMinAmplitude(String minAmplitude) {
		MinAmplitude = minAmplitude;
	}
	public String getPCMBuffer() {
		return PCMBuffer;
	}
	public void setPCMBuffer(String pCMBuffer) {
		PCMBuffer = pCMBuffer;
	}
	public String getSampleRate() {
		return SampleRate;
	}
	public void setSampleRate(String sampleRate) {
		SampleRate = sampleRate;
	}
	public String getResponseDelayFir() {
		return ResponseDelayFir;
	}
	public void setResponseDelayFir(String responseDelayFir) {
		ResponseDelayFir = responseDelayFir;
	}
	public String getTimeout() {
		return Timeout;
	}
	public void setTimeout(String timeout) {
		Timeout = timeout;
	}
	public String getPlayDelay() {
		return PlayDelay;
	}
	public void setPlayDelay(String playDelay) {
		PlayDelay = playDelay;
	}
	public String getInitTrackArgs() {
		return InitTrackArgs;
	}
	public void setInitTrackArgs(String initTrackArgs) {
		InitTrackArgs = initTrackArgs;
	}
	public String get_support_3675_only() {
		return _support_3675_only;
	}
	public void set_support_3675_only(String _support_3675_only) {
		this._support_3675_only = _support_3675_only;
	}
	public String getMaxAmplitude() {
		return MaxAmplitude;
	}
	public void setMaxAmplitude(String maxAmplitude) {
		MaxAmplitude = maxAmplitude;
	}
	public String getResponseDelay() {
		return ResponseDelay;
	}
	public void setResponseDelay(String responseDelay) {
		ResponseDelay = responseDelay;
	}
	public String getResponsePreLength() {
		return ResponsePreLength;
	}
	public void setResponsePreLength(String responsePreLength) {
		ResponsePreLength = responsePreLength;
	}
	
	public String getEndLength() {
		return EndLength;
	}
	public void setEndLength(String endLength) {
		EndLength = endLength;
	}
	
	// Values below 10 are raised to 10; non-numeric values are returned unchanged
	public String getPreLength() {
		try {
			// Integer.valueOf throws for null or for digits wrapped in spaces or line breaks, so
			// such values land in the catch and come back as stored.
			int len =  Integer.valueOf(PreLength).intValue();
			if(len < 10){
				// The field itself is overwritten, so the raise persists: once "7" has been read,
				// this and every later read return "10".
				PreLength = "10" ;
			}
		} catch (Exception e) {
			
		}
		// A value of 10 or more comes back as the original string, so "010" parses to 10 and is
		// returned as "010".
		return PreLength;
	}
	/**
	 * No check here; the minimum is applied only when getPreLength is called.
	 */
	public void setPreLength(String preLength) {
		PreLength = preLength;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public String getImmediate() {
		return immediate;
	}
	public void setImmediate(String immediate) {
		this.immediate = immediate;
	}

}
