/*
 * Plain holder for one device's audio settings, all kept as raw strings with no parsing or
 * validation. MobileConfigHandler creates one per matching mobile element and fills it through the
 * setters while it reads the XML. Callers read the values back through the getters. Every getter
 * returns the stored text unchanged except getPreLength, which raises a numeric value below 10 to
 * "10".
 */
package com.cylalix.audio.config.dovila3;

public class MobileConfig {

	/**
	 * Filled from a deviceType element; stays null if the XML has none.
	 */
	private String deviceType;

	/**
	 * @return the deviceType
	 */
	public String getDeviceType() {
		return deviceType;
	}

	/**
	 * Each field holds the element text exactly as read, whitespace included, and stays null until
	 * its setter runs.
	 */
	private String EndLength, factory, immediate, InitTrackArgs, MaxAmplitude,
			MinAmplitude, model, PCMBuffer, PlayDelay, PreLength,
			ResponseDelay, ResponseDelayFir, ResponsePreLength, SampleRate,
			Timeout, _support_3675_only;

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
	 * Parses the stored text and, if it is below 10, overwrites the field with "10" so this call
	 * and every later one return "10", e.g. "4" gives "10" while "25" stays "25". Null or
	 * non-numeric text such as "abc" throws NumberFormatException, which is swallowed, so that
	 * text is returned as is.
	 */
	public String getPreLength() {
		try {
			if (Integer.valueOf(PreLength).intValue() < 10) {
				PreLength = "10";
			}
		} catch (Exception e) {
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

	/**
	 * Stores the value unclamped; the minimum of 10 is applied only when getPreLength reads it.
	 */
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
}
