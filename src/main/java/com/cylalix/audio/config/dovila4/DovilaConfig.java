/*
 * Loads tuning values for two audio device types from XML, either from bundled assets or from a
 * caller's string, and pushes them into the audio driver. Values go to DovilaApi directly or,
 * after setDelegateClass, by reflection to same-named methods on a delegate class. autoConfigure
 * probes the 14700 type first and falls back to 3675, while applyDeviceConfig and
 * validateDeviceConfig apply one chosen type. All state is static and shared: the per-type cached
 * configs, currentDevice, configState and the delegate switch. doConfig is the step list that sets
 * configState to SUCCESS, which getConfigSummary requires before it returns anything.
 */
package com.cylalix.audio.config.dovila4;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.config.IV.VersionInfo;
import com.cylalix.audio.driver.core.V.DovilaApi;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DovilaConfig extends Activity {
	public final static int SUCCESS = 1;
	/**
	 * Device type codes passed to DovilaApi.initSDK and changeBaudrate and compared in every type
	 * switch; applyConfigXml documents that only 0 and 3 are accepted.
	 */
	private final static int DEVICE_3675 = 0;
	
	private final static int DEVICE_14700 = 3;
	
	private final static int ERROR_INVALID_TYPE = -2;
	private final static int ERROR = -1;
	private final static int RESULT_NONE = 2;
	
	/**
	 * Starts at ERROR, so getConfigSummary returns null until doConfig completes; only doConfig
	 * sets SUCCESS, and the failure paths of autoConfigure and the apply/validate methods set it
	 * back to ERROR.
	 */
	private static int configState = ERROR;
	
	/**
	 * Device type last chosen; getConfigSummary uses it to pick which asset to re-read, treating
	 * any value other than 0 as 14700.
	 */
	private static int currentDevice;
	
	/**
	 * Per-type cache filled by loadConfig and applyConfigXml; applyDeviceConfig and
	 * validateDeviceConfig prefer it over the asset, so a config set by applyConfigXml is used
	 * until it is replaced.
	 */
	private static MobileConfig config3675;
	private static MobileConfig config14700;
	
	private final static String CONFIG_3675_PATH = "V/mobileConfig3675.xml";
	private final static String CONFIG_14700_PATH = "V/mobileConfig14700.xml";
	private static final boolean flagEnabled = true;
	private static final boolean flagDisabled = false;

	/**
	 * When true, each apply helper calls the delegate class's method of the same name and
	 * signature instead of DovilaApi; only setDelegateClass and reset change it.
	 */
	private static boolean useDelegate = flagDisabled;
	private static Class delegateClass = null;

	
	/**
	 * Returns SUCCESS when a type accepts its baud-rate switch and doConfig passes, and ERROR when
	 * doConfig stops partway, with earlier steps left applied. Returns RESULT_NONE when neither
	 * type answers. A missing asset file surfaces as IOException.
	 */
	public static int autoConfigure(final Context context)throws IOException, ParserConfigurationException, SAXException {
		String model = Build.MODEL;
		//先尝试使用14700配置
		//若支持3675设备，且配置状态为"s",再使用3675配置
		int deviceType = DovilaConfig.DEVICE_14700;
		// The 3675 attempt is allowed only when the 14700 file loaded and its support_3675_only
		// value is "s" in any case; if that file gives null the flag stays false.
		boolean isSupport3675 = false;
		MobileConfig config = loadConfig(deviceType, context);
		//支持14700设备
		if(config != null) {
			isSupport3675 = "s".equals(config.get_support_3675_only().toLowerCase());
			
			// "n" means unset and falls back to 44100; otherwise the text is parsed, e.g. "48000"
			// gives 48000, and a non-numeric value throws NumberFormatException out of this
			// method.
			int sampleRate = "n".equals(config.getSampleRate()) ? 44100 : Integer.valueOf(config.getSampleRate()).intValue();
			DovilaApi.initSDK(deviceType, sampleRate);
			// initSDK must come before changeBaudrate for the same type; only a true result makes
			// this type current and applies the rest of the file.
			if(DovilaApi.changeBaudrate(deviceType)) { //切换波特率
				currentDevice = deviceType;
				return doConfig(config);
			}
		}
		
		//切换为3675
		deviceType = DovilaConfig.DEVICE_3675;
		// Loaded even when isSupport3675 is false, which still refreshes the config3675 cache.
		config = loadConfig(deviceType, context);
		if(isSupport3675){
			// Unlike the 14700 path, an unset sample rate skips this type altogether instead of
			// defaulting to 44100.
			if(config != null && !"n".equals(config.getSampleRate())){
				DovilaApi.initSDK(deviceType, Integer.valueOf(config.getSampleRate()).intValue());
				if(DovilaApi.changeBaudrate(deviceType)) { //切换波特率
					currentDevice = deviceType;
					return doConfig(config);
				}
			}
		}
		
		//都没有读到设备
		DovilaApi.initSDK(DEVICE_14700, 44100);
		// Reached when no type switched baud rate; the SDK has just been initialised as 14700 at
		// 44100 Hz, and configState is marked failed so getConfigSummary returns null.
		configState = ERROR;
		return RESULT_NONE;
	}
	
	/**
	 * 
	 * @description 验证MobileConfig
	 */
	protected static int validateConfig (MobileConfig config) {
		// Runs the same steps as doConfig in the same order, but without the response-delay steps
		// and without touching configState. Each "n" skips a step. The first helper returning
		// false ends with ERROR, while earlier steps stay applied.
		if (!config.getMinAmplitude().equals("n")) {
			if (!applyMinAmplitude(Integer.valueOf(config.getMinAmplitude()))) {
				return  ERROR;
			}
		}
		if (!config.getPCMBuffer().equals("n")) {
			if (!applyInitBuffer(Integer.valueOf(config.getPCMBuffer()))) {
				return  ERROR;
			}
		}
		if (!config.getSampleRate().equals("n")) {
			if (!applySampleRate(Integer.valueOf(config.getSampleRate()))) {
				return  ERROR;
			}
		}
		if (!config.getTimeout().equals("n")) {
			if (!applyTimeout(Integer.valueOf(config.getTimeout()))) {
				return  ERROR;
			}
		}
		if (!config.getPlayDelay().equals("n")) {
			if (!applyPlayDelay(Integer.valueOf(config.getPlayDelay()))) {
				return  ERROR;
			}
		}
		if (!config.getInitTrackArgs().equals("n")) {
			if (!applyInitTrackBuffer(Integer.valueOf(config.getInitTrackArgs()))) {
				return  ERROR;
			}
		}
		if (!config.getMaxAmplitude().equals("n")) {
			if (!applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))) {
				return  ERROR;
			}
		}
		if (!config.getPreLength().equals("n")) {
			if (!applyPreLength(Integer.valueOf(config.getPreLength()))) {
				return  ERROR;
			}
		}
		if (!config.getEndLength().equals("n")) {
			if (!applyEndLength(Integer.valueOf(config.getEndLength()))) {
				return  ERROR;
			}
		}		
		return SUCCESS;
	}
	
	/**
	 * Parses the bundled asset for the type with MobileConfigHandler, stores the result in that
	 * type's cache and returns it; any type other than 0 or 3 only logs and returns null.
	 */
	public static MobileConfig loadConfig(int deviceType, Context context)throws IOException, ParserConfigurationException, SAXException {
		AssetManager am = context.getAssets();
		
			if (deviceType == DEVICE_3675) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser parser = spf.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				MobileConfigHandler mchandler = new MobileConfigHandler();
				xmlReader.setContentHandler(mchandler);

					InputSource is = new InputSource(am.open(CONFIG_3675_PATH));
					xmlReader.parse(is); //This parses an XML document from am.open(...). It'll read the XML document in a stream-based manner, which saves memory used.

				// Overwrites the cache even when the handler produced null, in which case
				// applyDeviceConfig reads the asset again next time.
				config3675 = mchandler.getConfig();
				return config3675;
			} 
			else if (deviceType == DEVICE_14700) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser parser = spf.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				MobileConfigHandler mchandler = new MobileConfigHandler();
				xmlReader.setContentHandler(mchandler);
	
					InputSource is = new InputSource(am.open(CONFIG_14700_PATH));
					xmlReader.parse(is); //This parses an XML document from am.open(...). It'll read the XML document in a stream-based manner, which saves memory used.
	
				config14700 = mchandler.getConfig();
				return config14700;
			} 
			else {
				Log.d("DovilaConfig", "getConfigInfo finish...");
			}
				
		return null;
	}

	
	/**
	 * Same parsing as loadConfig but returns every entry the handler collected through getConfigs,
	 * leaving both caches untouched; unknown types give null.
	 */
	public static List getAllConfigInfo(int deviceType,Context context)
			throws IOException, ParserConfigurationException, SAXException {
		AssetManager am = context.getAssets();
		
			if (deviceType == DEVICE_3675) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser parser = spf.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				MobileConfigHandler mchandler = new MobileConfigHandler();
				xmlReader.setContentHandler(mchandler);

					InputSource is = new InputSource(am.open(CONFIG_3675_PATH));
					xmlReader.parse(is); //This parses an XML document from am.open(...). It'll read the XML document in a stream-based manner, which saves memory used.

				return mchandler.getConfigs();
			} 
			else if (deviceType == DEVICE_14700) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser parser = spf.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				MobileConfigHandler mchandler = new MobileConfigHandler();
				xmlReader.setContentHandler(mchandler);
	
					InputSource is = new InputSource(am.open(CONFIG_14700_PATH));
					xmlReader.parse(is); //This parses an XML document from am.open(...). It'll read the XML document in a stream-based manner, which saves memory used.
	
				return mchandler.getConfigs();
			} 
			else {
				Log.d("DovilaConfig", "getConfigInfo finish...");
			}
				
		return null;
	}
	
	/**
	 * Always reads the 3675 asset, whatever device is current; the string concatenation turns the
	 * handler's version value into text.
	 */
	public static String readVersionString(Context context)throws IOException, ParserConfigurationException, SAXException {
		AssetManager am = context.getAssets();
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser parser = spf.newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		MobileConfigHandler mchandler = new MobileConfigHandler();
		xmlReader.setContentHandler(mchandler);

		InputSource is = new InputSource(am.open(CONFIG_3675_PATH));
		xmlReader.parse(is); // This parses an XML document from am.open(...).
								// It'll read the XML document in a stream-based
								// manner, which saves memory used.

		return "" + mchandler.getVersion();
	}
	
	public static String getVersion(){
		// Fixed prefix joined to VersionInfo.VERSION_NAME; no asset is read.
		return "V1.00.00." + VersionInfo.VERSION_NAME; 
	}
	
	/**
	 * Sends later apply helper calls straight to DovilaApi again.
	 */
	public static void reset(){
		useDelegate = flagDisabled;
		delegateClass = null;
	}
	/**
	 * Later apply helpers look methods up with getDeclaredMethod, so they must be declared on this
	 * class itself. They are invoked with the class as receiver, which suits static methods;
	 * anything that throws is caught and makes the helper return false.
	 */
	public static void setDelegateClass(Class delegateClass){
		useDelegate = flagEnabled;
		DovilaConfig.delegateClass = delegateClass;
	}
	/**
	 * @param nDeviceType, 必须是0或者3
	 */
	public static void applyConfigXml(String xml, int nDeviceType, Context context) throws IOException, ParserConfigurationException, SAXException { 
		// Parses a caller-supplied XML string and stores it as the cache for the given type. When
		// its immediate value is exactly "true", it is applied at once through applyDeviceConfig,
		// which then picks up this cached config.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser parser = spf.newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		// the XML comes from the caller, so external entities are not resolved
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		MobileConfigHandler mchandler = new MobileConfigHandler();
		xmlReader.setContentHandler(mchandler);

		StringReader strR = new StringReader(xml);
		InputSource is = new InputSource(strR);
		xmlReader.parse(is);

		// Set before the type check, so a type other than 0 or 3 still becomes current although
		// nothing is cached or applied.
		currentDevice = nDeviceType;
		if (nDeviceType == DEVICE_3675) {
			config3675 = mchandler.getConfig();
			if(config3675 != null&&config3675.getImmediate().equals("true")) {
				applyDeviceConfig(nDeviceType, context);
			}
		} 
		else if (nDeviceType == DEVICE_14700) {
			config14700 = mchandler.getConfig();
			if(config14700 != null&&config14700.getImmediate().equals("true")) {
				applyDeviceConfig(nDeviceType, context);
			}
		} 
	}
	
	/**
	 * Prints 0 and touches none of the configuration state.
	 */
	public static void main (String args[]) 
	{ 
		System.out.print(0);
	} 
	/**
	 * Uses the cached config for the type or loads the asset, then runs doConfig with the driver
	 * timeout briefly at 1000. Returns doConfig's SUCCESS or ERROR, or ERROR_INVALID_TYPE for an
	 * unknown type. Returns RESULT_NONE when no config was found or doConfig threw.
	 */
	public static int applyDeviceConfig(int nDeviceType, Context context) throws IOException, ParserConfigurationException, SAXException {
		MobileConfig config = null;
		
		if(nDeviceType == DEVICE_3675) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			if (config3675 != null) {
				config = config3675;
			} else {
				config = loadConfig(nDeviceType, context);
			}
		} 
		else if(nDeviceType == DEVICE_14700){
			Log.d("DovilaConfig", "autoConfig 14700!");
			if (config14700 != null) {
				config = config14700;
			} else {
				config = loadConfig(nDeviceType, context);
			}
		}
		else {
			configState = ERROR;
			return ERROR_INVALID_TYPE;
		}
		
		currentDevice = nDeviceType;
		
		// Short timeout while the configuration commands run; the finally block restores 3000
		// whatever happens.
		DovilaApi.setTimeOut(1000);
		int result = ERROR;
		try {
			if (config != null) {
				// The value is assigned to result before finally runs, so finally can see whether
				// doConfig succeeded.
				return result = doConfig(config);
			}
		} catch(Exception e) {
			e.printStackTrace();
			
		} finally {
			DovilaApi.setTimeOut(3000);
			// After success the config's own timeout replaces the 3000 default, e.g. "2000" leaves
			// the driver at 2000; config is non-null here because result only becomes SUCCESS when
			// it was.
			if (result == SUCCESS && !config.getTimeout().equals("n")) applyTimeout(Integer.valueOf(config.getTimeout()));
		}
		// Only reached when config was null or doConfig threw, such as NumberFormatException from
		// a non-numeric value.
		configState = ERROR;
		return RESULT_NONE;
	}

	// 与applyDeviceConfig相同，但使用validateConfig
	public static int validateDeviceConfig(int nDeviceType, Context context) throws IOException, ParserConfigurationException, SAXException {
		MobileConfig config = null;
		
		if(nDeviceType == DEVICE_3675) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			if (config3675 != null) {
				config = config3675;
			} else {
				config = loadConfig(nDeviceType, context);
			}
		} 
		else if(nDeviceType == DEVICE_14700){
			Log.d("DovilaConfig", "autoConfig 14700!");
			if (config14700 != null) {
				config = config14700;
			} else {
				config = loadConfig(nDeviceType, context);
			}
		}
		else {
			configState = ERROR;
			return ERROR_INVALID_TYPE;
		}
		
		currentDevice = nDeviceType;
		
		// Same timeout bracket as applyDeviceConfig; because validateConfig never sets
		// configState, a SUCCESS here leaves getConfigSummary returning null unless doConfig
		// succeeded earlier.
		DovilaApi.setTimeOut(1000);
		int result = ERROR;
		try {
			if (config != null) {
				return result = validateConfig(config);
			}
		} catch(Exception e) {
			e.printStackTrace();
			
		} finally {
			DovilaApi.setTimeOut(3000);
			if (result == SUCCESS && !config.getTimeout().equals("n")) applyTimeout(Integer.valueOf(config.getTimeout()));
		}
		configState = ERROR;
		return RESULT_NONE;
	}

	
	/**
	 * Applies each set value in a fixed order, skipping "n". The first failing step returns ERROR
	 * with configState unchanged and earlier steps still in effect; only a full pass sets
	 * configState to SUCCESS.
	 */
	protected static int doConfig (MobileConfig config) {
		if (!config.getMinAmplitude().equals("n")) {
			if (!applyMinAmplitude(Integer.valueOf(config.getMinAmplitude()))) {
				return  ERROR;
			}
		}
		if (!config.getPCMBuffer().equals("n")) {
			if (!applyInitBuffer(Integer.valueOf(config.getPCMBuffer()))) {
				return  ERROR;
			}
		}
		if (!config.getSampleRate().equals("n")) {
			if (!applySampleRate(Integer.valueOf(config.getSampleRate()))) {
				return  ERROR;
			}
		}
		// This first response delay sends the same kind of set frame as the later one but, unlike
		// it, can fail the whole run.
		if (!config.getResponseDelayFir().equals("n")) {
			if (!applyResponseDelay(Integer.valueOf(config.getResponseDelayFir()))) {
				return  ERROR;
			}
		}
		if (!config.getTimeout().equals("n")) {
			if (!applyTimeout(Integer.valueOf(config.getTimeout()))) {
				return  ERROR;
			}
		}
		if (!config.getPlayDelay().equals("n")) {
			if (!applyPlayDelay(Integer.valueOf(config.getPlayDelay()))) {
				return  ERROR;
			}
		}
		if (!config.getInitTrackArgs().equals("n")) {
			if (!applyInitTrackBuffer(Integer.valueOf(config.getInitTrackArgs()))) {
				return  ERROR;
			}
		}
		if (!config.getMaxAmplitude().equals("n")) {
			if (!applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))) {
				return  ERROR;
			}
		}
		if (!config.getPreLength().equals("n")) {
			if (!applyPreLength(Integer.valueOf(config.getPreLength()))) {
				return  ERROR;
			}
		}
		if (!config.getEndLength().equals("n")) {
			if (!applyEndLength(Integer.valueOf(config.getEndLength()))) {
				return  ERROR;
			}
		}
		byte[] delayedResult = wrapCommand(new byte[0]);
		// The second response delay and the response pre-length are each sent twice, and their
		// results are ignored, so neither can make doConfig fail.
		for(int i = 0; i < 2; i++) {
		if (!config.getResponseDelay().equals("n")) {
			applyResponseDelay(Integer.valueOf(config.getResponseDelay()));
		}
		if (!config.getResponsePreLength().equals("n")) {
			applyResponsePreLength(Integer.valueOf(config.getResponsePreLength()));
		}
		}
		configState = SUCCESS;
		return  SUCCESS;
	}
	
	/**
	 * Returns null until a doConfig has succeeded. Otherwise it re-reads the current type's asset
	 * rather than the cached config, which also refreshes that cache. It returns eight raw strings
	 * in order: min amplitude, PCM buffer, sample rate, first response delay, timeout, play delay,
	 * track buffer args, max amplitude.
	 */
	public static String[] getConfigSummary(Context context) throws IOException, ParserConfigurationException, SAXException {
		if(configState == ERROR) {
			return null;
		} else {
			// Any current type other than 0 reads the 14700 file.
			if(currentDevice == DEVICE_3675) {
				MobileConfig config = loadConfig(DEVICE_3675, context);
			String[] summays = {
				config.getMinAmplitude(), 
				config.getPCMBuffer(),
				config.getSampleRate(),
				config.getResponseDelayFir(),
				config.getTimeout(),
				config.getPlayDelay(),
				config.getInitTrackArgs(),
				config.getMaxAmplitude()};
				return summays;
			} 
			else {
			MobileConfig config = loadConfig(DEVICE_14700, context);
				String[] summays = {
					config.getMinAmplitude(), 
					config.getPCMBuffer(),
					config.getSampleRate(),
					config.getResponseDelayFir(),
					config.getTimeout(),
					config.getPlayDelay(),
					config.getInitTrackArgs(),
					config.getMaxAmplitude()};
					return summays;
			}
		}
	}

	
	/**
	 * Pattern shared by the setter helpers: a direct DovilaApi call when no delegate is set,
	 * otherwise reflection on the delegate. Any exception, including a missing delegate method, is
	 * printed and turned into false.
	 */
	private static boolean applyMinAmplitude(int minAmplitude) {
		try {
			if (!useDelegate) {
				DovilaApi.setMinAvailableAmplitude(minAmplitude);
				return true;
			}
			if (useDelegate) {
				Method m = delegateClass.getDeclaredMethod("setMinAvailableAmplitude", new Class[] {int.class});
				m.invoke(delegateClass, minAmplitude);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private static boolean applyMaxAmplitude(int maxAmplitude) {
		try {
			if (!useDelegate) {
				DovilaApi.setMaxAmplitude(maxAmplitude);
				return true;
			}
			if (useDelegate) {
				Method m = delegateClass.getDeclaredMethod("setMaxAmplitude", new Class[] {int.class});
				m.invoke(delegateClass, maxAmplitude);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Stores the new buffer argument and then restarts audio with uninitAudio followed by
	 * initAudio so the value takes effect; the delegate path repeats the same three calls in the
	 * same order.
	 */
	private static boolean applyInitBuffer(int initBufferArgs) {
		try {
			if (!useDelegate) {
				DovilaApi.setInitBufferArgs(initBufferArgs);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();				
				return true;
			}
			if (useDelegate) {
				Method m = delegateClass.getDeclaredMethod("setInitBufferArgs", new Class[] {int.class});
				m.invoke(delegateClass, initBufferArgs);
				m = delegateClass.getDeclaredMethod("uninitAudio", new Class[] {});
				m.invoke(delegateClass);
				m = delegateClass.getDeclaredMethod("initAudio", new Class[] {});
				m.invoke(delegateClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Same restart sequence as applyInitBuffer, for the track buffer argument.
	 */
	private static boolean applyInitTrackBuffer(int initTrackBufferArgs) {
		try {
			if (!useDelegate) {
				DovilaApi.setInitTrackBufferArgs(initTrackBufferArgs);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();				
				return true;
			}
			if (useDelegate) {
				Method m = delegateClass.getDeclaredMethod("setInitTrackBufferArgs", new Class[] {int.class});
				m.invoke(delegateClass, initTrackBufferArgs);
				m = delegateClass.getDeclaredMethod("uninitAudio", new Class[] {});
				m.invoke(delegateClass);
				m = delegateClass.getDeclaredMethod("initAudio", new Class[] {});
				m.invoke(delegateClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * The rate goes straight to changeSampleRate; no audio restart is done here.
	 */
	private static boolean applySampleRate(int sampleRate) {
		try {
			if (!useDelegate) {
				DovilaApi.changeSampleRate(sampleRate);
				return true;
			}
			if (useDelegate) {
				Method m = delegateClass.getDeclaredMethod("changeSampleRate", new Class[] {int.class});
				m.invoke(delegateClass, sampleRate);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Sends a 7-byte set frame with function code 0 and the delay in the last two bytes, e.g. 300
	 * becomes f0 c6 00 00 02 01 2c. Success means transCommand reported more than zero bytes.
	 */
	private static boolean applyResponseDelay(int responseDelay) {
		System.out.println("call setResponseDelay(" + responseDelay + ")");
		int transferLen = 0;
		try {
			byte[] output = new byte[7];
			byte[] invoke = new byte[7];
			fillSetCommand(invoke, 0, responseDelay);
			if (!useDelegate) {
				transferLen = DovilaApi.transCommand(invoke, invoke.length,
						output);
			} else if (useDelegate) {
				Method m = delegateClass.getDeclaredMethod("transCommand", new Class[] {
                         byte[].class, int.class, byte[].class });
				transferLen = ((Integer) m.invoke(delegateClass,
						invoke, invoke.length, output)).intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return transferLen > 0;
	}

	/**
	 * Besides doConfig and validateConfig, the apply/validate device methods call this after
	 * success to replace the temporary 3000 timeout.
	 */
	private static boolean applyTimeout(int timeout) {
		try {
			if (!useDelegate) {
				DovilaApi.setTimeOut(timeout);
				return  true;
			}
			if (useDelegate) {
				Method m = delegateClass.getDeclaredMethod("setTimeOut", new Class[] {int.class});
				m.invoke(delegateClass, timeout);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}


	private static boolean applyPlayDelay(int playDelay) {
		try {
			if (!useDelegate) {
				DovilaApi.setPlayDelay(playDelay);
				return  true;
			}
			if (useDelegate) {
				Method m = delegateClass.getDeclaredMethod("setPlayDelay", new Class[] {int.class});
				m.invoke(delegateClass, playDelay);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}


	private static boolean applyPreLength(int preLength) {
		try {
			if (!useDelegate) {
				DovilaApi.setPreLength(preLength);
				return  true;
			}
			if (useDelegate) {
				Method m = delegateClass.getDeclaredMethod("setPreLength", new Class[] {int.class});
				m.invoke(delegateClass, preLength);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Sends a get frame whose code is the configured value itself, with a 260-byte reply buffer;
	 * the frame is built outside the try, and success again means a positive transfer length.
	 */
	private static boolean applyResponsePreLength(int responsePreLength) {
		System.out.println("call setResponsePreLength(" + responsePreLength + ")");
		int transferLen = 0;
		byte[] output = new byte[260];
		byte[] invoke = buildGetCommand(responsePreLength);
		try {
			if (!useDelegate) {
				transferLen = DovilaApi.transCommand(invoke, invoke.length, output);
			} else if (useDelegate) {
				Method m = delegateClass.getDeclaredMethod("transCommand", new Class[] {
                       byte[].class, int.class, byte[].class });
				transferLen = ((Integer)m.invoke(delegateClass, invoke, invoke.length, output)).intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return transferLen > 0;
	}
	
	/**
	 * Last numeric step of doConfig and validateConfig, with the same direct-or-delegate pattern.
	 */
	private static boolean applyEndLength(int endLength) {
		try {
			if (!useDelegate) {
				DovilaApi.setEndLength(endLength);
				return  true;
			}
			if (useDelegate) {
				Method m = delegateClass.getDeclaredMethod("setEndLength", new Class[] {int.class});
				m.invoke(delegateClass, endLength);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Prefixes a payload with a 5-byte header ending in its length. The length is cast to a byte,
	 * so only its low 8 bits are kept; e.g. a 300-byte payload records 44.
	 */
	public static byte[] wrapCommand(byte[] cmd) {
		byte[] ret = new byte[5 + cmd.length];
		ret[0] = (byte)0xf0;
		ret[1] = (byte)0xc3;
		ret[2] = (byte)0x00;
		ret[3] = (byte)0x00;
		ret[4] = (byte)cmd.length;
		for(int i = 0; i < cmd.length; i++) {
			ret[5 + i] = cmd[i];
		}
		return ret;
	}
	
	/**
	 * Builds a 7-byte get frame whose two-byte payload holds funcCode big-endian, e.g. 0x1234 ends
	 * in 12 34; codes above 0xffff lose their upper bits.
	 */
	public static byte[] buildGetCommand(int funcCode) {
		byte[] cmd = new byte[7];
		cmd[0] = (byte)0xf0;
		cmd[1] = (byte)0xc7;
		cmd[2] = (byte)0x00;
		cmd[3] = (byte)0x00;
		cmd[4] = (byte)0x02;
		// Both branches give the same bytes for 0 to 0xff; a negative code takes this branch and
		// keeps only its low byte, e.g. -1 gives 00 ff.
		if(funcCode < 0xff) {
			cmd[5] = (byte)0x00;
			cmd[6] = (byte)funcCode;
		} else {
			cmd[5] = (byte)((funcCode >> 8) & 0xff);
			cmd[6] = (byte)(funcCode & 0xff);
		}
		return cmd;
	}

	/**
	 * Same layout as buildGetCommand with second byte c6 instead of c7, the same byte
	 * fillSetCommand writes.
	 */
	public static byte[] buildSetCommand(int funcCode) {
		byte[] cmd = new byte[7];
		cmd[0] = (byte)0xf0;
		cmd[1] = (byte)0xc6;
		cmd[2] = (byte)0x00;
		cmd[3] = (byte)0x00;
		cmd[4] = (byte)0x02;
		if(funcCode < 0xff) {
			cmd[5] = (byte)0x00;
			cmd[6] = (byte)funcCode;
		} else {
			cmd[5] = (byte)((funcCode >> 8) & 0xff);
			cmd[6] = (byte)(funcCode & 0xff);
		}
		return cmd;
	}
	
	/**
	 * Writes in place into a caller array of at least 7 bytes; unlike buildSetCommand, the
	 * function code goes in byte 3 and the value in bytes 5 and 6.
	 */
	private static void fillSetCommand(byte[] cmd, int funcCode, int value) {
		cmd[0] = (byte)0xf0;
		cmd[1] = (byte)0xc6;
		cmd[2] = (byte)0x00;
		cmd[3] = (byte)funcCode;
		cmd[4] = (byte)0x02;
		if(value < 0xff) {
			cmd[5] = (byte)0x00;
			cmd[6] = (byte)value;
		} else {
			cmd[5] = (byte)((value >> 8) & 0xff);
			cmd[6] = (byte)(value & 0xff);
		}
	}

}
