/*
 * Wraps the static DovilaApi calls in one class of static methods, most of which catch any
 * exception, log through Logger and report success as a boolean. Loading the class runs
 * setLog(true) and initDovilaSDK, so the SDK starts at the high baudrate and high sample rate
 * before any other method here runs. Static fields hold the shared state: the baudrate and sample
 * rate last applied, and the busy and deviceReady flags that the probing methods set. A probe
 * switches baudrate, may apply XML config through DovilaConfig, sends a fixed five-byte command
 * and checks the last two bytes of the reply. handleHeadSet submits an AutoCheckTask to a
 * one-thread executor and waits for its Boolean result, and transCommand joins multi-packet
 * replies marked by a trailing 0x88 0x81 into one buffer.
 */
package com.cylalix.audio.driver.V;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.V.DovilaConfig;
import com.cylalix.audio.config.V.MobileConfig;
import com.cylalix.audio.driver.core.V.DovilaApi;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Holds only static members, so every caller in the process sees and changes the same baudrate,
 * sample rate and flags.
 */
public class DovilaSDKInterface {

    /**
     * Status codes returned by autoCheck6, autoCheckFromConfig and transCommandAndVerify:
     * RESULT_DISABLED when auto-check is switched off, RESULT_FAILED when no reply passed the tail
     * check, and RESULT_SUCCESS when one did.
     */
    protected static final int RESULT_DISABLED = 1000;

    protected static final int RESULT_FAILED = 1001;

    protected static final int RESULT_SUCCESS = 1002;
    /**
     * Negative codes that transCommand returns before any exchange: ERR_CMD_NULL for a null
     * command or one under 5 bytes, ERR_RES_NULL for a null result buffer or one under 250 bytes,
     * and ERR_CMD_LEN for a cmdSize outside 1..cmd.length.
     */
    public static final int ERR_CMD_NULL = -11;
    public static final int ERR_RES_NULL = -12;

    public static final int ERR_CMD_LEN = -13;
    public static final int ERR_RESERVED_14= -14;
    public static final int ERR_RESERVED_15 = -15;
    public static final String LOG_TAG = "DovilaSDKInterface";
    /**
     * These are the only two values applyBaudrate accepts, while changeBaudrate passes any int
     * straight to DovilaApi.
     */
    public static final int BAUDRATE_LOW = 0;
    public static final int BAUDRATE_HIGH = 3;
    /**
     * applySampleRate accepts only these three rates, and changeSampleRate does no such check.
     */
    public static final int SAMPLE_RATE_HIGH = 44100;

    public static final int SAMPLE_RATE_MID = 22050;
    public static final int SAMPLE_RATE_LOW = 11025;


    public static final String DOVILA_STATE_NAME = "Dovila State";
    public static final String HEADSET_PLUG_STATE_NAME = "Headset Plug State";

    /**
     * Holds the last baudrate that was applied successfully. applyBaudrate, changeBaudrate and the
     * probe methods update it, and getCurrentBaudrate reads it.
     */
    private static int currentBaudrate = BAUDRATE_HIGH;
    private static int currentSampleRate = SAMPLE_RATE_HIGH;

    /**
     * Set true only after a probe reply ends in the expected two bytes, and cleared on most failed
     * probe paths.
     */
    protected static boolean deviceReady = false;
    /**
     * When autoConfigEnabled is false, autoConfig returns without applying device config. When
     * autoCheckEnabled is false, both probe methods return RESULT_DISABLED at once. Both flags
     * start true and change only through the private setters.
     */
    private static boolean autoConfigEnabled = true;
    private static boolean autoCheckEnabled = true;
    private static int counter = 0;

    private static boolean initialized = false;
    /**
     * Raised at the start of a probe and by setAutoCheck(false). Lowered by setAutoCheck(true) and
     * on each probe exit that also sets deviceReady.
     */
    private static boolean busy = false;
    /**
     * One-thread pool used by handleHeadSet. shutdownNow on unplug leaves it unable to take tasks,
     * so handleHeadSet replaces it before the next submit.
     */
    private static ExecutorService executor = Executors
            .newFixedThreadPool(1);

    public static final String AUTO_CHECK_ACTION = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";

    static {
        // Runs once, when the class is first used, so the SDK is initialised before any static
        // method here runs. setLog(true) comes first, turning on Logger and DovilaApi debug mode
        // ahead of initDovilaSDK's log calls.
        setLog(true);
        initDovilaSDK();
    }

    public static int getCurrentBaudrate() {
        return currentBaudrate;
    }

    /**
     * Tries the high baudrate first and falls back to the low one. Each attempt applies the
     * baudrate, applies device config for it, sets a timeout of 1000 and sends the same five-byte
     * command into a 260-byte (0x104) buffer. A reply of at least two bytes whose last two are
     * 0x90 then 0x00 counts as success (-112 is 0x90 as a signed byte). If the switch to the high
     * baudrate fails, the low one is not tried.
     */
    static int autoCheck6(Context context) throws IOException,
            ParserConfigurationException, SAXException {
        byte[] cmd;
        byte[] res;
        int len;
        if (!autoCheckEnabled) {
            return RESULT_DISABLED;
        }

        Logger.logDebug(LOG_TAG,
                "Call DovilaSDKInterface.autoCheck().");

        busy = true;

        cmd = new byte[] { (byte) 0xf0, (byte) 0xc3, 0x00, 0x00, 0x00 };
        res = new byte[0x104];

        // High Baudrate
        if (applyBaudrate(BAUDRATE_HIGH)) {

            autoConfig(BAUDRATE_HIGH, context);

            DovilaApi.setTimeOut(1000);
            len = DovilaApi.transCommand(cmd, cmd.length,
                    res);
            // The len >= 2 guard keeps res[len - 2] from indexing below 0. For example, a reply
            // ending 0x12 0x34 fails this check, and control moves on to the low baudrate.
            if (len >= 2 && res[len - 1] == 0 && res[len - 2] == -112) {
                Logger.logDebug(LOG_TAG,
                        "autoCheck() success. Current baudrate = 14700.");
                busy = false;
                deviceReady = true;
                currentBaudrate = BAUDRATE_HIGH;
                return RESULT_SUCCESS;
            }
            // Reached only after the high-baudrate reply failed the tail check. The same cmd and
            // res arrays are reused for the second attempt.
            if (applyBaudrate(BAUDRATE_LOW)) {
                autoConfig(BAUDRATE_LOW, context);

                DovilaApi.setTimeOut(1000);
                len = DovilaApi.transCommand(cmd, cmd.length,
                        res);
                if (len >= 2 && res[len - 1] == 0 && res[len - 2] == -112) {
                    Logger.logDebug(LOG_TAG,
                            "autoCheck() success. Current baudrate = 3675.");
                    busy = false;
                    deviceReady = true;
                    currentBaudrate = BAUDRATE_LOW;
                    return RESULT_SUCCESS;
                }
                Logger.logError(LOG_TAG,
                        "autoCheck() failed. Current baudrate = 3675.");
            }
        }
        // Reached when a baudrate switch failed or when neither reply passed the tail check.
        busy = false;
        deviceReady = false;
        return RESULT_FAILED;
    }

    /**
     * Sends cmd once and applies the same tail check as the probes, updating busy and deviceReady
     * either way. Unlike autoCheck6, it leaves currentBaudrate and the timeout untouched, and it
     * logs message only on success.
     */
    protected static int transCommandAndVerify(byte[] cmd, byte[] res, String message) {
        int len = DovilaApi.transCommand(cmd, cmd.length, res);
        if (len >= 2 && res[len - 1] == 0 && res[len - 2] == -112) {
            Logger.logDebug(LOG_TAG, message);
            busy = false;
            deviceReady = true;
            return RESULT_SUCCESS;
        }
        busy = false;
        deviceReady = false;
        return RESULT_FAILED;
    }

    /**
     * The parameter shadows the static currentBaudrate field, so the value passed in, not the
     * field, selects the device config.
     */
    private static void autoConfig(int currentBaudrate, Context context)
            throws IOException, ParserConfigurationException, SAXException {
        if (!autoConfigEnabled) {
            return;
        }
        Logger.logDebug(LOG_TAG,
                "Call DovilaSDKInterface.autoConfig(int).");
        DovilaConfig.applyDeviceConfig(currentBaudrate, context);
    }

    /**
     * Applies the config xml at <i>xmlpath</i> for the given baudrate.
     * Notice: baudRate has two values to choose from: BAUDRATE_HIGH,
     * BAUDRATE_LOW
     * 
     * @param xmlpath
     *            path of the config xml
     * @param baudRate
     *            BAUDRATE_HIGH,BAUDRATE_LOW
     * @param context
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public static void saveConfig(String xmlpath,int baudRate, Context context)
            throws IOException, ParserConfigurationException, SAXException {
        DovilaConfig.applyConfigXml(xmlpath, baudRate, context);
    }

    /**
     * Only toggles the flag that autoConfig reads; config that was already applied stays in place.
     */
    private static void setAutoConfig(boolean enabled) {
        if (enabled) {
            Logger.logDebug(LOG_TAG, "openAutoConfig");
            autoConfigEnabled = true;
        } else {
            Logger.logDebug(LOG_TAG, "closeAutoConfig");
            autoConfigEnabled = false;
        }
    }

    /**
     * The size is stored first, and audio is then torn down and re-initialised, so the new size is
     * in place when audio is created again. An exception in any of the three steps returns false.
     */
    public static boolean setAudioTrackBuffer(int size) {
        try {
            DovilaApi.setInitTrackBufferArgs(size);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
            return false;
        }
        Logger.logVerbose(LOG_TAG,
                "Success: set AudioTrackBuffer to " + size);
        return true;
    }

    public static int getCurrentSampleRate() {
        return currentSampleRate;
    }

    /**
     * Unlike autoCheck6, picks one baudrate from saved configs instead of trying both: the high
     * one when a high config loads, otherwise the low one. It returns RESULT_FAILED when
     * loadConfig returns null for both. It never calls autoConfig and does not fall back to the
     * other baudrate when the reply fails the check.
     */
    static int autoCheckFromConfig(Context context) throws IOException, ParserConfigurationException, SAXException {
        MobileConfig config6675;
        MobileConfig config14700;
        byte[] cmd;
        byte[] res;
        int len;

        if (!autoCheckEnabled) {
            return RESULT_DISABLED;
        }

        config6675 = DovilaConfig.loadConfig(BAUDRATE_LOW, context);
        config14700 = DovilaConfig.loadConfig(BAUDRATE_HIGH, context);

        if(config6675==null && config14700==null){
            return RESULT_FAILED;
        }

        if(config14700!=null){
            if(applyBaudrate(BAUDRATE_HIGH)){
                currentBaudrate=BAUDRATE_HIGH;
            }else{
                busy=false;
                deviceReady=false;
                return RESULT_FAILED;
            }
        }else if(config6675!=null){
            if(applyBaudrate(BAUDRATE_LOW)){
                currentBaudrate=BAUDRATE_LOW;
            }else {
                busy = false;
                deviceReady = false;
                return RESULT_FAILED;
            }
        }

        // busy is raised only after the baudrate switch succeeds, so the early failure returns
        // above leave it lowered.
        busy = true;

        cmd = new byte[] { (byte) 0xf0, (byte) 0xc3, 0x00, 0x00, 0x00 };
        res = new byte[0x104];

        DovilaApi.setTimeOut(1000);
        len = DovilaApi.transCommand(cmd, cmd.length, res);
        // Same tail check as autoCheck6. The log line depends only on which baudrate was chosen
        // above.
        if (len >= 2 && res[len - 1] == 0 && res[len - 2] == -112) {
            if (currentBaudrate == BAUDRATE_LOW) {
                Logger.logDebug(LOG_TAG,
                        "autoCheck() success. Current baudrate = 3675.");
            } else if (currentBaudrate == BAUDRATE_HIGH) {
                Logger.logDebug(LOG_TAG,
                        "autoCheck() success. Current baudrate = 14700.");
            }
            busy = false;
            deviceReady = true;
            return RESULT_SUCCESS;
        }

        return RESULT_FAILED;
    }

    /**
     * Same store-then-reinitialise sequence as setAudioTrackBuffer, but for the record buffer
     * through setInitBufferArgs.
     */
    public static boolean setAudioRecordBuffer(int size) {
        try {
            DovilaApi.setInitBufferArgs(size);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
            return false;
        }
        Logger.logVerbose(LOG_TAG,
                "Success: set AudioRecordBuffer to " + size);
        return true;
    }

    /**
     * Passes straight through to DovilaConfig.readVersionString, so IO and XML parsing errors
     * reach the caller.
     */
    public static String readConfig(Context context) throws IOException, ParserConfigurationException, SAXException {
        return DovilaConfig.readVersionString(context);
    }

    /**
     * Checks the value against the two baudrate constants before calling DovilaApi, so 1 or 2
     * returns false without touching the device. Exceptions from DovilaApi are not caught here,
     * unlike in changeBaudrate.
     */
    private static boolean applyBaudrate(int baudrate) {
        Logger.logDebug(LOG_TAG,
                "Call DovilaSDKInterface.changeBaudrate(int)");

        if (baudrate != BAUDRATE_LOW && baudrate != BAUDRATE_HIGH) {
            Logger.logError(LOG_TAG,
                    "Wrong baudrate.");
            return false;
        }

        if (DovilaApi.changeBaudrate(baudrate)) {
            Logger.logDebug(LOG_TAG,
                    "Change baudrate success.");
            currentBaudrate = baudrate;
            return true;
        }

        Logger.logError(LOG_TAG,
                "Change baudrate failed.");
        return false;
    }

    /**
     * Public counterpart of applyBaudrate with no range check: any int reaches
     * DovilaApi.changeBaudrate. currentBaudrate takes the new value only when that call returns
     * true, and exceptions are reported as false.
     */
    public static boolean changeBaudrate(int baudrate) {
        try {
            if (DovilaApi.changeBaudrate(baudrate)) {
                currentBaudrate = baudrate;
            } else {
                Logger.logError(LOG_TAG,
                        "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
            return false;
        }
        Logger.logVerbose(LOG_TAG,
                "Success:change baudrate to " + baudrate);
        return true;
    }

    /**
     * Same pattern as changeBaudrate: no range check, and currentSampleRate changes only when
     * DovilaApi reports success.
     */
    public static boolean changeSampleRate(int samplerate) {
        try {
            if (DovilaApi.changeSampleRate(samplerate)) {
                currentSampleRate = samplerate;
            } else {
                Logger.logError(LOG_TAG,
                        "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
            return false;
        }
        Logger.logVerbose(LOG_TAG,
                "Success:change samplerate to " + samplerate);
        return true;
    }

    /**
     * Accepts only 44100, 22050 or 11025. Any other value, such as 48000, returns false before
     * DovilaApi is called.
     */
    private static boolean applySampleRate(int samplerate) {
        Logger.logDebug(LOG_TAG,
                "Call DovilaSDKInterface.changeSamplerate(int)");

        if (samplerate != SAMPLE_RATE_HIGH
                && samplerate != SAMPLE_RATE_MID
                && samplerate != SAMPLE_RATE_LOW) {
            Logger.logError(LOG_TAG,
                    "Wrong samplerate.");
            return false;
        }

        if (DovilaApi.changeSampleRate(samplerate)) {
            Logger.logDebug(LOG_TAG,
                    "Change samplerate success.");
            currentSampleRate = samplerate;
            return true;
        }

        Logger.logError(LOG_TAG,
                "Change samplerate failed.");
        return false;
    }
    
    /**
     * Forwards the four switches and the path to DovilaApi. A failure is only printed, so the
     * caller gets no signal of it.
     */
    public static void debugFile(boolean enableOriginalData,
            boolean enableOutput, boolean enablePCM, boolean enableWM,
            String SDPath) {
        try {
            DovilaApi.debugFile(enableOriginalData, enableOutput, enablePCM,
                    enableWM, SDPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions are printed and swallowed, as in debugFile.
     */
    public static void debugModel(boolean enabled) {
        try {
            DovilaApi.debugModel(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void debugModel(boolean simuSampleRate, boolean simuZeroBit, boolean simuDeviceDisconnect) {
        try {
            DovilaApi.debugModel(simuSampleRate, simuZeroBit, simuDeviceDisconnect);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when DovilaApi.fixWave throws.
     */
    public static boolean fixWave(boolean enabled) {
        try {
            DovilaApi.fixWave(enabled);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string, not null, when DovilaApi throws.
     */
    public static String getSdkVersion() {
        try {
            return DovilaApi.getSdkVersion();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
        }
        return "";
    }

    /**
     * On plug-in, this blocks the calling thread until the submitted task finishes, and a failure
     * inside the task surfaces as ExecutionException. On unplug, it stops the executor,
     * uninitialises audio and always returns true.
     */
    public static boolean handleHeadSet(Context context, boolean headSetState) throws InterruptedException, ExecutionException {
        Logger.logDebug(LOG_TAG, "handleHeadSet to " + headSetState);
        if (headSetState) {
            // The music stream goes to its maximum volume before the task runs. Flag 0 means no
            // volume UI is shown.
            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            Logger.logDebug(LOG_TAG, "Set music volumn to max.");

            // submit on a pool shut down by an earlier unplug would be rejected, so a new
            // one-thread pool is created first.
            if (executor.isShutdown()) {
                executor = Executors.newFixedThreadPool(1);
            }
            // Looper.prepare throws if the thread already has a Looper, hence the check. It
            // prepares the calling thread, not the executor's thread.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            Future future = executor.submit(new AutoCheckTask(context));

            // The future's result is cast and unboxed, so the task must produce a non-null Boolean
            // or this line throws.
            if ((Boolean) future.get()) {
                Logger.logError(LOG_TAG, "handleHeadSet() success.");
                return true;
            } else {
                Logger.logError(LOG_TAG, "handleHeadSet() failed.");
                return false;
            }
        } else {
            // shutdownNow interrupts a task that is still running and drops queued ones before
            // audio is uninitialised.
            executor.shutdownNow();
            uninitAudio();
            return true;
        }
    }

    public static void initAudio() {
        DovilaApi.initAudio();
    }

    /**
     * Initialize Dovila SDK: <ol type="A">
     * <li>set default baudrate to high</li>
     * <li>set default samplerate to high</li>
     * <li>initialize Dovila SDK</li>
     * <li>set CmdPrefix to true</li>
     * <li>enable debug model</li>
     * <li>set file save mode to 0</li></ol>
     */

    private static void initDovilaSDK() {
        // Both fields are reset to their high defaults before being passed to DovilaApi.initSDK,
        // so the stored state matches what the SDK was started with.
        Logger.logDebug(LOG_TAG, "Call DovilaSDKInterface.initDovilaSDK().");
        currentBaudrate = BAUDRATE_HIGH;
        currentSampleRate = SAMPLE_RATE_HIGH;
        DovilaApi.initSDK(currentBaudrate, currentSampleRate);
        DovilaApi.setCmdPrefix(true);
        DovilaApi.debugModel(true);
        DovilaApi.setFileSaveMode(0);
        Logger.logDebug(LOG_TAG, "initDovilaSDK() finished.");
        initialized = true;
    }

    /**
     * Unlike initDovilaSDK, this does not update currentBaudrate or currentSampleRate, so the
     * getters may report values other than those passed here.
     */
    public static boolean initSDK(int baudrate, int SampleRate) {
        try {
            DovilaApi.initSDK(baudrate, SampleRate);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
            return false;
        }
        Logger.logVerbose(LOG_TAG,
                "Success: InitSDK Success, baudrate = " + baudrate
                        + ", samplerate = " + SampleRate);
        return true;
    }

    public static boolean registerFileUtils(Class fileUtils) {
        try {
            DovilaApi.registerFileUtils(fileUtils);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
            return false;
        }
        Logger.logVerbose(LOG_TAG,
                "Success: RegisterFileUtils Success");
        return true;
    }

    public static void setAbsZero(boolean enabled) {
        try {
            DovilaApi.setAbsZero(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disabling also raises busy and enabling lowers it, so busy stays raised for as long as
     * auto-check is off.
     */
    private static void setAutoCheck(final boolean enabled) {
        if (enabled) {
            Logger.logDebug(LOG_TAG, "openAutoCheck");
            autoCheckEnabled = true;
            busy = false;
        }else {
            Logger.logDebug(LOG_TAG, "closeAutoCheck");
            autoCheckEnabled = false;
            busy = true;
        }
    }

    /**
     * This setter and the similar ones below each forward one value to DovilaApi, keep no copy
     * here, and return false only when the call throws.
     */
    public static boolean setCmdPrefix(boolean enabled) {
        try {
            DovilaApi.setCmdPrefix(enabled);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
            return false;
        }
        Logger.logVerbose(LOG_TAG,
                "Success: Set CmdPrefix to " + enabled);
        return true;
    }

    public static boolean setEndLength(int EndLength) {
        try {
            DovilaApi.setEndLength(EndLength);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
            return false;
        }
        Logger.logVerbose(LOG_TAG,
                "Success: set setEndLength to " + EndLength);
        return true;
    }

    public static boolean setFileSaveMode(int saveMode) {
        try {
            DovilaApi.setFileSaveMode(saveMode);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
            return false;
        }
        Logger.logVerbose(LOG_TAG,
                "Success: set FileSaveMode to " + saveMode);
        return true;
    }

    /**
     * Only stores the record buffer size; unlike setAudioRecordBuffer, audio is not re-initialised
     * here.
     */
    public static boolean setInitBufferArgs(int size) {
        try {
            DovilaApi.setInitBufferArgs(size);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
            return false;
        }
        Logger.logVerbose(LOG_TAG, "Success: setInitBuffer " );
        return true;
    }

    public static boolean setInitTrackBufferArgs(int size) {
        try {
            DovilaApi.setInitTrackBufferArgs(size);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
            return false;
        }
        Logger.logVerbose(LOG_TAG, "Success: setInitTrackBuffer " );
        return true;
    }

    /**
     * Ties DovilaApi debug mode to logging, so setLog(false) also switches off the
     * debugModel(true) set by initDovilaSDK.
     */
    public static void setLog(boolean enableLog) {
        if (enableLog) {
            DovilaApi.debugModel(true);
            Logger.enable();
        } else {
            DovilaApi.debugModel(false);
            Logger.disable();
        }
    }

    public static boolean setMaxAmplitude(int MaxAmplitude) {
        try {
            DovilaApi.setMaxAmplitude(MaxAmplitude);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
            return false;
        }
        Logger.logVerbose(LOG_TAG,
                "Success: set MaxAmplitude to " + MaxAmplitude);
        return true;
    }

    public static boolean setMinAvailableAmplitude(int MinAvailableAmplitude) {
        try {
            DovilaApi.setMinAvailableAmplitude(MinAvailableAmplitude);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(
                    LOG_TAG,
                    "Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
            return false;
        }
        Logger.logVerbose(LOG_TAG,
                "Success: set MinAvailableAmplitude to " + MinAvailableAmplitude);
        return true;
    }

    public static boolean setPlayDelay(int PlayDelay) {
        try {
            DovilaApi.setPlayDelay(PlayDelay);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
            return false;
        }
        Logger.logVerbose(LOG_TAG,
                "Success: set PlayDelay to " + PlayDelay);
        return true;
    }

    public static boolean setPreLength(int PreLength) {
        try {
            DovilaApi.setPreLength(PreLength);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
            return false;
        }
        Logger.logVerbose(LOG_TAG,
                "Success: set setPreLength to " + PreLength);
        return true;
    }

    /**
     * Both probe methods set the timeout to 1000 themselves, replacing whatever was set here.
     */
    public static boolean setTimeOut(int timeout) {
        try {
            DovilaApi.setTimeOut(timeout);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(LOG_TAG,
                    "Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
            return false;
        }
        Logger.logVerbose(LOG_TAG, "Success: set Timeout to " + timeout);
        return true;
    }

    /**
     * Exchanges cmd with the device and gathers a possibly multi-packet reply into res, returning
     * the byte count written or a negative code. A packet ending 0x88 0x81 carries an unsigned
     * big-endian count in the two bytes before that marker. That packet minus its last four bytes
     * is appended, and a five-byte follow-up command is sent. Any other packet is appended whole
     * and ends the exchange, and the total never exceeds res.length.
     */
    public static int transCommand(byte[] cmd, int cmdSize, byte[] res) {
        byte[] cmdBuf;
        int resOffset;
        byte[] resBuf;
        int resLen;

        Logger.logDebug(
                LOG_TAG,
                "Call DovilaSDKInterface.transCommand(byte[], int, byte[])");
        if (cmd == null || cmd.length < 5) {
            Logger.logError(
                    LOG_TAG,
                    "cmd is null, or too short.");
            return ERR_CMD_NULL;
        }
        if (res == null || res.length < 250) {
            Logger.logError(
                    LOG_TAG,
                    "res is null, or too short.");
            return ERR_RES_NULL;
        }
        if (cmdSize <= 0 || cmdSize > cmd.length) {
            Logger.logError(
                    LOG_TAG,
                    "cmdLen is less than 0, or larger than length of cmd.");
            return ERR_CMD_LEN;
        }

        cmdBuf = cmd;
        resOffset = 0;
        do {
            // Each packet is read into its own 300-byte buffer, and only its first resLen bytes
            // are ever copied out.
            resBuf = new byte[300];
            resLen = DovilaApi.transCommand(cmdBuf, cmdSize, resBuf);
            Log.d( LOG_TAG,
                    "complete Dovila Api transCommand...");

            // A zero or negative result from DovilaApi is returned as is, even after earlier
            // packets were already copied into res.
            if (resLen <= 0) {
                return resLen;
            }
            // Clamped so that the tail indexing below stays inside the 300-byte buffer if
            // DovilaApi reports more.
            if (resLen > resBuf.length) {
                resLen = resBuf.length;
            }

            // 如果返回码不为8881，不需继续续传
            if (resLen < 4 || !(resBuf[resLen - 2] == (byte) 0x88 && resBuf[resLen - 1] == (byte) 0x81)) {
                // A packet under 4 bytes, or one not ending 0x88 0x81, is copied whole, trailing
                // status included, and cut to the space left. For example, with 98 bytes stored in
                // a 256-byte res, a 52-byte final packet copies min(52, 158) = 52 bytes and
                // returns 150.
                int copyLen = Math.min(resLen, res.length - resOffset);
                System.arraycopy(resBuf, 0, res, resOffset, copyLen);
                return resOffset + copyLen;
            }

            // 如果返回码为8881，则需要继续续传（长度为无符号数）
            int len = ((resBuf[resLen - 4] & 0xFF) << 8)
                    | (resBuf[resLen - 3] & 0xFF);
            // len comes from two masked bytes, so it lies in 0..65535 and the two branches below
            // cover every case. For example, a 102-byte packet ending 0x00 0x64 0x88 0x81 gives
            // len 100. Into an empty 256-byte res, 0 + 98 - 256 < 0, so 98 bytes are stored and
            // resOffset becomes 98.
            if (len > 0) {
                // The strict < 0 test sends a packet that would exactly fill res to the else
                // branch, which copies the same bytes and returns res.length.
                if (resOffset + (resLen - 4) - res.length < 0) {
                    // 响应报文复制到res中
                    System.arraycopy(resBuf, 0, res, resOffset, resLen - 4);
                    resOffset += resLen - 4;
                    // 填入续传指令
                    cmdBuf = new byte[]{(byte) 0xF0, (byte) 0x80, 0x00, 0x00, (byte) len};
                    cmdSize = 5;
                    continue;
                } else {
                    // 长度超限
                    System.arraycopy(resBuf, 0, res, resOffset, res.length - resOffset);
                    return res.length;
                }
            } else if (len == 0) {
                // A count of 0 marks the last packet: its payload, without the four trailing
                // bytes, is appended and the running total is returned.
                if (resOffset + (resLen - 4) - res.length < 0) {
                    // 最后一包数据
                    System.arraycopy(resBuf, 0, res, resOffset, resLen - 4);
                    resOffset += resLen - 4;
                    return resOffset;
                } else {
                    // 长度超限
                    System.arraycopy(resBuf, 0, res, resOffset, res.length - resOffset);
                    return res.length;
                }
            }
        } while (true);
    }

    public static void uninitAudio() {
        DovilaApi.uninitAudio();
    }


}
