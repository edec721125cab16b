/*
 * Loads audio driver settings from XML assets or from an XML string, parses them with
 * MobileConfigHandler into MobileConfig objects, and pushes each setting to DovilaApi. Each
 * setting goes either through a direct static call or, after setReflectTarget, through a
 * reflective call on a supplied class. doConfig and validateConfig walk the settings in a fixed
 * order, skip any value "n", and stop at the first setter that fails. doConfig also sends small
 * command frames built here through transCommand. autoConfig, autoConfigType and checkAutoConfig
 * pick config type 0 or 3 and record the outcome in the static configState, which getConfigValues
 * later reads. All state is static, so setReflectTarget and reset change the path that every later
 * call takes.
 */
package com.cylalix.audio.config.dovila2;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.II.DovilaApi;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Holds no instance state; every member is static and shared by all callers.
 */
public class DovilaConfig extends Activity {
	/**
	 * RESULT_OK and RESULT_FAILED come from doConfig and validateConfig. RESULT_INVALID_TYPE marks
	 * an unknown type, and RESULT_NOT_FOUND means no config was run to completion.
	 */
	public static final int RESULT_OK = 1;
	private static final int RESULT_FAILED = -1;
	private static final int RESULT_INVALID_TYPE = -2;
	private static final int RESULT_NOT_FOUND = 2;

	private static final boolean FLAG_ON = true;
	private static final boolean FLAG_OFF = false;

	/**
	 * The type-taking methods also compare against the bare literals 0 and 3, and the same codes
	 * go to DovilaApi.initSDK and changeBaudrate, so these values cannot change on their own.
	 */
	private static final int TYPE_3675 = 0;
	private static final int TYPE_14700 = 3;

	/**
	 * Paths are opened through AssetManager, relative to the app's assets folder.
	 */
	private static final String CONFIG_3675_PATH = "II/mobileConfig3675.xml";
	private static final String CONFIG_14700_PATH = "II/mobileConfig14700.xml";

	/**
	 * Only ever holds RESULT_FAILED or a doConfig result, so any other value means the last
	 * recorded run succeeded.
	 */
	private static int configState = RESULT_FAILED; // -1
	/**
	 * Type of the last config chosen; getConfigValues loads type 0 when this is 0 and type 3 for
	 * any other value.
	 */
	private static int configType = 0;
	/**
	 * Class whose declared static methods replace the DovilaApi calls while reflectionEnabled is
	 * set; reset clears it to null.
	 */
	private static Class reflectTarget;
	private static boolean reflectionEnabled = FLAG_OFF;

	/**
	 * Last configs parsed for each type, filled by loadConfig and loadConfigFromString.
	 * autoConfigType and checkAutoConfig reuse them instead of reading the asset again.
	 */
	private static MobileConfig config3675 = null;
	private static MobileConfig config14700 = null;

	// Fills a 7-byte C6 command frame; the value is written as two bytes
	private static void fillFrameC6(byte[] arg1, int arg2, int arg3) {
		// Bytes 0 to 4 are a fixed header with arg2 placed in byte 3; bytes 5 and 6 carry arg3
		// with the high byte first.
		arg1[0] = -16;
		arg1[1] = -58;
		arg1[2] = 0;
		arg1[3] = ((byte) arg2);
		arg1[4] = 2;
		// For 0 to 65535 both branches give the same bytes: 200 gives 0 and 200 (the signed byte
		// -56), and 300 gives 1 and 44. Values above 65535 lose their upper bits, and a negative
		// value lands only in byte 6.
		if (arg3 < 255) {
			arg1[5] = 0;
			arg1[6] = ((byte) arg3);
			return;
		}
		arg1[5] = ((byte) (arg3 >> 8 & 0xFF));
		arg1[6] = ((byte) (arg3 & 0xFF));
	}

	/**
	 * Prints only the TYPE_3675 code, 0, and runs no configuration.
	 */
	public static void main(String[] args) {
		System.out.print(TYPE_3675);
	}

	/**
	 * Sets the init buffer argument, then calls uninitAudio and initAudio so the value goes
	 * through a fresh initialisation. If one of the three calls throws, the calls after it are not
	 * made and false is returned.
	 */
	private static boolean applyInitBuffer(int init) {
		boolean bool = FLAG_ON;
		try {
			Method localMethod;
			if (reflectionEnabled == FLAG_OFF) {
				DovilaApi.setInitBufferArgs(init);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			} else if (reflectionEnabled == true) {
				// getDeclaredMethod finds only methods declared on reflectTarget itself, not
				// inherited ones. invoke passes the Class object as the receiver, which Java
				// ignores for a static method; a non-static method would throw
				// IllegalArgumentException, caught below as a failure.
				localMethod = reflectTarget.getDeclaredMethod("setInitBufferArgs", new Class[] { Integer.TYPE });
				localMethod.invoke(reflectTarget, new Object[] { Integer.valueOf(init) });

				localMethod = reflectTarget.getDeclaredMethod("uninitAudio", new Class[0]);
				localMethod.invoke(reflectTarget, new Object[0]);

				localMethod = reflectTarget.getDeclaredMethod("initAudio", new Class[0]);
				localMethod.invoke(reflectTarget, new Object[0]);
			}
		} catch (Exception e) {
			bool = FLAG_OFF;
			e.printStackTrace();
		}
		return bool;
	}

	/**
	 * Same set-then-reinitialise sequence as applyInitBuffer, using the track buffer argument.
	 */
	private static boolean applyInitTrackBuffer(int buffer) {
		boolean bool = FLAG_ON;
		try {
			Method localMethod;
			if (reflectionEnabled == FLAG_OFF) {
				DovilaApi.setInitTrackBufferArgs(buffer);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			} else if (reflectionEnabled == true) {
				localMethod = reflectTarget.getDeclaredMethod("setInitTrackBufferArgs", new Class[] { Integer.TYPE });
				localMethod.invoke(reflectTarget, new Object[] { Integer.valueOf(buffer) });

				localMethod = reflectTarget.getDeclaredMethod("uninitAudio", new Class[0]);
				localMethod.invoke(reflectTarget, new Object[0]);

				localMethod = reflectTarget.getDeclaredMethod("initAudio", new Class[0]);
				localMethod.invoke(reflectTarget, new Object[0]);
			}

		} catch (Exception e) {
			bool = FLAG_OFF;
			e.printStackTrace();
		}
		return bool;
	}

	/**
	 * Plain setter with no reinitialisation; reflectionEnabled picks the direct or reflective
	 * call, and any exception gives false.
	 */
	private static boolean applyMinAmplitude(int min) {
		boolean bool = FLAG_ON;
		try {
			if (reflectionEnabled == FLAG_OFF)
				DovilaApi.setMinAvailableAmplitude(min);
			else if (reflectionEnabled == true) {
				Method localMethod = reflectTarget.getDeclaredMethod("setMinAvailableAmplitude", new Class[] { Integer.TYPE });
				localMethod.invoke(reflectTarget, new Object[] { Integer.valueOf(min) });
			}
		} catch (Exception e) {
			bool = FLAG_OFF;
			e.printStackTrace();
		}
		return bool;
	}

	/**
	 * Forwards the length to setEndLength, with the same direct or reflective choice and false on
	 * any exception.
	 */
	private static boolean applyEndLength(int length) {
		boolean bool = FLAG_ON;
		try {
			if (reflectionEnabled == FLAG_OFF)
				DovilaApi.setEndLength(length);
			else if (reflectionEnabled == true) {
				Method localMethod = reflectTarget.getDeclaredMethod("setEndLength", new Class[] { Integer.TYPE });
				localMethod.invoke(reflectTarget, new Object[] { Integer.valueOf(length) });
			}
		} catch (Exception e) {
			bool = FLAG_OFF;
			e.printStackTrace();
		}
		return bool;
	}

	/**
	 * Forwards its argument to setMaxAmplitude; failure handling matches the other setters.
	 */
	private static boolean applyMaxAmplitude(int delay) {
		boolean bool = true;
		try {
			if (reflectionEnabled == FLAG_OFF)
				DovilaApi.setMaxAmplitude(delay);
			else if (reflectionEnabled == true) {
				Method localMethod = reflectTarget.getDeclaredMethod("setMaxAmplitude", new Class[] { Integer.TYPE });
				localMethod.invoke(reflectTarget, new Object[] { Integer.valueOf(delay) });
			}
		} catch (Exception e) {
			bool = FLAG_OFF;
			e.printStackTrace();
		}
		return bool;
	}

	/**
	 * Forwards its argument to setPlayDelay; failure handling matches the other setters.
	 */
	private static boolean applyPlayDelay(int sampleRate) {
		boolean bool = FLAG_ON;
		try {
			if (reflectionEnabled == FLAG_OFF)
				DovilaApi.setPlayDelay(sampleRate);
			else if (reflectionEnabled == true) {
				Method localMethod = reflectTarget.getDeclaredMethod("setPlayDelay", new Class[] { Integer.TYPE });
				localMethod.invoke(reflectTarget, new Object[] { Integer.valueOf(sampleRate) });
			}
		} catch (Exception e) {
			bool = FLAG_OFF;
			e.printStackTrace();
		}
		return bool;
	}

	/**
	 * Forwards the length to setPreLength; failure handling matches the other setters.
	 */
	private static boolean applyPreLength(int length) {
		boolean bool = FLAG_ON;
		try {
			if (reflectionEnabled == FLAG_OFF)
				DovilaApi.setPreLength(length);
			else if (reflectionEnabled == true) {
				Method localMethod = reflectTarget.getDeclaredMethod("setPreLength", new Class[] { Integer.TYPE });
				localMethod.invoke(reflectTarget, new Object[] { Integer.valueOf(length) });
			}
		} catch (Exception e) {
			bool = FLAG_OFF;
			e.printStackTrace();
		}
		return bool;
	}

	/**
	 * Calls changeSampleRate without reinitialising audio, unlike the two buffer setters.
	 */
	private static boolean applySampleRate(int rate) {
		boolean bool = FLAG_ON;
		try {
			if (reflectionEnabled == FLAG_OFF)
				DovilaApi.changeSampleRate(rate);
			else if (reflectionEnabled == true) {
				Method localMethod = reflectTarget.getDeclaredMethod("changeSampleRate", new Class[] { Integer.TYPE });
				localMethod.invoke(reflectTarget, new Object[] { Integer.valueOf(rate) });
			}
		} catch (Exception e) {
			bool = FLAG_OFF;
			e.printStackTrace();
		}
		return bool;
	}

	/**
	 * Forwards the timeout to setTimeOut; autoConfigType and checkAutoConfig call this again after
	 * restoring their own fixed timeout.
	 */
	private static boolean applyTimeout(int timeout) {
		boolean bool = FLAG_ON;
		try {
			if (reflectionEnabled == FLAG_OFF)
				DovilaApi.setTimeOut(timeout);
			else if (reflectionEnabled == true) {
				Method localMethod = reflectTarget.getDeclaredMethod("setTimeOut", new Class[] { Integer.TYPE });
				localMethod.invoke(reflectTarget, new Object[] { Integer.valueOf(timeout) });
			}
		} catch (Exception e) {
			bool = FLAG_OFF;
			e.printStackTrace();
		}
		return bool;
	}

	/**
	 * Sends a 7-byte C6 frame with the delay in its last two bytes, and transCommand fills a
	 * 7-byte reply buffer. Success needs a positive transCommand result, so 0 or a negative value
	 * gives false, just as an exception does.
	 */
	private static boolean sendResponseDelay(int delay) {
		System.out.println("call setResponseDelay(" + delay + ")");
		int i = 0;
		try {
			byte[] arrayOfByte1 = new byte[7];
			byte[] arrayOfByte2 = new byte[7];
			fillFrameC6(arrayOfByte1, 0, delay);
			if (reflectionEnabled == FLAG_OFF)
				i = DovilaApi.transCommand(arrayOfByte1, arrayOfByte1.length, arrayOfByte2);
			else if (reflectionEnabled == true) {
				Method localMethod = reflectTarget.getDeclaredMethod("transCommand", new Class[] { byte[].class, Integer.TYPE, byte[].class });
				// invoke boxes an int result as Integer; a target with another return type makes
				// the cast or unboxing throw, which is caught as a failure.
				i = ((Integer) localMethod.invoke(reflectTarget, new Object[] { arrayOfByte1, Integer.valueOf(arrayOfByte1.length), arrayOfByte2 })).intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return FLAG_OFF;
		}
		return i > 0;
	}

	/**
	 * Works like sendResponseDelay but sends a C7 frame from buildFrameC7 and gives a 260-byte
	 * reply buffer. The frame is built before the try, so only the send is guarded.
	 */
	private static boolean sendResponsePreLength(int resPre) {
		System.out.println("call setResponsePreLength(" + resPre + ")");
		byte[] result = new byte[260];
		byte[] frame = buildFrameC7(resPre);
		int i = 0;
		try {
			if (reflectionEnabled == FLAG_OFF)
				i = DovilaApi.transCommand(frame, frame.length, result);
			else if (reflectionEnabled == true) {
				Method localMethod = reflectTarget.getDeclaredMethod("transCommand", new Class[] { byte[].class, Integer.TYPE, byte[].class });
				i = ((Integer) localMethod.invoke(reflectTarget, new Object[] { frame, Integer.valueOf(frame.length), result })).intValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return FLAG_OFF;
		}
		return i > 0;
	}

	// Applies the audio settings only, without sending the response delay commands
	protected static int validateConfig(MobileConfig config) {
		// Any value other than "n" must parse as an int, or Integer.valueOf throws
		// NumberFormatException out of this method. The first failing setter ends the run, and
		// settings applied before it stay in effect.
		if ((!config.getMinAmplitude().equals("n")) && (!applyMinAmplitude(Integer.valueOf(config.getMinAmplitude()).intValue())))
			return RESULT_FAILED;
		if ((!config.getPCMBuffer().equals("n")) && (!applyInitBuffer(Integer.valueOf((config.getPCMBuffer())))))
			return RESULT_FAILED;
		if ((!config.getSampleRate().equals("n")) && (!applySampleRate(Integer.valueOf((config.getSampleRate())))))
			return RESULT_FAILED;
		if ((!config.getTimeout().equals("n")) && (!applyTimeout(Integer.valueOf(config.getTimeout()))))
			return RESULT_FAILED;
		if ((!config.getPlayDelay().equals("n")) && (!applyPlayDelay(Integer.valueOf(config.getPlayDelay()))))
			return RESULT_FAILED;
		if ((!config.getInitTrackArgs().equals("n")) && (!applyInitTrackBuffer(Integer.valueOf(config.getInitTrackArgs()))))
			return RESULT_FAILED;
		if ((!config.getMaxAmplitude().equals("n")) && (!applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))))
			return RESULT_FAILED;
		if ((!config.getPreLength().equals("n")) && (!applyPreLength(Integer.valueOf(config.getPreLength()))))
			return RESULT_FAILED;
		if ((!config.getEndLength().equals("n")) && (!applyEndLength(Integer.valueOf(config.getEndLength()))))
			return RESULT_FAILED;
		return RESULT_OK;
	}

	/**
	 * Runs the same ordered walk as validateConfig, with responseDelayFir sent as a C6 frame
	 * between sample rate and timeout. Once the settings pass, the response delay and pre-length
	 * frames are sent and RESULT_OK is returned.
	 */
	protected static int doConfig(MobileConfig config) {
		if ((!config.getMinAmplitude().equals("n")) && (!applyMinAmplitude(Integer.valueOf(config.getMinAmplitude()).intValue())))
			return RESULT_FAILED;
		if ((!config.getPCMBuffer().equals("n")) && (!applyInitBuffer(Integer.valueOf((config.getPCMBuffer())))))
			return RESULT_FAILED;
		if ((!config.getSampleRate().equals("n")) && (!applySampleRate(Integer.valueOf((config.getSampleRate())))))
			return RESULT_FAILED;
		if ((!config.getResponseDelayFir().equals("n")) && (!sendResponseDelay(Integer.valueOf(config.getResponseDelayFir()))))
			return RESULT_FAILED;
		if ((!config.getTimeout().equals("n")) && (!applyTimeout(Integer.valueOf(config.getTimeout()))))
			return RESULT_FAILED;
		if ((!config.getPlayDelay().equals("n")) && (!applyPlayDelay(Integer.valueOf(config.getPlayDelay()))))
			return RESULT_FAILED;
		if ((!config.getInitTrackArgs().equals("n")) && (!applyInitTrackBuffer(Integer.valueOf(config.getInitTrackArgs()))))
			return RESULT_FAILED;
		if ((!config.getMaxAmplitude().equals("n")) && (!applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))))
			return RESULT_FAILED;
		if ((!config.getPreLength().equals("n")) && (!applyPreLength(Integer.valueOf(config.getPreLength()))))
			return RESULT_FAILED;
		if ((!config.getEndLength().equals("n")) && (!applyEndLength(Integer.valueOf(config.getEndLength()))))
			return RESULT_FAILED;
		wrapFrameC3(new byte[0]);
		// The loop ends at i == 2, so each frame is sent at most twice. The results of these sends
		// are ignored and do not change the returned RESULT_OK.
		for (int i = 0;; i++) {
			if (i >= 2)
				return RESULT_OK;
			if (!config.getResponseDelay().equals("n"))
				sendResponseDelay(Integer.valueOf(config.getResponseDelay()));
			if (!config.getResponsePreLength().equals("n"))
				sendResponsePreLength(Integer.valueOf(config.getResponsePreLength()));
		}
	}

	/**
	 * Same 7-byte layout as fillFrameC6, with byte 3 fixed at 0. For example, 500 is 0x01F4,
	 * giving bytes 5 and 6 of 1 and -12.
	 */
	public static byte[] buildFrameC6(int len) {
		byte[] response = new byte[7];
		response[0] = -16;
		response[1] = -58;
		response[2] = 0;
		response[3] = 0;
		response[4] = 2;
		if (len < 255) {
			response[5] = 0;
			response[6] = ((byte) len);
		} else {
			response[5] = ((byte) (len >> 8 & 0xFF));
			response[6] = ((byte) (len & 0xFF));
		}
		return response;
	}

	/**
	 * Identical to buildFrameC6 except byte 1; sendResponsePreLength uses it.
	 */
	public static byte[] buildFrameC7(int len) {
		byte[] response = new byte[7];
		response[0] = -16;
		response[1] = -57;
		response[2] = 0;
		response[3] = 0;
		response[4] = 2;
		if (len < 255) {
			response[5] = 0;
			response[6] = ((byte) len);
		} else {
			response[5] = ((byte) (len >> 8 & 0xFF));
			response[6] = ((byte) (len & 0xFF));
		}
		return response;
	}

	// Prefixes the data with a 5-byte C3 header holding its length
	public static byte[] wrapFrameC3(byte[] data) {
		// A 3-byte input gives an 8-byte frame with byte 4 set to 3. A length over 127 shows as a
		// negative byte, and over 255 only its low 8 bits remain.
		byte[] response = new byte[5 + data.length];
		response[0] = -16;
		response[1] = -61;
		response[2] = 0;
		response[3] = 0;
		response[4] = ((byte) data.length);
		int i = 0;
		while (i < data.length) {
			response[(5 + i)] = data[i];
			i++;
		}
		return response;
	}

	/**
	 * Returns the handler's whole list, where loadConfig takes only getConfig, and caches nothing.
	 * A type other than 0 or 3 logs and returns null without opening an asset.
	 */
	public static List getAllConfigInfo(int configType1, Context context) throws IOException, ParserConfigurationException, SAXException {
		AssetManager am = context.getAssets();
		if (configType1 == TYPE_3675) {
			XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			MobileConfigHandler mobileConfigHandler = new MobileConfigHandler();
			xmlReader.setContentHandler(mobileConfigHandler);
			xmlReader.parse(new InputSource(am.open(CONFIG_3675_PATH)));

			return mobileConfigHandler.getConfigList();
		} else if (configType1 == TYPE_14700) {
			XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			MobileConfigHandler mobileConfigHandler = new MobileConfigHandler();
			xmlReader.setContentHandler(mobileConfigHandler);
			xmlReader.parse(new InputSource(am.open(CONFIG_14700_PATH)));

			return mobileConfigHandler.getConfigList();
		}
		Log.d("DovilaConfig", "getConfigInfo finish...");
		return null;
	}

	/**
	 * Reads and parses the asset on every call and overwrites the matching cache field, replacing
	 * any config stored by loadConfigFromString. For types other than 0 and 3 it returns null.
	 */
	public static MobileConfig loadConfig(int type, Context context) throws IOException, ParserConfigurationException, SAXException {
		AssetManager am = context.getAssets();
		if (type == 0) {
			XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			MobileConfigHandler mobileConfigHandler = new MobileConfigHandler();
			xmlReader.setContentHandler(mobileConfigHandler);
			xmlReader.parse(new InputSource(am.open(CONFIG_3675_PATH)));
			config3675 = mobileConfigHandler.getConfig();
			return config3675;
		}
		if (type == 3) {
			XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			MobileConfigHandler mobileConfigHandler = new MobileConfigHandler();
			xmlReader.setContentHandler(mobileConfigHandler);
			xmlReader.parse(new InputSource(am.open(CONFIG_14700_PATH)));
			config14700 = mobileConfigHandler.getConfig();
			return config14700;
		}
		Log.d("DovilaConfig", "getConfigInfo finish...");
		return null;
	}

	/**
	 * Parses XML text into the cache slot for the type. configType is updated even for a type
	 * other than 0 or 3, and in that case the parsed config is dropped.
	 */
	public static void loadConfigFromString(String str, int type, Context context) throws IOException, ParserConfigurationException, SAXException {
		XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		try {
			// Turning off external general and parameter entities keeps entity references from
			// being resolved from outside sources. A parser that rejects these feature names
			// parses with its own defaults.
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// the parser does not support turning these features off
		}
		MobileConfigHandler mobileConfigHandler = new MobileConfigHandler();
		xmlReader.setContentHandler(mobileConfigHandler);
		StringReader sr = new StringReader(str);
		xmlReader.parse(new InputSource(sr));
		configType = type;
		if (type == 0) {
			config3675 = mobileConfigHandler.getConfig();
			if (config3675 == null)
				return;
			// The compare is case-sensitive: only "true" applies the config at once.
			// autoConfigType then finds this config in the cache, and its result code is
			// discarded.
			if (config3675.getImmediate().equals("true"))
				autoConfigType(type, context);
		} else if (type == 3) {
			config14700 = mobileConfigHandler.getConfig();
			if (config14700 == null)
				return;
			if (config14700.getImmediate().equals("true")) {
				autoConfigType(type, context);
			}
		}
	}

	/**
	 * Returns a constant string; unlike getConfigSummary, it does not read the assets.
	 */
	public static String getVersion() {
		return "V1.00.00.B1172";
	}

	/**
	 * From now on every apply and send helper calls the same-named declared methods of clazz. The
	 * timeout, initSDK and changeBaudrate calls made directly in the auto-config methods still go
	 * to DovilaApi.
	 */
	public static void setReflectTarget(Class clazz) {
		reflectionEnabled = FLAG_ON;
		reflectTarget = clazz;
	}

	/**
	 * Returns every helper to the direct DovilaApi calls.
	 */
	public static void reset() {
		reflectionEnabled = FLAG_OFF;
		reflectTarget = null;
	}

	/**
	 * Uses the cached config for the type and loads the asset only if the cache slot is null.
	 * Returns the doConfig result, RESULT_INVALID_TYPE for an unknown type, or RESULT_NOT_FOUND
	 * when no config exists or doConfig throws.
	 */
	public static int autoConfigType(int type, Context context) throws IOException, ParserConfigurationException, SAXException {
		MobileConfig config = null;
		if (type == 0) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			if (config3675 != null) {
				config = config3675;
			} else
				config = loadConfig(type, context);
		} else if (type == 3) {
			Log.d("DovilaConfig", "autoConfig 14700!");
			if (config14700 != null) {
				config = config14700;
			} else {
				config = loadConfig(type, context);
			}
		}

		else {
			configState = RESULT_FAILED;
			return RESULT_INVALID_TYPE;
		}
		// Set only after the type has been checked, so an invalid type leaves the previous
		// configType.
		configType = type;
		DovilaApi.setTimeOut(1000);
		configState = RESULT_FAILED;
		try {
			if (config != null) {
				int i = doConfig(config);
				// configState is assigned before the return so the finally block sees this run's
				// result.
				configState = i;
				return i;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally runs on every exit from the try, so the 3000 timeout is set each time.
			// On success the configured timeout is applied again, since the 3000 would otherwise
			// replace the one doConfig applied. The configState check comes first, which keeps a
			// null config from being read.
			DovilaApi.setTimeOut(3000);
			if (configState == RESULT_OK && !config.getTimeout().equals("n")) applyTimeout(Integer.valueOf(config.getTimeout()));
		}
		configState = RESULT_FAILED;
		return RESULT_NOT_FOUND;
	}

	/**
	 * Tries type 3 first, then type 0 only under the conditions below. Whichever run executes has
	 * its doConfig result stored in configState and returned.
	 */
	public static int autoConfig(Context context) throws IOException, ParserConfigurationException, SAXException {

		boolean flag_3675 = false;
		String model = Build.MODEL;

		// These locals hide the static fields of the same name; loadConfig has already stored the
		// same objects in those fields.
		MobileConfig config14700 = loadConfig(TYPE_14700, context); // 加载14700的配置XML文件
		if (config14700 != null) {
			// toLowerCase makes "S" count as well as "s".
			flag_3675 = "s".equals(config14700.get_support_3675_only().toLowerCase());
			// A sample rate of "n" starts the SDK at 44100; "48000" starts it at 48000.
			DovilaApi.initSDK(3, "n".equals(config14700.getSampleRate()) ? 44100 : Integer.valueOf(config14700.getSampleRate()));
			if (DovilaApi.changeBaudrate(TYPE_14700)) {
				configType = TYPE_14700;
				return configState = doConfig(config14700);
			}
		}
		MobileConfig config3675 = loadConfig(TYPE_3675, context); // 加载3675的配置XML文件
		// flag_3675 stays false when the type 3 asset gave no config, so in that case type 0 is
		// never tried.
		if (flag_3675) {
			if (config3675 != null) {
				if (!"n".equals(config3675.getSampleRate())) {
					DovilaApi.initSDK(0, Integer.valueOf(config3675.getSampleRate()));
					if (DovilaApi.changeBaudrate(TYPE_3675)) {
						configType = TYPE_3675;
						return configState = doConfig(config3675);
					}
				}
			}
		}
		// Fallback when neither type could be configured: the SDK is started again as type 3 at
		// 44100 and the state is marked failed.
		DovilaApi.initSDK(3, 44100);
		configState = RESULT_FAILED;
		return RESULT_NOT_FOUND;
	}

	/**
	 * Like autoConfigType but runs validateConfig, which sends no response frames. A completed
	 * check leaves configState unchanged; only an unknown type, a missing config or an exception
	 * sets it to RESULT_FAILED.
	 */
	public static int checkAutoConfig(int type, Context context) throws IOException, ParserConfigurationException, SAXException {
		MobileConfig config = null;
		if (type == 0) {
			Log.d("DovilaConfig", "autoConfig 3675!");
			if (config3675 != null) {
				config = config3675;
			} else
				config = loadConfig(type, context);
		} else if (type == 3) {
			Log.d("DovilaConfig", "autoConfig 14700!");
			if (config14700 != null) {
				config = config14700;
			} else {
				config = loadConfig(type, context);
			}
		}

		else {
			configState = RESULT_FAILED;
			return RESULT_INVALID_TYPE;
		}
		configType = type;
		DovilaApi.setTimeOut(1000);
		int i = RESULT_FAILED;
		try {
			if (config != null) {
				i = validateConfig(config);
				return i;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DovilaApi.setTimeOut(3000);
			// i still holds RESULT_FAILED if validateConfig threw, so the configured timeout is
			// applied again only after a successful check.
			if (i == RESULT_OK && !config.getTimeout().equals("n")) applyTimeout(Integer.valueOf(config.getTimeout()));
		}
		configState = RESULT_FAILED;
		return RESULT_NOT_FOUND;
	}

	/**
	 * Always parses the type 0 asset, whatever configType is. Concatenating an empty string turns
	 * the handler's version into text, so a null version comes back as "null".
	 */
	public static String getConfigSummary(Context context) throws IOException, ParserConfigurationException, SAXException {

		AssetManager am = context.getAssets();
		XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		MobileConfigHandler mobileConfigHandler = new MobileConfigHandler();
		xmlReader.setContentHandler(mobileConfigHandler);
		xmlReader.parse(new InputSource(am.open(CONFIG_3675_PATH)));

		return mobileConfigHandler.getVersion() + "";
	}

	/**
	 * Answers only when configState shows that the last recorded doConfig run succeeded, and
	 * returns null otherwise. It reads the asset again, so it reports the asset's values and
	 * overwrites any cached config set from a string, not necessarily what was applied. Eight
	 * values come back in a fixed order: min amplitude, PCM buffer, sample rate, responseDelayFir,
	 * timeout, play delay, init-track args and max amplitude.
	 */
	public static String[] getConfigValues(Context context) throws IOException, ParserConfigurationException, SAXException {
		if (configState != RESULT_FAILED) {
			MobileConfig config = null;
			if (configType == TYPE_3675) {
				config = loadConfig(TYPE_3675, context);
			} else {
				config = loadConfig(TYPE_14700, context);
			}
			return new String[] { config.getMinAmplitude(), config.getPCMBuffer(), config.getSampleRate(), config.getResponseDelayFir(), config.getTimeout(),
					config.getPlayDelay(), config.getInitTrackArgs(), config.getMaxAmplitude() };
		}
		return null;
	}
}
