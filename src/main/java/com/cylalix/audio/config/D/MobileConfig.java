/*
 * Holds one parsed model entry as raw strings, exactly as the handler read them from the XML;
 * nothing is converted until DovilaConfig parses a value, and there the text "n" marks a setting
 * to skip. A field stays null when its element is missing from the entry.
 */
package com.cylalix.audio.config.D;

public class MobileConfig {
	private String MinAmplitude;
	private String model;
	private String deviceType;
	private String PCMBuffer;
	private String SampleRate;
	private String ResponseDelay;
	private String ResponseDelayFir;
	private String Timeout;
	private String PlayDelay;
	private String InitTrackArgs;
	private String MaxAmplitude;
	private String factory;
	private String immediate;
	private String ResponsePreLength;
	private String PreLength;

	public String getDeviceType() {
		return deviceType;
	}

	/**
	 * Reads EndLength, which is declared further down next to _support_3675_only.
	 */
	public String getEndLength() {
		return EndLength;
	}

	public String getFactory() {
		return factory;
	}

	/**
	 * Compared with "true" by loadConfigFromString to decide whether to configure at once; the
	 * handler fills it from an immediate element.
	 */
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
	 * @return: if less than 10, return 10, or the primitive value
	 */
	public String getPreLength() {
			// Clamps numbers below 10 up to 10 and stores the result, so the field itself is
			// rewritten on first read: "3" or "-5" becomes "10" and stays "10". Text that is not a
			// number, such as "n", or null makes Integer.valueOf throw, and the empty catch then
			// returns the value unchanged.
			try{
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

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setEndLength(String endLength) {
		this.EndLength = endLength;
	}

	public void setFactory(String factory) {
		this.factory = factory;
	}

	public void setImmediate(String immediate) {
		this.immediate = immediate;
	}

	public void setInitTrackArgs(String initTrackArgs) {
		this.InitTrackArgs = initTrackArgs;
	}

	public void setMaxAmplitude(String maxAmplitude) {
		this.MaxAmplitude = maxAmplitude;
	}

	public void setMinAmplitude(String minAmplitude) {
		this.MinAmplitude = minAmplitude;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setPCMBuffer(String pCMBuffer) {
		this.PCMBuffer = pCMBuffer;
	}

	public void setPlayDelay(String playDelay) {
		this.PlayDelay = playDelay;
	}

	public void setPreLength(String preLength) {
		this.PreLength = preLength;
	}

	public void setResponseDelay(String responseDelay) {
		this.ResponseDelay = responseDelay;
	}

	public void setResponseDelayFir(String responseDelayFir) {
		this.ResponseDelayFir = responseDelayFir;
	}

	public void setResponsePreLength(String responsePreLength) {
		this.ResponsePreLength = responsePreLength;
	}

	public void setSampleRate(String sampleRate) {
		this.SampleRate = sampleRate;
	}

	public void setTimeout(String timeout) {
		this.Timeout = timeout;
	}

	private String EndLength;
	
	/**
	 * Read by DovilaConfig.autoConfig, which treats only "s" (any letter case) as allowing the
	 * 3675 fallback.
	 */
	private String _support_3675_only;
	
	

	public String get_support_3675_only() {
		return _support_3675_only;
	}

	public void set_support_3675_only(String _support_3675_only) {
		this._support_3675_only = _support_3675_only;
	}
	
	
}
