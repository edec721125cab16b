/*
 * Holds one device configuration parsed from XML. Every setting is kept as a string, so
 * DovilaConfig can treat the value "n" as not set and parse the rest with Integer.valueOf. All
 * getters and setters are plain field access except getPreLength, which raises small numeric
 * values to 10 and stores the raised value.
 */
package com.cylalix.audio.config.mobile2;

public class MobileConfig {
   private String deviceType;
   private String factory;
   private String EndLength;
   /**
    * Read by autoConfig, which compares its lowercased value to "s" to decide whether mode 3675
    * may be tried.
    */
   private String  _support_3675_only;
   /**
    * loadConfigFromString applies the config at once only when this is exactly "true".
    */
   private String immediate;
   private String InitTrackArgs;
   private String MaxAmplitude;
   private String MinAmplitude;
   private String model;
   private String PCMBuffer;
   private String PlayDelay;
   private String PreLength;
   private String ResponseDelay;
   private String ResponseDelayFir;
   private String ResponsePreLength;
   private String SampleRate;
   private String Timeout;

   public String getDeviceType() {
      return this.deviceType;
   }

   public String getEndLength() {
      return this.EndLength;
   }

   public String getFactory() {
      return this.factory;
   }

   public String getImmediate() {
      return this.immediate;
   }

   public String getInitTrackArgs() {
      return this.InitTrackArgs;
   }

   public String getMaxAmplitude() {
      return this.MaxAmplitude;
   }

   public String getMinAmplitude() {
      return this.MinAmplitude;
   }

   public String getModel() {
      return this.model;
   }

   public String getPCMBuffer() {
      return this.PCMBuffer;
   }

   public String getPlayDelay() {
      return this.PlayDelay;
   }

   /**
    * Raises any numeric value below 10 to 10 and writes it back, so "4" becomes "10" for this and
    * later calls while "25" is kept. A non-numeric value such as "n", or null, makes
    * Integer.valueOf throw; the exception is swallowed and the value is returned unchanged.
    */
   public String getPreLength() {
      try {
         if (Integer.valueOf(this.PreLength).intValue() < 10) {
            this.PreLength = "10";
         }
      } catch (Exception e) {
      }
      return this.PreLength;
   }

   public String getResponseDelay() {
      return this.ResponseDelay;
   }

   public String getResponseDelayFir() {
      return this.ResponseDelayFir;
   }

   public String getResponsePreLength() {
      return this.ResponsePreLength;
   }

   public String getSampleRate() {
      return this.SampleRate;
   }

   public String getTimeout() {
      return this.Timeout;
   }

   public void setDeviceType(String arg) {
      this.deviceType = arg;
   }

   public void setEndLength(String arg) {
      this.EndLength = arg;
   }

   public void setFactory(String arg) {
      this.factory = arg;
   }

   public void setImmediate(String arg) {
      this.immediate = arg;
   }

   public void setInitTrackArgs(String arg) {
      this.InitTrackArgs = arg;
   }

   public void setMaxAmplitude(String arg) {
      this.MaxAmplitude = arg;
   }

   public void setMinAmplitude(String arg) {
      this.MinAmplitude = arg;
   }

   public void setModel(String arg) {
      this.model = arg;
   }

   public void setPCMBuffer(String arg) {
      this.PCMBuffer = arg;
   }

   public void setPlayDelay(String arg) {
      this.PlayDelay = arg;
   }

   public void setPreLength(String arg) {
      this.PreLength = arg;
   }

   public void setResponseDelay(String arg) {
      this.ResponseDelay = arg;
   }

   public void setResponseDelayFir(String arg) {
      this.ResponseDelayFir = arg;
   }

   public void setResponsePreLength(String arg) {
      this.ResponsePreLength = arg;
   }

   public void setSampleRate(String arg) {
      this.SampleRate = arg;
   }

   public void setTimeout(String arg) {
      this.Timeout = arg;
   }

    public String get_support_3675_only() {
        return this._support_3675_only;
    }

    public void set_support_3675_only(String sp3675) {
        this._support_3675_only = sp3675;
    }
}
