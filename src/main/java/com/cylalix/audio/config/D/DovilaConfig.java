/*
 * Chooses and applies per-phone audio link settings for two device types, coded 0 (3675) and 3
 * (14700), each with its own XML asset. Settings come from XML, either a bundled asset or a
 * caller's string, which MobileConfigHandler parses into a MobileConfig for the entry whose model
 * matches Build.MODEL. The result is cached per type in static fields. doConfig and validateConfig
 * push each field whose text is not "n" to DovilaApi, stopping at the first failure; after
 * setProxyClass they call the proxy class by reflection instead. All state is static, and
 * lastResult and currentType record the last run for getConfigValues.
 */
package com.cylalix.audio.config.D;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.cylalix.audio.driver.core.D.DovilaApi;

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

	/**
	 * Asset paths opened through AssetManager; each file is parsed for mobile entries keyed by a
	 * model attribute.
	 */
	private static final String CONFIG_3675_PATH = "D/mobileConfig3675.xml";
	private static final String CONFIG_14700_PATH = "D/mobileConfig14700.xml";

	/**
	 * Per-type caches, replaced by every parse of that type (loadConfig, getAllConfigInfo,
	 * loadConfigFromString) and read first by autoConfigType and autoConfigAndValidate; null means
	 * not parsed yet or no entry matched this phone's model.
	 */
	private static MobileConfig config3675 = null;
	private static MobileConfig config14700 = null;

	/**
	 * When true, every apply and send helper calls same-named static methods on proxyClass by
	 * reflection instead of DovilaApi; set by setProxyClass and cleared by resetProxy.
	 */
	private static boolean useProxy;
	private static Class proxyClass;

	/**
	 * Type chosen by the last configure call; it starts at 0, which equals TYPE_3675, and
	 * getConfigValues reads any value other than 0 as 14700.
	 */
	private static int currentType;

	/**
	 * Type codes accepted by the public methods; any other int is rejected with ERROR_INVALID_TYPE
	 * or yields null.
	 */
	private static final int TYPE_3675 = 0;

	private static final int TYPE_14700 = 3;

	/**
	 * SUCCESS (1) is the only success value; ERROR_NO_CONFIG is positive (2), so callers must
	 * compare with SUCCESS rather than test the sign.
	 */
	private static final int ERROR_INVALID_TYPE = -2;
	private static final int ERROR = -1;

	public static final int SUCCESS = 1;

	private static final int ERROR_NO_CONFIG = 2;

	/**
	 * Set to SUCCESS only when doConfig completes and back to ERROR by any failed lookup; an ERROR
	 * return from doConfig leaves it unchanged, and getConfigValues returns null while it is
	 * ERROR.
	 */
	private static int lastResult = ERROR;

	private static final boolean DEBUG_ENABLED = false;

	/**
	 * Enables the Log and System.out traces in the configure and send paths.
	 */
	private static final boolean VERBOSE = true;

	/**
	 * 自动配置接口
	 * 
	 * @param context
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static int autoConfig(Context context)
			throws IOException, ParserConfigurationException, SAXException {
		// Tries 14700 first: it loads that asset, starts the SDK at the entry's rate (44100 when
		// the entry says "n"), and applies the entry only if changeBaudrate succeeds.
		String mPhoneModel = Build.MODEL;
		boolean is3675Supported = false;
		MobileConfig config = loadConfig(TYPE_14700, context);
		if (config != null) {
			// The 3675 fallback is allowed only when the 14700 entry sets _support_3675_only to
			// "s" in any letter case; with no 14700 entry the flag stays false and the fallback is
			// skipped.
			is3675Supported = "s".equals(config.get_support_3675_only()
					.toLowerCase());
			int sample_rate = 44100;
			if (!"n".equals(config.getSampleRate())) {
				// Text other than "n" that is not a number makes Integer.valueOf throw
				// NumberFormatException, which propagates to the caller.
				sample_rate = Integer.valueOf(config.getSampleRate()).intValue();
			}
			DovilaApi.initSDK(TYPE_14700, sample_rate);
			if (DovilaApi.changeBaudrate(TYPE_14700)) {
				currentType = TYPE_14700;
				return doConfig(config);
			}
		}

		// The 3675 asset is parsed even when the fallback is not allowed, which still replaces
		// config3675.
		config = loadConfig(TYPE_3675, context);
		if (is3675Supported && config != null) {
			// Unlike the 14700 path, a 3675 entry whose sample rate is "n" is not tried at all,
			// since no default rate is used here.
			if (!"n".equals(config.getSampleRate())) {
				DovilaApi.initSDK(TYPE_3675, Integer.valueOf(
						config.getSampleRate()).intValue());
				if (DovilaApi.changeBaudrate(TYPE_3675)) {
					currentType = TYPE_3675;
					return doConfig(config);
				}
			}
		}
		// Reached when neither type was applied, including when a 14700 entry exists but
		// changeBaudrate failed; the SDK is left initialized as 14700 at 44100 and the caller gets
		// ERROR_NO_CONFIG (2), not ERROR.
		DovilaApi.initSDK(TYPE_14700, 44100);
		lastResult = ERROR;
		return ERROR_NO_CONFIG;
	}

	/**
	 * 根据不同设备类型（3675，14700）来自动配置
	 * 
	 * @param type
	 * @param context
	 *            - 类似this
	 * @return 返回配置是否成功
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static int autoConfigType(int type, Context context)
			throws IOException, ParserConfigurationException, SAXException {
		// Uses the cached entry for the type when present, so an entry supplied by
		// loadConfigFromString takes the place of the asset; otherwise it parses the asset.
		MobileConfig config = null;
		if (type == TYPE_3675) {
			if (VERBOSE) {
				Log.d("DovilaConfig", "autoConfig 3675!");
			}
			if (config3675 != null) {
				config = config3675;
			} else {
				config = loadConfig(type, context);
			}
		} else if (type == TYPE_14700) {
			if (VERBOSE) {
				Log.d("DovilaConfig", "autoConfig 14700!");
			}
			if (config14700 != null) {
				config = config14700;
			} else {
				config = loadConfig(type, context);
			}
		} else {
			lastResult = ERROR;
			return ERROR_INVALID_TYPE;
		}
		// currentType is set before the null check, so a type with no matching entry still becomes
		// current.
		currentType = type;
		if (config != null) {
			// doConfig's code is returned unchanged; on ERROR, lastResult keeps its previous
			// value.
			return doConfig(config);
		}else{
			lastResult = ERROR;
			return ERROR_NO_CONFIG;
		}
	}

	/**
	 * 配置的具体实现
	 * 
	 * @param config
	 * @return
	 */
	protected static int doConfig(MobileConfig config) {
		// Applies the fields in a fixed order and returns ERROR at the first step that fails,
		// leaving earlier steps already applied. A field whose text is "n" is skipped. Each value
		// is parsed before its helper runs, so non-numeric text throws NumberFormatException out
		// of this method, and a null field, whose element was absent from the entry, throws
		// NullPointerException.
		if (!(config.getMinAmplitude().equals("n"))) {
			if (!applyMinAmplitude(Integer.valueOf(config.getMinAmplitude())
					.intValue())) {
				return ERROR;
			}
		}
		// Changing the PCM buffer also restarts audio (uninitAudio, then initAudio) inside the
		// helper.
		if (!(config.getPCMBuffer().equals("n"))) {
			if (!applyInitBufferArgs(Integer.valueOf(config.getPCMBuffer())
					.intValue())) {
				return ERROR;
			}
		}
		if (!(config.getSampleRate().equals("n"))) {
			if (!applySampleRate(Integer.valueOf(config.getSampleRate())
					.intValue())) {
				return ERROR;
			}
		}
		// The first response delay is sent as a command frame; a transCommand result of 0 or less
		// counts as failure.
		if (!(config.getResponseDelayFir().equals("n"))) {
			if (!applyResponseDelay(Integer.valueOf(
					config.getResponseDelayFir()).intValue())) {
				return ERROR;
			}
		}
		if (!(config.getTimeout().equals("n"))) {
			if (!applyTimeout(Integer.valueOf(config.getTimeout()).intValue())) {
				return ERROR;
			}
		}
		if (!(config.getPlayDelay().equals("n"))) {
			if (!applyPlayDelay(Integer.valueOf(config.getPlayDelay())
					.intValue())) {
				return ERROR;
			}
		}
		if (!(config.getInitTrackArgs().equals("n"))) {
			if (!applyInitTrackBufferArgs(Integer.valueOf(
					config.getInitTrackArgs()).intValue())) {
				return ERROR;
			}
		}
		if (!(config.getMaxAmplitude().equals("n"))) {
			if (!applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude())
					.intValue())) {
				return ERROR;
			}
		}
		// getPreLength raises numbers below 10 to 10, e.g. a configured 4 is sent as 10.
		if (!(config.getPreLength().equals("n"))) {
			if (!applyPreLength(Integer.valueOf(config.getPreLength())
					.intValue())) {
				return ERROR;
			}
		}
		if (!(config.getEndLength().equals("n"))) {
			if (!applyEndLength(Integer.valueOf(config.getEndLength())
					.intValue())) {
				return ERROR;
			}
		}
		byte[] result = new byte[0];
		byte[] dataToSend = wrapCommand(result);
		// The response delay and response pre-length commands are each sent twice, and their
		// results are not checked, so a failed send here still ends in SUCCESS.
		for (int i = 0; i < 2; i++) {
			if (!(config.getResponseDelay().equals("n"))) {
				applyResponseDelay(Integer.valueOf(config.getResponseDelay())
						.intValue());
			}
			if (!(config.getResponsePreLength().equals("n"))) {
				sendResponsePreLength(Integer.valueOf(
						config.getResponsePreLength()).intValue());
			}
		}
		// Only this point sets lastResult to SUCCESS, which lets getConfigValues return data.
		lastResult = SUCCESS;
		return SUCCESS;
	}

	/**
	 * 配置的具体实现
	 * 
	 * @param config
	 * @return
	 */
	protected static int validateConfig(MobileConfig config) {
		// Runs the same steps as doConfig in the same order but without ResponseDelayFir and the
		// repeated response commands. It does not touch lastResult, so a SUCCESS here does not
		// make getConfigValues return data.
		if (!(config.getMinAmplitude().equals("n"))) {
			if (!applyMinAmplitude(Integer.valueOf(config.getMinAmplitude())
					.intValue())) {
				return ERROR;
			}
		}
		if (!(config.getPCMBuffer().equals("n"))) {
			if (!applyInitBufferArgs(Integer.valueOf(config.getPCMBuffer())
					.intValue())) {
				return ERROR;
			}
		}
		if (!(config.getSampleRate().equals("n"))) {
			if (!applySampleRate(Integer.valueOf(config.getSampleRate())
					.intValue())) {
				return ERROR;
			}
		}
		if (!(config.getTimeout().equals("n"))) {
			if (!applyTimeout(Integer.valueOf(config.getTimeout()).intValue())) {
				return ERROR;
			}
		}
		if (!(config.getPlayDelay().equals("n"))) {
			if (!applyPlayDelay(Integer.valueOf(config.getPlayDelay())
					.intValue())) {
				return ERROR;
			}
		}
		if (!(config.getInitTrackArgs().equals("n"))) {
			if (!applyInitTrackBufferArgs(Integer.valueOf(
					config.getInitTrackArgs()).intValue())) {
				return ERROR;
			}
		}
		if (!(config.getMaxAmplitude().equals("n"))) {
			if (!applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude())
					.intValue())) {
				return ERROR;
			}
		}
		if (!(config.getPreLength().equals("n"))) {
			if (!applyPreLength(Integer.valueOf(config.getPreLength())
					.intValue())) {
				return ERROR;
			}
		}
		if (!(config.getEndLength().equals("n"))) {
			if (!applyEndLength(Integer.valueOf(config.getEndLength())
					.intValue())) {
				return ERROR;
			}
		}

		return SUCCESS;
	}

	/**
	 * 加载配置信息
	 * 
	 * @param type
	 * @param context
	 * @return
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static MobileConfig loadConfig(int type, Context context)
			throws IOException, ParserConfigurationException, SAXException {
		// Parses the asset for the type with a fresh namespace-aware SAX reader and returns the
		// handler's last entry matching Build.MODEL, or null when none matches or the type is
		// unknown. The result also replaces that type's cache, even when it is null.
		MobileConfig config = null;
		AssetManager manager = context.getAssets();
		if (type == TYPE_3675) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			MobileConfigHandler handler = new MobileConfigHandler();
			reader.setContentHandler(handler);
			// AssetManager.open throws IOException if the asset is missing, and the exception
			// propagates.
			InputSource is = new InputSource(manager.open(CONFIG_3675_PATH));
			reader.parse(is);
			config3675 = handler.getConfig();
			config = config3675;
		} else if (type == TYPE_14700) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			MobileConfigHandler handler = new MobileConfigHandler();
			reader.setContentHandler(handler);
			InputSource is = new InputSource(manager.open(CONFIG_14700_PATH));
			reader.parse(is);
			config14700 = handler.getConfig();
			config = config14700;
		} else {
			Log.d("DovilaConfig", "getConfigInfo finish...");
		}
		return config;
	}

	/**
	 * Any exception from the direct call or from reflection (method missing, wrong signature,
	 * invocation failure) is caught, printed and reported as false.
	 */
	private static boolean applyMinAmplitude(int minAmplitude) {
		boolean result = true;
		try {
			if (!useProxy) {
				DovilaApi.setMinAvailableAmplitude(minAmplitude);
			} else {
				if (useProxy) {
					// The class object is passed as the receiver; Method.invoke ignores the
					// receiver for static methods, so the proxy must declare this as a static
					// method taking one int.
					Method method = proxyClass.getDeclaredMethod(
							"setMinAvailableAmplitude",
							new Class[] { Integer.TYPE });
					method.invoke(proxyClass,
							new Object[] { Integer.valueOf(minAmplitude) });
				}
			}
		} catch (Exception e) {
			result = false;
			ThrowableExtension.printStackTrace(e);
		}
		return result;
	}

	/**
	 * The new size takes effect by setting it and then restarting audio with uninitAudio followed
	 * by initAudio; the proxy path makes the same three calls in the same order.
	 */
	private static boolean applyInitBufferArgs(int bufferBlockSize) {
		boolean result = true;
		try {
			if (!useProxy) {
				DovilaApi.setInitBufferArgs(bufferBlockSize);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			} else if (useProxy) {
				Method method = proxyClass.getDeclaredMethod("setInitBufferArgs", new Class[]{Integer.TYPE});
				method.invoke(proxyClass, new Object[] {Integer.valueOf(bufferBlockSize)});
				Method method1 = proxyClass.getDeclaredMethod("uninitAudio");
				method1.invoke(proxyClass);
				Method method2 = proxyClass.getDeclaredMethod("initAudio");
				method2.invoke(proxyClass);
			}
		} catch (Exception e) {
			result = false;
			ThrowableExtension.printStackTrace(e);
		}
		return result;
	}

	private static boolean applySampleRate(int sampleRate) {
		boolean result = true;
		try {
			if (!useProxy) {
				DovilaApi.changeSampleRate(sampleRate);
			} else if (useProxy) {
				Method method = proxyClass.getDeclaredMethod("changeSampleRate", new Class[]{Integer.TYPE});
				method.invoke(proxyClass, new Object[]{Integer.valueOf(sampleRate)});
			}
		} catch (Exception e) {
			result = false;
			ThrowableExtension.printStackTrace(e);
		}
		return result;
	}

	private static boolean applyResponseDelay(int delay) {
		if (VERBOSE) {
			System.out.println("call setResponseDelay(" + delay + ")");
		}
		// Sends the delay as a 7-byte frame built by fillCommandFrame with type 0 and reads the
		// reply into a 7-byte buffer. Success means transCommand returned a positive count; an
		// exception maps to -1 and so to false.
		int transResult = 1;
		try {
			byte[] dataToSend = new byte[7];
			byte[] result = new byte[7];
			fillCommandFrame(dataToSend, 0, delay);
			if (!useProxy) {
				transResult = DovilaApi.transCommand(dataToSend,
						dataToSend.length, result);
			} else if (useProxy) {
				Method method = proxyClass.getDeclaredMethod("transCommand",
						new Class[] { byte[].class, Integer.TYPE, byte[].class });
				transResult = ((Integer) method.invoke(proxyClass, new Object[] {
						dataToSend, Integer.valueOf(dataToSend.length), result }))
						.intValue();
			}
		} catch (Exception e) {
			transResult = -1;
			ThrowableExtension.printStackTrace(e);
		}
		return (transResult > 0);
	}

	private static boolean applyTimeout(int timeout) {
		boolean result = true;
		try {
			if (!useProxy) {
				DovilaApi.setTimeOut(timeout);
			} else if (useProxy) {
				Method method = proxyClass.getDeclaredMethod("setTimeOut",
						new Class[] { Integer.TYPE });
				method.invoke(proxyClass, new Object[] { Integer.valueOf(timeout) });
			}
		} catch (Exception e) {
			result = false;
			ThrowableExtension.printStackTrace(e);
		}
		return result;
	}

	private static boolean applyPlayDelay(int playDelay) {
		boolean result = true;
		try {
			if (!useProxy) {
				DovilaApi.setPlayDelay(playDelay);
			} else if (useProxy) {
				Method method = proxyClass.getDeclaredMethod("setPlayDelay",
						new Class[] { Integer.TYPE });
				method.invoke(proxyClass, new Object[] { Integer.valueOf(playDelay) });
			}
		} catch (Exception e) {
			result = false;
			ThrowableExtension.printStackTrace(e);
		}
		return result;
	}

	/**
	 * Same restart sequence as applyInitBufferArgs, so audio is reinitialized twice when an entry
	 * sets both buffer fields.
	 */
	private static boolean applyInitTrackBufferArgs(int trackBufferSize) {
		boolean result = true;
		try {
			if (!useProxy) {
				DovilaApi.setInitTrackBufferArgs(trackBufferSize);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			} else if (useProxy) {
				Method method = proxyClass.getDeclaredMethod("setInitTrackBufferArgs", new Class[] {Integer.TYPE});
				method.invoke(proxyClass, new Object[] {Integer.valueOf(trackBufferSize)});
				method = proxyClass.getDeclaredMethod("uninitAudio");
				method.invoke(proxyClass);
				method = proxyClass.getDeclaredMethod("initAudio");
				method.invoke(proxyClass);
			}
		} catch (Exception e) {
			result = false;
			ThrowableExtension.printStackTrace(e);
		}
		return result;
	}

	private static boolean applyMaxAmplitude(int maxAmplitude) {
		boolean result = true;
		try {
			if (!useProxy) {
				DovilaApi.setMaxAmplitude(maxAmplitude);
			} else if (useProxy) {
				Method method = proxyClass.getDeclaredMethod("setMaxAmplitude",
						new Class[] { Integer.TYPE });
				method.invoke(proxyClass,
						new Object[] { Integer.valueOf(maxAmplitude) });
			}
		} catch (Exception e) {
			result = false;
			ThrowableExtension.printStackTrace(e);
		}
		return result;
	}

	private static boolean applyPreLength(int preLength) {
		boolean result = true;
		try {
			if (!useProxy) {
				DovilaApi.setPreLength(preLength);
			} else if (useProxy) {
				Method method = proxyClass.getDeclaredMethod("setPreLength", new Class[]{Integer.TYPE});
				method.invoke(proxyClass, new Object[]{Integer.valueOf(preLength)});
			}
		} catch (Exception e) {
			result = false;
			ThrowableExtension.printStackTrace(e);
		}
		return result;
	}

	private static boolean applyEndLength(int endLength) {
		boolean result = true;
		try {
			if (!useProxy) {
				DovilaApi.setEndLength(endLength);
			} else if (useProxy) {
				Method method = proxyClass.getDeclaredMethod("setEndLength",
						new Class[] { Integer.TYPE });
				method.invoke(proxyClass,
						new Object[] { Integer.valueOf(endLength) });
			}
		} catch (Exception e) {
			result = false;
			ThrowableExtension.printStackTrace(e);
		}
		return result;
	}

	private static boolean sendResponsePreLength(int preLength) {
		if (VERBOSE) {
			System.out.println("call setResponsePreLength(" + preLength + ")");
		}
		// Sends a frame from buildReadCommand and reserves 260 bytes for the reply; the reply
		// bytes are not used, only whether transCommand returned a positive count.
		int transResult = 1;
		byte[] result = new byte[260];
		byte[] dataToSend = buildReadCommand(preLength);
		try {
			if (!useProxy) {
				transResult = DovilaApi.transCommand(dataToSend,
						dataToSend.length, result);
			} else if (useProxy) {
				Method method = proxyClass.getDeclaredMethod("transCommand",
						new Class[] { byte[].class, Integer.TYPE, byte[].class });
				transResult = ((Integer) method.invoke(proxyClass, new Object[] {
						dataToSend, Integer.valueOf(dataToSend.length), result }))
						.intValue();
			}
		} catch (Exception e) {
			transResult = -1;
			ThrowableExtension.printStackTrace(e);
		}
		return (transResult > 0);
	}

	public static void resetProxy() {
		// Restores direct DovilaApi calls for all helpers.
		useProxy = false;
		proxyClass = null;
	}

	public static void setProxyClass(Class object) {
		// Switches every helper to reflective calls on the given class; with a null class each
		// helper's lookup throws, the exception is caught and the helper returns false.
		useProxy = true;
		proxyClass = object;
	}

	/**
	 * 从字符串加载配置
	 * 
	 * @param xmlString
	 * @param type
	 * @param context
	 *            -- 类似this
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static void loadConfigFromString(String xmlString, int type,
			Context context) throws IOException, ParserConfigurationException,
			SAXException {
		// Parses caller-supplied XML the same way as the assets, then replaces the cache for the
		// type, so later autoConfigType and autoConfigAndValidate calls use this entry instead of
		// the asset.
		SAXParserFactory factory = null;
		SAXParser parser = null;
		XMLReader reader = null;
		MobileConfigHandler handler = null;
		factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		parser = factory.newSAXParser();
		reader = parser.getXMLReader();
		handler = new MobileConfigHandler();
		reader.setContentHandler(handler);
		StringReader sr = new StringReader(xmlString);
		InputSource is = new InputSource(sr);
		reader.parse(is);

		boolean isAutoConfig = false;
		// currentType is set before the type check, so even an unknown type is recorded before the
		// method returns.
		currentType = type;
		if (type == TYPE_3675) {
			config3675 = handler.getConfig();
			// Configuration runs at once only when the matched entry's immediate text is exactly
			// "true"; a matched entry must carry an immediate value, since equals is called on it.
			if (config3675 != null
					&& config3675.getImmediate().equals("true")) {
				isAutoConfig = true;
			}
		} else if (type == TYPE_14700) {
			config14700 = handler.getConfig();
			if (config14700 != null
					&& config14700.getImmediate().equals("true")) {
				isAutoConfig = true;
			}
		} else {
			return;
		}

		if (isAutoConfig) {
			// The status code from autoConfigType is dropped; the outcome shows only through
			// lastResult.
			autoConfigType(type, context);
		}
	}

	/**
	 * 组装命令数据
	 * 
	 * @param dataToSend
	 * @param type
	 * @param value
	 */
	private static void fillCommandFrame(byte[] dataToSend, int type, int value) {
		// Builds a 7-byte frame: a fixed two-byte header, a zero, the type byte, the constant 2,
		// then the value in indexes 5 and 6. Values below 255 go whole into index 6, e.g. 200
		// gives 0 and (byte)200 = -56. Larger values are split into high then low byte, e.g. 300
		// gives 1 and 44, and anything over 65535 keeps only its low 16 bits, e.g. 70000 gives 17
		// and 112.
		dataToSend[0] = -16;
		dataToSend[1] = -58;
		dataToSend[2] = 0;
		dataToSend[3] = (byte) type;
		dataToSend[4] = 2;
		if (value < 255) {
			dataToSend[5] = 0;
			dataToSend[6] = (byte) value;
		} else {
			dataToSend[5] = (byte) (value >> 8 & 0xFF);
			dataToSend[6] = (byte) (value & 0xFF);
		}
	}

	public static void main(String[] args) {
		System.out.print(0);
	}

	public static byte[] buildReadCommand(int value) {
		// Same layout and value encoding as fillCommandFrame with type 0, except that the second
		// header byte is -57 instead of -58; sendResponsePreLength sends it.
		byte[] dataToSend = new byte[7];
		dataToSend[0] = -16;
		dataToSend[1] = -57;
		dataToSend[2] = 0;
		dataToSend[3] = 0;
		dataToSend[4] = 2;
		if (value < 255) {
			dataToSend[5] = 0;
			dataToSend[6] = (byte) value;
		} else {
			dataToSend[5] = (byte) (value >> 8 & 0xFF);
			dataToSend[6] = (byte) (value & 0xFF);
		}
		return dataToSend;
	}

	public static byte[] wrapCommand(byte[] dataToSend) {
		// Prefixes the payload with a 5-byte header whose last byte is the payload length cast to
		// byte, so lengths above 127 read back negative, e.g. 200 becomes -56. An empty payload
		// yields only the 5 header bytes, and the payload bytes are copied into the new array.
		byte[] data = new byte[5 + dataToSend.length];
		data[0] = -16;
		data[1] = -61;
		data[2] = 0;
		data[3] = 0;
		data[4] = (byte) dataToSend.length;
		for (int i = 0; i < dataToSend.length; i++) {
			data[5 + i] = dataToSend[i];
		}
		return data;
	}

	public static byte[] buildSetCommand(int value) {
		// Produces the same 7 bytes as fillCommandFrame(data, 0, value), but in a new array.
		byte[] dataToSend = new byte[7];
		dataToSend[0] = -16;
		dataToSend[1] = -58;
		dataToSend[2] = 0;
		dataToSend[3] = 0;
		dataToSend[4] = 2;
		if (value < 255) {
			dataToSend[5] = 0;
			dataToSend[6] = (byte) value;
		} else {
			dataToSend[5] = (byte) (value >> 8 & 0xFF);
			dataToSend[6] = (byte) (value & 0xFF);
		}
		return dataToSend;
	}

	public static String[] getConfigValues(Context context)
			throws ParserConfigurationException, IOException, SAXException {
		// Returns null until a doConfig run has succeeded, and again after any later failed
		// lookup. Otherwise it re-reads the asset for currentType instead of using the cache; this
		// also replaces that cache, so an entry supplied by loadConfigFromString is overwritten
		// here.
		if (lastResult != ERROR) {
			MobileConfig config;
			if (currentType == TYPE_3675) {
				config = loadConfig(TYPE_3675, context);
			} else {
				config = loadConfig(TYPE_14700, context);
			}
			// Eight values in the same order as the first eight steps of doConfig; ResponseDelay,
			// ResponsePreLength, PreLength and EndLength are not included.
			String[] configValues = { config.getMinAmplitude(),
					config.getPCMBuffer(), config.getSampleRate(),
					config.getResponseDelayFir(), config.getTimeout(),
					config.getPlayDelay(), config.getInitTrackArgs(),
					config.getMaxAmplitude() };
			return configValues;
		}

		return null;
	}

	/**
	 * 自动配置
	 * 
	 * @param type
	 * @param context
	 *            -- 类似this
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static int autoConfigAndValidate(int type, Context context)
			throws IOException, ParserConfigurationException, SAXException {
		// Picks the config the same way as autoConfigType but then applies it through
		// validateConfig.
		MobileConfig config = null;
		if (type == TYPE_3675) {
			if (VERBOSE) {
				Log.d("DovilaConfig", "autoConfig 3675!");
			}

			if (config3675 != null) {
				config = config3675;
			} else {
				config = loadConfig(type, context);
			}

		} else if (type == TYPE_14700) {
			if (VERBOSE) {
				Log.d("DovilaConfig", "autoConfig 14700!");
			}
			if (config14700 != null) {
				config = config14700;
			} else {
				config = loadConfig(type, context);
			}
		} else {
			lastResult = ERROR;
			return ERROR_INVALID_TYPE;
		}
		currentType = type;
		// A timeout of 1000 is set directly on DovilaApi, bypassing any proxy, before validation;
		// an entry with its own Timeout value replaces it during validateConfig.
		DovilaApi.setTimeOut(1000);
		if (config != null) {
			// lastResult is never set to SUCCESS here; it is changed only to ERROR, on the failure
			// branches.
			return validateConfig(config);
		}else{
			lastResult = ERROR;
			return ERROR_NO_CONFIG;
		}
	}

	public static String readAssetVersion(Context context) throws IOException,
			ParserConfigurationException, SAXException {
		// Always parses the 3675 asset, whatever the current type, and returns the version
		// attribute of its version element; if no version element sets the attribute, the string
		// concatenation yields the text "null".
		AssetManager manager = context.getAssets();

		SAXParserFactory factory = SAXParserFactory.newInstance();

		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		XMLReader reader = parser.getXMLReader();
		MobileConfigHandler handler = new MobileConfigHandler();
		reader.setContentHandler(handler);
		InputSource is = new InputSource(manager.open(CONFIG_3675_PATH));
		reader.parse(is);
		String version = "" + handler.getVersion();
		return version;
	}


	public static List getAllConfigInfo(int type, Context context)
			throws IOException, ParserConfigurationException, SAXException {
		// Returns every entry in the asset whose model equals Build.MODEL, in document order, not
		// every entry in the file; the handler's last match also replaces that type's cache.
		// Unknown types yield null.
		List config = null;
		AssetManager manager = context.getAssets();
		if (type == TYPE_3675) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			MobileConfigHandler handler = new MobileConfigHandler();
			reader.setContentHandler(handler);
			InputSource is = new InputSource(manager.open(CONFIG_3675_PATH));
			reader.parse(is);
			config3675 = handler.getConfig();
			config = handler.getAllConfigs();
		} else if (type == TYPE_14700) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			MobileConfigHandler handler = new MobileConfigHandler();
			reader.setContentHandler(handler);
			InputSource is = new InputSource(manager.open(CONFIG_14700_PATH));
			reader.parse(is);
			config14700 = handler.getConfig();
			config = handler.getAllConfigs();
		} else {
			Log.d("DovilaConfig", "getConfigInfo finish...");
		}
		return config;
	}
	
	public static String getVersion(){
		// Appends the build tag, giving "V1.00.00.B1172" with the current BuildVersion.
		String version = "V1.00.00." + BuildVersion.BUILD_VERSION;
		return version;
	}
}
