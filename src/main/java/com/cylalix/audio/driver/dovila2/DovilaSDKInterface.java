/*
 * Wraps the static DovilaApi driver behind one static facade. Class loading turns logging on and
 * initializes the SDK with baudrate index 3 and 44100 Hz. Many public setters forward to DovilaApi
 * and turn any exception into a logged false. The auto-check methods switch the baudrate,
 * optionally apply a stored config through DovilaConfig, and send a fixed five-byte probe,
 * counting a reply that ends in 0x90 0x00 as a link. transCommand checks its arguments, then keeps
 * sending follow-up commands while replies end in 0x88 0x81, gathering the pieces into the
 * caller's buffer; baudrate, sampleRate, connected, checking and a single-thread executor are
 * static state shared by these methods.
 */
package com.cylalix.audio.driver.dovila2;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.III.DovilaConfig;
import com.cylalix.audio.config.III.MobileConfig;
import com.cylalix.audio.driver.core.III.DovilaApi;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DovilaSDKInterface {

	public static final String TAG = "DovilaSDKInterface";

    static {
    	// Static blocks run in textual order, so this runs before the block that assigns the
    	// fields below. Logging is switched on first so initDovilaSDK's debug lines are emitted,
    	// and the baudrate and sampleRate that initDovilaSDK stores are then reassigned the same
    	// values by the later block.
    	setLog(true);
    	initDovilaSDK();
    }
    
	public static final String DOVILA_STATE_NAME = "Dovila State";
	public static final String HEADSET_PLUG_STATE_NAME = "Headset Plug State";
	public static final String AUTO_CHECK_ACTION = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";

	// -11 : cmd is empty or its length is less than 5.
	public static final int ERR_CMD_NULL = -11;
	// -12 : res is null, or its length is less than 250.
	public static final int ERR_RES_NULL = -12;
	// -13 : cmdLen is less than 0, or larger than length of cmd.
	public static final int ERR_CMD_LEN = -13;

	// -14 unused.
	public static final int ERR_UNUSED_14 = -14;
	// -15 unused.
	public static final int ERR_UNUSED_15 = -15;
	
	/**
	 * Besides being a plain zero, this is the second baudrate index accepted by switchBaudrate;
	 * the auto-check log messages describe that rate as 3675.
	 */
	public static final int ZERO_VALUE = 0x00;
	/**
	 * Baudrate index handed to DovilaApi: the default at class load and the first index both
	 * auto-checks try.
	 */
	public static final int BAUDRATE_14700_INDEX = 0x03;
	public static final int SAMPLE_RATE_44100 = 44100;
	public static final int SAMPLE_RATE_22050 = 22050;
	public static final int SAMPLE_RATE_11025 = 11025;
	
	/**
	 * Return codes of the auto-check methods; RESULT_TIMEOUT is returned only when auto-check is
	 * disabled, never for a probe that timed out.
	 */
	protected static final int RESULT_TIMEOUT = 1000;
	protected static final int RESULT_FAILED = 1001;
	protected static final int RESULT_SUCCESS = 1002;
	
	/**
	 * Set true when a probe reply ends in 0x90 0x00 and false by most failed checks.
	 */
	protected static boolean connected;

	private static int baudrate;
	private static int sampleRate;
	private static boolean autoConfigEnabled;
	private static boolean autoCheckEnabled;
	/**
	 * True while an auto-check probe is running; setAutoCheck(false) also leaves it true.
	 */
	private static boolean checking;
	private static int unusedState;
	private static boolean initialized;
	/**
	 * Runs the headset check; handleHeadSet shuts it down on unplug and builds a new one on the
	 * next plug-in.
	 */
	private static ExecutorService executor;

	static {
		baudrate = BAUDRATE_14700_INDEX; // 3, 14700
		sampleRate = SAMPLE_RATE_44100; // 44100
		autoConfigEnabled = true;
		autoCheckEnabled = true;
		unusedState = 0;

		checking = false;
		executor = Executors.newFixedThreadPool(1);
	}

	/**
	 * @return current baudrate index.
	 */
	public static int getBaudrate() {
		return baudrate;
	}

	/**
	 * Tries index 3, then index 0, each time switching the driver, applying the stored config if
	 * auto-config is on, setting a 1000 ms timeout and sending the probe. Index 0 is tried only if
	 * switching to 3 worked but its probe failed; a failed first switch goes straight to
	 * RESULT_FAILED with connected cleared.
	 */
	static int autoCheck4(Context context) throws IOException,
			ParserConfigurationException, SAXException {
		if (!autoCheckEnabled) {
			return RESULT_TIMEOUT;
		}
		AudioLog.logDebug(TAG, "Call DovilaSDKInterface.autoCheck().");
		checking = true;

		byte[] cmd = { (byte) 0xF0, (byte) 0xC3, 0x00, 0x00, 0x00 };
		byte[] res = new byte[260];

		if (switchBaudrate(BAUDRATE_14700_INDEX)) {
			autoConfig(BAUDRATE_14700_INDEX, context);
			DovilaApi.setTimeOut(1000);
			int len = DovilaApi.transCommand(cmd, cmd.length, res);
			// A reply counts only with at least two bytes whose last two are 0x90 then 0x00; a len
			// below 2, including negative error codes, fails without indexing res.
			if (len >= 2 && res[len - 1] == 0x00&& res[len - 2] == (byte) 0x90) {
				AudioLog.logDebug(TAG,
						"autoCheck() success. Current baudrate = 14700.");
				checking = false;
				connected = true;
				baudrate = BAUDRATE_14700_INDEX;
				return RESULT_SUCCESS;
			}
			// Fallback to index 0; if this switch fails, the method ends with RESULT_FAILED below
			// without logging the 3675 failure.
			if (switchBaudrate(ZERO_VALUE)) {
				autoConfig(ZERO_VALUE, context);
				DovilaApi.setTimeOut(1000);
				len = DovilaApi.transCommand(cmd, cmd.length, res);
				if (len >= 2 && res[len - 1] == 0x00
						&& res[len - 2] == (byte) 0x90) {
					AudioLog.logDebug(TAG,
							"autoCheck() success. Current baudrate = 3675.");
					checking = false;
					connected = true;
					baudrate = ZERO_VALUE;
					return RESULT_SUCCESS;
				}
				AudioLog.logError(TAG,
						"autoCheck() failed. Current baudrate = 3675.");
			}
		}
		checking = false;
		connected = false;
		return RESULT_FAILED;
	}

	/**
	 * Same success test as the probes, but the baudrate and timeout are left as they are, and
	 * checking is cleared on both outcomes.
	 */
	protected static int sendAndVerify(byte[] cmd, byte[] res, String tag) {
		int len = DovilaApi.transCommand(cmd, cmd.length, res);
		if (len >= 2 && res[len - 1] == 0x00 && res[len - 2] == (byte) 0x90) {
			AudioLog.logDebug(TAG, tag);
			checking = false;
			connected = true;
			return RESULT_SUCCESS;
		}
		checking = false;
		connected = false;
		return RESULT_FAILED;
	}

	/**
	 * Returns at once while autoConfigEnabled is false; otherwise DovilaConfig applies the stored
	 * settings for the index, and its I/O and XML parse exceptions propagate to the auto-check
	 * caller.
	 */
	private static void autoConfig(int baudrate, Context context)
			throws IOException, ParserConfigurationException, SAXException {
		if (!autoConfigEnabled) {
			return;
		}
		AudioLog.logDebug(TAG, "Call DovilaSDKInterface.autoConfig(int).");
		DovilaConfig.autoConfig(baudrate, context);
	}

	/**
	 * Apply config.
	 * 
	 * @param fileName
	 * @param baudrate
	 * @param context
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static void applyConfig(String fileName, int baudrate, Context context)
			throws IOException, ParserConfigurationException, SAXException {
		DovilaConfig.applyConfig(fileName, baudrate, context);
	}

	/**
	 * Only flips autoConfigEnabled, which autoConfig reads on each auto-check; the two branches
	 * differ only in their log text.
	 */
	private static void setAutoConfig(boolean is) {
		boolean isAutoConfig;
		if (is) {
			AudioLog.logDebug(TAG, "openAutoConfig");
			isAutoConfig = true;
		} else {
			AudioLog.logDebug(TAG, "closeAutoConfig");
			isAutoConfig = false;
		}
		autoConfigEnabled = isAutoConfig;
	}

	/**
	 * 设置AudioTrackBuffer大小
	 * 
	 * @param size - 要设置的size
	 * 
	 * @return - 是否成功（成功/失败）
	 * */
	public static boolean setAudioTrackBuffer(int size) {
		// Stores the size, then tears audio down and initializes it again so initialization runs
		// after the new size is set; an exception at any step returns false, possibly after
		// uninitAudio has already run.
		try {
			DovilaApi.setInitTrackBufferArgs(size);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		}catch(Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to setAudioTrackBuffer! ==> " + TAG + ".setAudioTrackBuffer(...)");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success: set AudioTrackBuffer to " + String.valueOf(size));
		return true;
	}
	
	/**
	 * @return current sample rate.
	 */
	public static int getSampleRate() {
		return sampleRate;
	}

	/**
	 * Unlike autoCheck4, tries a single index: 3 if DovilaConfig holds a config for it, otherwise
	 * 0, with RESULT_FAILED when neither exists. It switches the baudrate but does not apply the
	 * config, then sends the same probe once with a 1000 ms timeout.
	 */
	static int autoCheckConfigured(Context context) throws IOException,
			ParserConfigurationException, SAXException {
		if (!autoCheckEnabled) {
			return RESULT_TIMEOUT;
		}
		MobileConfig zeroConfig = DovilaConfig.getMobileConfig(ZERO_VALUE, context);
		MobileConfig config14700 = DovilaConfig.getMobileConfig(BAUDRATE_14700_INDEX,
				context);
		if (zeroConfig == null && config14700 == null) {
			return RESULT_FAILED;
		}

		if (config14700 != null) {
			if (switchBaudrate(BAUDRATE_14700_INDEX)) {
				baudrate = BAUDRATE_14700_INDEX;
			} else {
				checking = false;
				connected = false;
				return RESULT_FAILED;
			}
		} else if (zeroConfig != null) {
			if (switchBaudrate(ZERO_VALUE)) {
				baudrate = ZERO_VALUE;
			} else {
				checking = false;
				connected = false;
				return RESULT_FAILED;
			}
		}

		// Set only after a successful switch; the early failure returns above clear it instead.
		checking = true;

		byte[] cmd = { (byte) 0xF0, (byte) 0xC3, 0x00, 0x00, 0x00 };
		byte[] res = new byte[260];
		DovilaApi.setTimeOut(1000);

		int len = DovilaApi.transCommand(cmd, cmd.length, res);
		if (len >= 2 && res[len - 1] == 0x00&& res[len - 2] == (byte) 0x90) {
			if (baudrate == ZERO_VALUE) {
				AudioLog.logDebug(TAG,
						"autoCheck() success. Current baudrate = 3675.");
			} else if (baudrate == BAUDRATE_14700_INDEX) {
				AudioLog.logDebug(TAG,
						"autoCheck() success. Current baudrate = 14700.");
			}
			checking = false;
			connected = true;
			return RESULT_SUCCESS;
		}
		return RESULT_FAILED;
	}

	/**
	 * 设置AudioRecordBuffer大小
	 * 
	 * @param size - 要设置的size
	 * 
	 * @return - 是否成功（成功/失败）
	 * */
	public static boolean setAudioRecordBuffer(int size) {
		// Same sequence as setAudioTrackBuffer, but stores the record-side size through
		// setInitBufferArgs before re-initializing audio.
		try {
			DovilaApi.setInitBufferArgs(size);
			DovilaApi.uninitAudio();
			DovilaApi.initAudio();
		}catch(Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to setAudioRecordBuffer! ==> " + TAG + ".setAudioRecordBuffer(...)");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success: set AudioRecordBuffer to " + String.valueOf(size));
		return true;
	}

	/**
	 * Get config string.
	 * 
	 * @param context
	 * @return the config string.
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static String getConfig(Context context) throws IOException,
			ParserConfigurationException, SAXException {
		return DovilaConfig.getConfig(context);
	}

	/**
	 * Accepts only indices 0 and 3; any other value logs "Wrong baudrate." without calling the
	 * driver.
	 */
	private static boolean switchBaudrate(int baudrate) {
		AudioLog.logDebug(TAG, "Call DovilaSDKInterface.changeBaudrate(int)");
		String errTag = "Wrong baudrate.";
		if (baudrate == ZERO_VALUE || baudrate == BAUDRATE_14700_INDEX) {
			if (DovilaApi.changeBaudrate(baudrate)) {
				AudioLog.logDebug(TAG, "Change baudrate success.");
					// The parameter shadows the field, so the class name is needed to store the
					// new index.
					DovilaSDKInterface.baudrate = baudrate;
				return true;
			}
			errTag = "Change baudrate failed.";
		}
		AudioLog.logError(TAG, errTag);
		return false;
	}

	/**
	 * 改变波特率
	 * 
	 * @param baudrate - 要设置的波特率
	 * @return - 是否成功（成功/失败）
	 * */
	public static boolean changeBaudrate(int baudrate) {
		// Passes any index to the driver, without the 0-or-3 check of switchBaudrate; the stored
		// field changes only when the driver reports success.
		try {
			boolean ret = DovilaApi.changeBaudrate(baudrate);
			if (ret) {
				DovilaSDKInterface.baudrate = baudrate;
			} else {
				AudioLog.logError(TAG, "Fail: Fail to change baudrate! ==> "
						+ "DovilaSDKinterface.changeBaudrate(...)");
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to change baudrate! ==> "
					+ "DovilaSDKinterface.changeBaudrate(...)");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success:change baudrate to "
				+ String.valueOf(baudrate));
		return true;
	}

	/**
	 * 改变采样率
	 * 
	 * @param samplerate - 要设置的采样率
	 * 
	 * @return - 是否成功（成功/失败）
	 * */
	public static boolean changeSampleRate(int samplerate) {
		// The stored sampleRate changes only when the driver returns true; a false result and an
		// exception both give false.
		try {
			boolean ret = DovilaApi.changeSampleRate(samplerate);
			if (ret) {
				sampleRate = samplerate;
			} else {
				AudioLog.logError(TAG, "Fail: Fail to change samplerate! ==> "
						+ "DovilaSDKinterface.changeSampleRate(...)");
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to change samplerate! ==> "
					+ "DovilaSDKinterface.changeSampleRate(...)");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success:change samplerate to "
				+ String.valueOf(samplerate));
		return true;
	}

	/**
	 * Accepts only 44100, 22050 and 11025; other rates log "Wrong samplerate." and the driver is
	 * not called.
	 */
	private static boolean switchSampleRate(int samplerate) {
		AudioLog.logDebug(TAG, "Call DovilaSDKInterface.changeSamplerate(int)");
		String errTag = "Wrong samplerate.";
		if (samplerate == SAMPLE_RATE_44100 || samplerate == SAMPLE_RATE_22050
				|| samplerate == SAMPLE_RATE_11025) {
			if (DovilaApi.changeSampleRate(samplerate)) {
				AudioLog.logDebug(TAG, "Change samplerate success.");
				sampleRate = samplerate;
				return true;
			}
			errTag = "Change samplerate failed.";
		}
		AudioLog.logError(TAG, errTag);
		return false;
	}

	/**
	 * 开启调试记录功能
	 * 
	 * @param enabled - 参数
	 * */
	public static void debugFile(boolean enabled, boolean printRecordBuf,
			boolean printPlayBuf, boolean svePlayWav, String fileName) {
		// Exceptions are printed and swallowed, so the caller gets no failure signal.
		try {
			DovilaApi.debugFile(enabled, printRecordBuf, printPlayBuf, svePlayWav, fileName);
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * 有调试记录功能时，将输出log 打开/关闭
	 * 
	 * @param enabled - 参数
	 * */
	public static void debugModel(boolean enabled) {
		try {
			DovilaApi.debugModel(enabled);
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * 有调试记录功能时是否输出log以及输出的等级
	 * 
	 * @param enabled - 参数
	 * */
	public static void debugModel(boolean enabled, boolean printDebug,
			boolean printError) {
		try {
			DovilaApi.debugModel(enabled, printDebug, printError);
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * 设置修正算法开关
	 * 
	 * @param flag - 参数
	 * 
	 * @return - 是否成功（成功/失败）
	 * */
	public static boolean fixWave(boolean flag) {
		// False only when the driver throws; any normal return is reported as success.
		try {
			DovilaApi.fixWave(flag);
		} catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 获取sdk版本号
	 * 
	 * @return - version 字符串
	 * */
	public static String getSdkVersion() {
		// On an exception the caller receives an empty string rather than null.
		try {
			return DovilaApi.getSdkVersion();
		} catch (Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to get SDK version! ==> "
					+ TAG + ".getSdkVersion()");
			return "";
		}
	}

	/**
	 * Handle headset connected/disconnected event.
	 * 
	 * @param context
	 * @param plugged
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	public static boolean handleHeadSet(Context context, boolean plugged)
			throws InterruptedException, ExecutionException {

		// Plug-in maximizes music volume and blocks on a background check; unplug stops that work
		// and releases audio, always returning true.
		AudioLog.logDebug(TAG, "handleHeadSet to " + plugged);

		if (plugged) {
			// Set max music volume.
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			// Raises STREAM_MUSIC to its maximum level; flags 0 means no volume UI is shown.
			int max = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
			AudioLog.logDebug(TAG, "Set music volumn to max.");

			if (executor.isShutdown()) {
				executor = Executors.newFixedThreadPool(1);
			}
			// Looper.prepare throws if the thread already has a Looper, hence the null check; it
			// attaches the Looper to the calling thread, not to the executor thread.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}

			Future<Boolean> future = executor.submit(new HeadSetCheckTask(
					context));
			// get() blocks the caller until HeadSetCheckTask finishes; a failure inside the task
			// surfaces here as ExecutionException.
			if (future.get()) {
				AudioLog.logError(TAG, "handleHeadSet() success.");
				return true;
			} else {
				AudioLog.logError(TAG, "handleHeadSet() failed.");
				return false;
			}
		} else {
			// shutdownNow interrupts a running check; the next plug-in then sees isShutdown and
			// creates a fresh pool.
			executor.shutdownNow();
			DovilaApi.uninitAudio();
			return true;
		}
	}

	/**
	 * 初始化 AudioRecord & AudioTrack
	 * */
	public static void initAudio() {
		DovilaApi.initAudio();
	}

	/**
	 * 初始化DovilaSDK
	 */
	private static void initDovilaSDK() {
		// Called from the first static block, before the field-initializing block runs.
		AudioLog.logDebug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");
		baudrate = BAUDRATE_14700_INDEX;
		sampleRate = SAMPLE_RATE_44100;
		DovilaApi.initSDK(baudrate, sampleRate);
		DovilaApi.setCmdPrefix(true);
		DovilaApi.debugModel(true);
		DovilaApi.setFileSaveMode(0);
		AudioLog.logDebug(TAG, "initDovilaSDK() finished.");
		// This is the only place that sets initialized.
		initialized = true;
	}

	/**
	 * 初始化SDK
	 * 
	 * @param baudrate - 波特率
	 * @param samplerate - 采样率 
	 * 
	 * @return - 是否成功（成功/失败）
	 * */
	public static boolean initSDK(int baudrate,int samplerate) {
		// Unlike initDovilaSDK, this leaves the baudrate and sampleRate fields unchanged, so
		// getBaudrate and getSampleRate keep reporting their earlier values.
		try {
			DovilaApi.initSDK(baudrate, samplerate);
		}catch(Exception ex){
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to init SDK! ==> " + TAG + ".initSDK()");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success: InitSDK Success, baudrate = " + String.valueOf(baudrate) 
				+ ", samplerate = " + String.valueOf(samplerate));
		return true;
	}

	/**
	 * 注册FileUtils类
	 * 
	 * @param FileUtils - FileUtils类的class
	 * 
	 * @return - 是否成功（成功/失败）
	 * */
	public static boolean registerFileUtils(Class FileUtils) {
		try {
			DovilaApi.registerFileUtils(FileUtils);
		} catch(Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to registerFileUtils! ==> " + TAG + ".registerFileUtils()");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success: " + "RegisterFileUtils Success");
		return true;
	}

	/**
	 * 设置AbsZero
	 * 
	 * @param enabled - flag
	 * */
	public static void setAbsZero(boolean enabled) {
		try {
			DovilaApi.setAbsZero(enabled);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Disabling also sets checking to true, and enabling clears it; while disabled, both
	 * auto-checks return RESULT_TIMEOUT immediately.
	 */
	private static void setAutoCheck(boolean is) {
		if (is) {
			AudioLog.logDebug(TAG, "openAutoCheck");
			autoCheckEnabled = true;
			checking = false;
		} else {
			AudioLog.logDebug(TAG, "closeAutoCheck");
			autoCheckEnabled = false;
			checking = true;
		}
	}

	/**
	 * 设置每条命令之前是否自动添加前缀
	 * 
	 * @param enabled - 參数
	 * 
	 * @return - 是否成功（成功/失败）
	 * */
	public static boolean setCmdPrefix(boolean enabled) {
		try {
			DovilaApi.setCmdPrefix(enabled);
		} catch(Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to setCmdPrefix! ==> " + TAG + ".setCmdPrefix(...)");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success: " + "Set CmdPrefix to " + String.valueOf(enabled));
		return true;
	}

	/**
	 * 设置后音长度
	 * 
	 * @param ms - 要设置后音的时长
	 * 
	 * @return - 是否成功（成功/失败）
	 */
	public static boolean setEndLength(int ms) {
		try {
			DovilaApi.setEndLength(ms);
		} catch(Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to setEndLength! ==> " + TAG + ".setEndLength(...)");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success: set setEndLength to " + String.valueOf(ms));
		return true;
	}

	/**
	 * 设置文件保存模式
	 * @param mode - 模式
	 * @return - 是否成功（成功/失败）
	 */
	public static boolean setFileSaveMode(int mode) {
		try {
			DovilaApi.setFileSaveMode(mode);
		} catch(Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to setFileSaveMode! ==> " + TAG + ".setFileSaveMode(...)");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success: " + "set FileSaveMode to " + String.valueOf(mode));
		return true;
	}

	/**
	 * 设置AudioRecord Buffer大小
	 * 
	 * @param size - buffer大小
	 * 
	 * @return - 是否成功（成功/失败）
	 */
	public static boolean setInitBufferArgs(int size) {
		try {
			DovilaApi.setInitBufferArgs(size);
		} catch(Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to setInitBufferArgs! ==> " + TAG + ".setInitBufferArgs(...)");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success: setInitBuffer ");
		return true;
	}

	/**
	 * 设置AudioTrack Buffer大小
	 * 
	 * @param size - buffer大小
	 * 
	 * @return - 是否成功（成功/失败）
	 */
	public static boolean setInitTrackBufferArgs(int size) {
		try {
			DovilaApi.setInitTrackBufferArgs(size);
		} catch(Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to setInitTrackBufferArgs! ==> " + TAG + ".setInitTrackBufferArgs(...)");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success: setInitTrackBuffer ");
		return true;
	}

	/**
	 * Set log 打印
	 * 
	 * @param enabled - 是否开启
	 */
	public static void setLog(boolean enabled) {
		// Switches driver debug output and local logging together, so the two never diverge
		// through this method.
		if (enabled) {
			DovilaApi.debugModel(true);
			AudioLog.enableLog();
		} else {
			DovilaApi.debugModel(false);
			AudioLog.disableLog();
		}
	}

	/**
	 * 设置最大音量
	 * 
	 * @param amplitude - 要设置的最大音量
	 * 
	 * @return - 是否成功（成功/失败）
	 */
	public static boolean setMaxAmplitude(int amplitude) {
		try {
			DovilaApi.setMaxAmplitude(amplitude);
		} catch(Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to setMaxAmplitude! ==> " + TAG + ".setMaxAmplitude(...)");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success: set MaxAmplitude to " + String.valueOf(amplitude));
		return true;
	}

	/**
	 * 设置最小有效音量
	 * 
	 * @param amplitude - 要设置的最小有效音量
	 * 
	 * @return - 是否成功（成功/失败）
	 * */
	public static boolean setMinAvailableAmplitude(int amplitude) {
		try {
			DovilaApi.setMinAvailableAmplitude(amplitude);
		} catch(Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to setMinAvailableAmplitude! ==> " + TAG + ".setMinAvailableAmplitude(...)");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success: set MinAvailableAmplitude to " + String.valueOf(amplitude));
		return true;
	}

	/**
	 * 设置声音播放延迟时间
	 * 
	 * @param delayMs - 延迟时长
	 * 
	 * @return - 是否成功（成功/失败）
	 */
	public static boolean setPlayDelay(int delayMs) {
		try {
			DovilaApi.setPlayDelay(delayMs);
		} catch(Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to setPlayDelay! ==> " + TAG + ".setPlayDelay(...)");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success: set PlayDelay to " + String.valueOf(delayMs));
		return true;
	}

	/**
	 * 设置前音长度
	 * 
	 * @param lengthMS - 要设置前音的时长
	 * 
	 * @return - 是否成功（成功/失败）
	 * */
	public static boolean setPreLength(int lengthMS) {
		try {
			DovilaApi.setPreLength(lengthMS);
		}catch(Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to setPreLength! ==> " + TAG + ".setPreLength(...)");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success: set setPreLength to " + String.valueOf(lengthMS));
		return true;
	}

	/**
	 * 设置超时时间
	 * 
	 * @param timeoutMS - 超时时间（单位：毫秒）
	 * 
	 * @return - 是否成功（成功/失败）
	 */
	public static boolean setTimeOut(int timeoutMS) {
		try {
			DovilaApi.setTimeOut(timeoutMS);
		}catch(Exception ex) {
			ex.printStackTrace();
			AudioLog.logError(TAG, "Fail: Fail to setTimeOut! ==> " + TAG + ".setTimeOut(...)");
			return false;
		}
		AudioLog.logVerbose(TAG, "Success: set Timeout to " + String.valueOf(timeoutMS));
		return true;
	}

	/**
	 * Send cmd and get response.
	 * 
	 * @param cmd
	 * @param cmdLen
	 * @param res
	 */
	public static int transCommand(byte[] cmd, int cmdLen, byte[] res) {

		// Checks run in order, so a null cmd yields ERR_CMD_NULL even if res is also invalid; res
		// needs 250 bytes because it collects every piece of a chained reply.
		AudioLog.logDebug(TAG,
				"Call DovilaSDKInterface.transCommand(byte[], int, byte[])");

		// Check params.
		if (cmd == null || cmd.length < 5) {
			AudioLog.logError(TAG, "cmd is null, or too short.");
			return ERR_CMD_NULL;
		}
		if (res == null || res.length < 250) {
			AudioLog.logError(TAG, "res is null, or too short.");
			return ERR_RES_NULL;
		}
		// Zero is rejected too, not only negative lengths.
		if (cmdLen <= 0 || cmdLen > cmd.length) {
			AudioLog.logError(TAG,
					"cmdLen is less than 0, or larger than length of cmd.");
			return ERR_CMD_LEN;
		}

		byte[] dst;
		byte statusWord1, statusWord2;
		int deltaLength, resOffset = 0, getLength, comLen;
		// Single cmd interact.
		while (true) {

			// A fresh 300-byte buffer for each round, so the driver never sees data from an
			// earlier piece.
			dst = new byte[300];
			getLength = DovilaApi.transCommand(cmd, cmdLen, dst);

			// Complete Dovila Api transCommand.
			Log.d(TAG, "complete Dovila Api transCommand...");

			// Zero or negative driver results are returned unchanged, also in a later round after
			// pieces were already copied into res.
			if (getLength <= 0) {
				return getLength;
			}

			// Save status word.
			statusWord1 = dst[getLength - 2];
			statusWord2 = dst[getLength - 1];

			// Check status words.
			if (!(statusWord1 == (byte) 0x88 && statusWord2 == (byte) 0x81)) {
				// Normal case.
				int copyLen = Math.min(getLength, res.length - resOffset);
				System.arraycopy(dst, 0, res, resOffset, copyLen);
				return resOffset + copyLen;
			}

			// Send continue command.
			comLen = (((dst[getLength - 4] & 0xff) << 8) | (dst[getLength - 3] & 0xff));
			if (comLen > 0) {
				// Room left after this piece without its four trailer bytes. Example: res of 260
				// bytes, resOffset 0, getLength 100 gives 164, so 96 bytes are copied and
				// resOffset becomes 96.
				deltaLength = res.length - resOffset - getLength + 4;
				if (deltaLength > 0) {
					System.arraycopy(dst, 0, res, resOffset, getLength - 4);
					resOffset += (getLength - 4);
					// Follow-up command carrying comLen as its last byte; the cast keeps only the
					// low 8 bits, so 0x0120 would be sent as 0x20.
					cmd = new byte[] { (byte) 0xf0, (byte) 0x80, 0x00, 0x00,
							(byte) comLen };
					cmdLen = 5;
					continue;
				} else {
					// Here getLength - 4 + deltaLength equals res.length - resOffset, so res is
					// filled exactly to its end and the remaining data is dropped.
					System.arraycopy(dst, 0, res, resOffset, getLength - 4
							+ deltaLength);
					resOffset += (getLength - 4 + deltaLength);
					return resOffset;
				}
			} else if (comLen == 0) {
				// A zero count ends the chain: this piece is appended without its trailer and the
				// total is returned.
				deltaLength = res.length - resOffset - getLength + 4;
				if (deltaLength > 0) {
					System.arraycopy(dst, 0, res, resOffset, getLength - 4);
					resOffset += (getLength - 4);
					return resOffset;
				} else {
					System.arraycopy(dst, 0, res, resOffset, getLength - 4
							+ deltaLength);
					resOffset += (getLength - 4 + deltaLength);
					return resOffset;
				}
			}

		}
	}

	/**
	 * 释放 AudioRecord & AudioTrack
	 * */
	public static void uninitAudio() {
		DovilaApi.uninitAudio();
	}

}
