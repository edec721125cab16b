/*
 * Wraps the static DovilaApi driver in calls that return a status, and runs the device probe used
 * when a headset is plugged in. The static initializer sets up the shared state (baudrate code,
 * sample rate, detection and busy flags, the single-thread executor) and initializes the SDK, so
 * the first use of the class configures the driver. handleHeadSet submits an AutoCheckTask to the
 * executor, and that task calls back into autoCheck. autoCheck switches the baudrate, optionally
 * applies saved config, and sends a probe whose reply must end with -112 then 0. transCommand
 * joins replies that arrive in several chunks into the caller's buffer.
 */
package com.cylalix.audio.driver.VI;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.VI.DovilaConfig;
import com.cylalix.audio.config.VI.MobileConfig;
import com.cylalix.audio.driver.core.VI.DovilaApi;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DovilaSDKInterface {
    /**
     * Gate for autoCheck and autoCheckWithConfig: when it is false, both return RESULT_DISABLED
     * (1000) at once without touching the device.
     */
    private static boolean autoCheckEnabled;
    /**
     * Holds the baudrate code as passed to DovilaApi.changeBaudrate (3 or 0 on the probe paths),
     * not a rate in bits per second.
     */
    private static int currentBaudrate;
    private static int currentSampleRate;
    /**
     * Single-thread pool that runs AutoCheckTask; handleHeadSet shuts it down on unplug and
     * creates a new one on the next plug.
     */
    private static ExecutorService executor;
    /**
     * Set true only after a probe reply passes the status check, and set false after a failed
     * baudrate switch or a failed probe.
     */
    protected static boolean deviceDetected;
    private static boolean initialized;
    private static int retryCount;
    /**
     * True while a probe is in progress; every exit path of autoCheck and sendAndVerify sets it
     * back to false.
     */
    private static boolean checkBusy;
    /**
     * When false, autoConfig skips applying the saved per-baudrate config.
     */
    private static boolean autoConfigEnabled;
    /**
     * Negative codes that transCommand returns before any exchange: -11 for a bad cmd, -12 for a
     * bad res buffer, -13 for a cmdLen out of range.
     */
    public static final int ERR_CMD_NULL = -11;
    public static final int ERR_RES_NULL = -12;
    public static final int ERR_CMD_LENGTH = -13;
    public static final int ERR_RESERVED_14 = -14;
    public static final int ERR_RESERVED_15 = -15;
    /**
     * These are baudrate codes, not rates; the autoCheck log lines report code 3 as 14700 and code
     * 0 as 3675.
     */
    public static final int BAUDRATE_3675 = 0;
    public static final int BAUDRATE_14700 = 3;
    public static final int SAMPLE_RATE_44100 = 44100;
    public static final int SAMPLE_RATE_22050 = 22050;
    public static final int SAMPLE_RATE_11025 = 11025;
    /**
     * Result codes of autoCheck and autoCheckWithConfig; AutoCheckTask maps only RESULT_SUCCESS to
     * true.
     */
    protected static final int RESULT_DISABLED = 1000;
    protected static final int RESULT_FAILED = 1001;
    protected static final int RESULT_SUCCESS = 1002;
    public static final String HEADSET_PLUG_STATE_KEY = "Headset Plug State";
    public static final String DOVILA_STATE_KEY = "Dovila State";
    public static final String AUTO_CHECK_ACTION = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";
    public static final String TAG = "DovilaSDKInterface";

    public static int getCurrentBaudrate() {
        return currentBaudrate;
    }

    /**
     * Probes the device at baudrate code 3 first and falls back to code 0. For each rate it
     * switches the baudrate, applies saved config if enabled, sets a 1000 ms timeout and sends the
     * same five-byte probe. Example: a reply whose last two bytes are -112, 0 at code 3 returns
     * 1002 with currentBaudrate = 3. A timeout or error with received <= 1 fails the check and
     * leads to the code-0 attempt.
     */
    static int autoCheck(Context context) throws IOException, ParserConfigurationException, SAXException {
        if (!autoCheckEnabled) {
            return 1000;
        } else {
            Logger.logDebug("DovilaSDKInterface", "Call DovilaSDKInterface.autoCheck().");
            checkBusy = true;
            byte[] cmd = new byte[]{-16, -61, 0, 0, 0};
            byte[] res = new byte[260];
            // applyBaudrate also stores the code in currentBaudrate, so after a fallback the field
            // reads 0 even when that probe then fails.
            if (applyBaudrate(3)) {
                autoConfig(3, context);
                // Set after autoConfig, so the probe runs with a 1000 ms limit whatever the config
                // step did.
                DovilaApi.setTimeOut(1000);
                int received;
                // Success needs at least two bytes received, with the last one 0 and the one
                // before it -112; any other outcome moves on to the code-0 attempt.
                if ((received = DovilaApi.transCommand(cmd, cmd.length, res)) >= 2 && res[received - 1] == 0 && res[received - 2] == -112) {
                    Logger.logDebug("DovilaSDKInterface", "autoCheck() success. Current baudrate = 14700.");
                    checkBusy = false;
                    deviceDetected = true;
                    currentBaudrate = 3;
                    return 1002;
                } else if (!applyBaudrate(0)) {
                    checkBusy = false;
                    deviceDetected = false;
                    return 1001;
                } else {
                    autoConfig(0, context);
                    DovilaApi.setTimeOut(1000);
                    if ((received = DovilaApi.transCommand(cmd, cmd.length, res)) >= 2 && res[received - 1] == 0 && res[received - 2] == -112) {
                        Logger.logDebug("DovilaSDKInterface", "autoCheck() success. Current baudrate = 3675.");
                        checkBusy = false;
                        deviceDetected = true;
                        currentBaudrate = 0;
                        return 1002;
                    } else {
                        Logger.logError("DovilaSDKInterface", "autoCheck() failed. Current baudrate = 3675.");
                        checkBusy = false;
                        deviceDetected = false;
                        return 1001;
                    }
                }
            } else {
                checkBusy = false;
                deviceDetected = false;
                return 1001;
            }
        }
    }

    /**
     * Applies the same reply check as autoCheck to any command and records the outcome in the
     * shared flags, returning RESULT_SUCCESS or RESULT_FAILED. successMessage is logged only on
     * success; no timeout is set and currentBaudrate is left as it is.
     */
    protected static int sendAndVerify(byte[] cmd, byte[] res, String successMessage) {
        int received;
        if ((received = DovilaApi.transCommand(cmd, cmd.length, res)) >= 2 && res[received - 1] == 0 && res[received - 2] == -112) {
            Logger.logDebug("DovilaSDKInterface", successMessage);
            checkBusy = false;
            deviceDetected = true;
            return 1002;
        } else {
            checkBusy = false;
            deviceDetected = false;
            return 1001;
        }
    }

    /**
     * Delegates to DovilaConfig.applyConfig for the given baudrate code only when
     * autoConfigEnabled is true. Its exceptions propagate to autoCheck and from there out of the
     * task.
     */
    private static void autoConfig(int baudrate, Context context) throws IOException, ParserConfigurationException, SAXException {
        if (autoConfigEnabled) {
            Logger.logDebug("DovilaSDKInterface", "Call DovilaSDKInterface.autoConfig(int).");
            DovilaConfig.applyConfig(baudrate, context);
        }
    }

    public static void saveConfig(String config, int baudrate, Context context) throws IOException, ParserConfigurationException, SAXException {
        DovilaConfig.saveConfig(config, baudrate, context);
    }

    private static void setAutoConfig(boolean enabled) {
        if (enabled) {
            Logger.logDebug("DovilaSDKInterface", "openAutoConfig");
            autoConfigEnabled = true;
        } else {
            Logger.logDebug("DovilaSDKInterface", "closeAutoConfig");
            autoConfigEnabled = false;
        }

    }

    /**
     * Stores the track buffer size and then restarts audio with uninitAudio and initAudio. An
     * exception in any of the three calls returns false, possibly after the size has already been
     * stored.
     */
    public static boolean setAudioTrackBuffer(int size) {
        try {
            DovilaApi.setInitTrackBufferArgs(size);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
            Logger.logVerbose("DovilaSDKInterface", "Success: set AudioTrackBuffer to " + String.valueOf(size));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
            return false;
        }
    }

    public static int getCurrentSampleRate() {
        return currentSampleRate;
    }

    /**
     * Variant of autoCheck that picks one baudrate from saved mobile configs instead of trying
     * both: code 3 if a config exists for it, otherwise code 0. Example: if only a code-0 config
     * exists, highConfig is null, so applyBaudrate(0) runs and currentBaudrate becomes 0. With no
     * config for either code it returns RESULT_FAILED before touching the device, and no second
     * rate is tried after a failed probe.
     */
    static int autoCheckWithConfig(Context context) throws IOException, ParserConfigurationException, SAXException {
        if (!autoCheckEnabled) {
            return 1000;
        } else {
            MobileConfig lowConfig = DovilaConfig.getMobileConfig(0, context);
            MobileConfig highConfig = DovilaConfig.getMobileConfig(3, context);
            if (lowConfig == null && highConfig == null) {
                return 1001;
            } else {
                if (highConfig != null) {
                    if (!applyBaudrate(3)) {
                        checkBusy = false;
                        deviceDetected = false;
                        return 1001;
                    }

                    currentBaudrate = 3;
                } else if (lowConfig != null) {
                    if (!applyBaudrate(0)) {
                        checkBusy = false;
                        deviceDetected = false;
                        return 1001;
                    }

                    currentBaudrate = 0;
                }

                checkBusy = true;
                byte[] cmd = new byte[]{-16, -61, 0, 0, 0};
                byte[] res = new byte[260];
                DovilaApi.setTimeOut(1000);
                int received;
                if ((received = DovilaApi.transCommand(cmd, cmd.length, res)) >= 2 && res[received - 1] == 0 && res[received - 2] == -112) {
                    String message = null;
                    // message only selects the log line; it is never returned.
                    if (currentBaudrate == 0) {
                        message = "autoCheck() success. Current baudrate = 3675.";
                        Logger.logDebug("DovilaSDKInterface", message);
                    } else if (currentBaudrate == 3) {
                        message = "autoCheck() success. Current baudrate = 14700.";
                        Logger.logDebug("DovilaSDKInterface", message);
                    }

                    checkBusy = false;
                    deviceDetected = true;
                    return 1002;
                } else {
                    return 1001;
                }
            }
        }
    }

    /**
     * Same steps as setAudioTrackBuffer, for the record buffer size: store the size, then restart
     * audio; any exception gives false.
     */
    public static boolean setAudioRecordBuffer(int size) {
        try {
            DovilaApi.setInitBufferArgs(size);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
            Logger.logVerbose("DovilaSDKInterface", "Success: set AudioRecordBuffer to " + String.valueOf(size));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
            return false;
        }
    }

    public static String readConfig(Context context) throws IOException, ParserConfigurationException, SAXException {
        return DovilaConfig.readConfig(context);
    }

    /**
     * Accepts only codes 0 and 3; any other value logs "Wrong baudrate." and returns false without
     * calling DovilaApi. A successful switch records the code in currentBaudrate, which autoCheck
     * depends on.
     */
    private static boolean applyBaudrate(int baudrate) {
        Logger.logDebug("DovilaSDKInterface", "Call DovilaSDKInterface.changeBaudrate(int)");
        String message;
        if (baudrate != 0 && baudrate != 3) {
            message = "Wrong baudrate.";
        } else if (DovilaApi.changeBaudrate(baudrate)) {
            Logger.logDebug("DovilaSDKInterface", "Change baudrate success.");
            currentBaudrate = baudrate;
            return true;
        } else {
            message = "Change baudrate failed.";
        }

        Logger.logError("DovilaSDKInterface", message);
        return false;
    }

    /**
     * Public counterpart of applyBaudrate without the 0-or-3 check: any code that DovilaApi
     * accepts is stored in currentBaudrate, while a false return or an exception both give false.
     */
    public static boolean changeBaudrate(int baudrate) {
        try {
            if (DovilaApi.changeBaudrate(baudrate)) {
                currentBaudrate = baudrate;
            } else {
                Logger.logError("DovilaSDKInterface", "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
                return false;
            }

            Logger.logVerbose("DovilaSDKInterface", "Success:change baudrate to " + String.valueOf(baudrate));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
            return false;
        }
    }

    /**
     * Stores sampleRate in currentSampleRate only when DovilaApi reports success; unlike
     * applySampleRate, it does not limit the value to the three SAMPLE_RATE constants.
     */
    public static boolean changeSampleRate(int sampleRate) {
        try {
            if (DovilaApi.changeSampleRate(sampleRate)) {
                currentSampleRate = sampleRate;
            } else {
                Logger.logError("DovilaSDKInterface", "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
                return false;
            }

            Logger.logVerbose("DovilaSDKInterface", "Success:change samplerate to " + String.valueOf(sampleRate));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
            return false;
        }
    }

    /**
     * Accepts only 44100, 22050 and 11025 Hz; any other value fails without calling DovilaApi.
     */
    private static boolean applySampleRate(int sampleRate) {
        Logger.logDebug("DovilaSDKInterface", "Call DovilaSDKInterface.changeSamplerate(int)");
        String message;
        if (sampleRate != 44100 && sampleRate != 22050 && sampleRate != 11025) {
            message = "Wrong samplerate.";
        } else if (DovilaApi.changeSampleRate(sampleRate)) {
            Logger.logDebug("DovilaSDKInterface", "Change samplerate success.");
            currentSampleRate = sampleRate;
            return true;
        } else {
            message = "Change samplerate failed.";
        }

        Logger.logError("DovilaSDKInterface", message);
        return false;
    }

    /**
     * Exceptions from the debug calls here and in both debugModel overloads are printed and
     * swallowed, so callers get no signal of failure.
     */
    public static void debugFile(boolean first, boolean second, boolean third, boolean fourth, String path) {
        try {
            DovilaApi.debugFile(first, second, third, fourth, path);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void debugModel(boolean enabled) {
        try {
            DovilaApi.debugModel(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void debugModel(boolean first, boolean second, boolean third) {
        try {
            DovilaApi.debugModel(first, second, third);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true whenever DovilaApi.fixWave returns without throwing.
     */
    public static boolean fixWave(boolean enabled) {
        boolean result = false;

        try {
            DovilaApi.fixWave(enabled);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Returns an empty string when DovilaApi.getSdkVersion throws.
     */
    public static String getSdkVersion() {
        String version = "";

        try {
            version = DovilaApi.getSdkVersion();
            return version;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
            return version;
        }
    }

    /**
     * On plug-in, raises the music volume to maximum, then runs AutoCheckTask on the executor and
     * blocks until it finishes, returning its result. Exceptions from the task arrive wrapped in
     * ExecutionException. On unplug, shutdownNow interrupts a running task, so a caller blocked in
     * get sees an ExecutionException; audio is then uninitialized and this branch always returns
     * true.
     */
    public static boolean handleHeadSet(Context context, boolean plugged) throws InterruptedException, ExecutionException {
        Logger.logDebug("DovilaSDKInterface", "handleHeadSet to " + plugged);
        if (plugged) {
            // "audio" is Context.AUDIO_SERVICE and stream 3 is AudioManager.STREAM_MUSIC; flag 0
            // sets the volume without showing any volume UI.
            AudioManager audioManager = (AudioManager)context.getSystemService("audio");
            int maxVolume = audioManager.getStreamMaxVolume(3);
            audioManager.setStreamVolume(3, maxVolume, 0);
            Logger.logDebug("DovilaSDKInterface", "Set music volumn to max.");
            // Submitting to a shut-down executor throws RejectedExecutionException, so a new pool
            // replaces the one that the last unplug shut down.
            if (executor.isShutdown()) {
                executor = Executors.newFixedThreadPool(1);
            }

            // Looper.prepare throws if the thread already has a Looper, so it is called only when
            // myLooper returns null.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            // get blocks the calling thread for at least the task's 1500 ms sleep plus the probe
            // time.
            Boolean success = (Boolean)executor.submit(new AutoCheckTask(context)).get();
            if (success) {
                Logger.logError("DovilaSDKInterface", "handleHeadSet() success.");
                return true;
            } else {
                Logger.logError("DovilaSDKInterface", "handleHeadSet() failed.");
                return false;
            }
        } else {
            executor.shutdownNow();
            DovilaApi.uninitAudio();
            return true;
        }
    }

    public static void initAudio() {
        DovilaApi.initAudio();
    }

    /**
     * Called once from the static initializer: selects baudrate code 3 and 44100 Hz, turns on the
     * command prefix and driver debug output, sets file save mode 0, and then marks the SDK
     * initialized.
     */
    private static void initDovilaSDK() {
        Logger.logDebug("DovilaSDKInterface", "Call DovilaSDKInterface.initDovilaSDK().");
        currentBaudrate = 3;
        currentSampleRate = 44100;
        DovilaApi.initSDK(currentBaudrate, currentSampleRate);
        DovilaApi.setCmdPrefix(true);
        DovilaApi.debugModel(true);
        DovilaApi.setFileSaveMode(0);
        Logger.logDebug("DovilaSDKInterface", "initDovilaSDK() finished.");
        initialized = true;
    }

    /**
     * Uses the caller's values but leaves currentBaudrate and currentSampleRate untouched, so the
     * getters keep reporting the earlier settings.
     */
    public static boolean initSDK(int baudrate, int sampleRate) {
        try {
            DovilaApi.initSDK(baudrate, sampleRate);
            Logger.logVerbose("DovilaSDKInterface", "Success: InitSDK Success, baudrate = " + String.valueOf(baudrate) + ", samplerate = " + String.valueOf(sampleRate));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
            return false;
        }
    }

    public static boolean registerFileUtils(Class fileUtilsClass) {
        try {
            DovilaApi.registerFileUtils(fileUtilsClass);
            Logger.logVerbose("DovilaSDKInterface", "Success: RegisterFileUtils Success");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
            return false;
        }
    }

    public static void setAbsZero(boolean enabled) {
        try {
            DovilaApi.setAbsZero(enabled);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Disabling also sets checkBusy true and enabling clears it.
     */
    private static void setAutoCheck(boolean enabled) {
        if (enabled) {
            Logger.logDebug("DovilaSDKInterface", "openAutoCheck");
            autoCheckEnabled = true;
            checkBusy = false;
        } else {
            Logger.logDebug("DovilaSDKInterface", "closeAutoCheck");
            autoCheckEnabled = false;
            checkBusy = true;
        }

    }

    /**
     * This and the setters below forward to DovilaApi, log the value on success, and turn any
     * exception into a false return.
     */
    public static boolean setCmdPrefix(boolean enabled) {
        try {
            DovilaApi.setCmdPrefix(enabled);
            Logger.logVerbose("DovilaSDKInterface", "Success: Set CmdPrefix to " + String.valueOf(enabled));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
            return false;
        }
    }

    public static boolean setEndLength(int length) {
        try {
            DovilaApi.setEndLength(length);
            Logger.logVerbose("DovilaSDKInterface", "Success: set setEndLength to " + String.valueOf(length));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
            return false;
        }
    }

    public static boolean setFileSaveMode(int mode) {
        try {
            DovilaApi.setFileSaveMode(mode);
            Logger.logVerbose("DovilaSDKInterface", "Success: set FileSaveMode to " + String.valueOf(mode));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
            return false;
        }
    }

    /**
     * Only stores the size; unlike setAudioRecordBuffer, it does not restart audio.
     */
    public static boolean setInitBufferArgs(int size) {
        try {
            DovilaApi.setInitBufferArgs(size);
            Logger.logVerbose("DovilaSDKInterface", "Success: setInitBuffer ");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
            return false;
        }
    }

    /**
     * Only stores the size; unlike setAudioTrackBuffer, it does not restart audio.
     */
    public static boolean setInitTrackBufferArgs(int size) {
        try {
            DovilaApi.setInitTrackBufferArgs(size);
            Logger.logVerbose("DovilaSDKInterface", "Success: setInitTrackBuffer ");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
            return false;
        }
    }

    /**
     * Switches the driver's debug output and this package's Logger on or off together.
     */
    public static void setLog(boolean enabled) {
        if (enabled) {
            DovilaApi.debugModel(true);
            Logger.enableLogs();
        } else {
            DovilaApi.debugModel(false);
            Logger.disableLogs();
        }

    }

    public static boolean setMaxAmplitude(int amplitude) {
        try {
            DovilaApi.setMaxAmplitude(amplitude);
            Logger.logVerbose("DovilaSDKInterface", "Success: set MaxAmplitude to " + String.valueOf(amplitude));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
            return false;
        }
    }

    public static boolean setMinAvailableAmplitude(int amplitude) {
        try {
            DovilaApi.setMinAvailableAmplitude(amplitude);
            Logger.logVerbose("DovilaSDKInterface", "Success: set MinAvailableAmplitude to " + String.valueOf(amplitude));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
            return false;
        }
    }

    public static boolean setPlayDelay(int delay) {
        try {
            DovilaApi.setPlayDelay(delay);
            Logger.logVerbose("DovilaSDKInterface", "Success: set PlayDelay to " + String.valueOf(delay));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
            return false;
        }
    }

    public static boolean setPreLength(int length) {
        try {
            DovilaApi.setPreLength(length);
            Logger.logVerbose("DovilaSDKInterface", "Success: set setPreLength to " + String.valueOf(length));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
            return false;
        }
    }

    public static boolean setTimeOut(int timeout) {
        try {
            DovilaApi.setTimeOut(timeout);
            Logger.logVerbose("DovilaSDKInterface", "Success: set Timeout to " + String.valueOf(timeout));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("DovilaSDKInterface", "Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
            return false;
        }
    }

    /**
     * Sends cmd and copies the reply into res, following chunked replies. Each round reads into a
     * fresh 300-byte buffer. A reply ending in 0x88 0x81 is a chunk: its data is the first
     * received-4 bytes, and the two bytes before the marker give the count still to fetch. That
     * count is requested with a follow-up command whose last byte holds it. Returns the total
     * bytes stored in res (at most res.length), or a non-positive code.
     */
    public static int transCommand(byte[] cmd, int cmdLen, byte[] res) {
        Logger.logDebug("DovilaSDKInterface", "Call DovilaSDKInterface.transCommand(byte[], int, byte[])");
        // Preconditions are checked in this order: cmd of at least 5 bytes (-11), res of at least
        // 250 bytes (-12), then cmdLen within 1..cmd.length (-13).
        if (cmd != null && cmd.length >= 5) {
            if (res != null && res.length >= 250) {
                if (cmdLen <= 0 || cmdLen > cmd.length) {
                    Logger.logError("DovilaSDKInterface", "cmdLen is less than 0, or larger than length of cmd.");
                    return -13;
                }

                int offset = 0;
                byte[] buffer;
                int received;
                while(true) {
                    buffer = new byte[300];
                    received = DovilaApi.transCommand(cmd, cmdLen, buffer);
                    Log.d("DovilaSDKInterface", "complete Dovila Api transCommand...");
                    // A zero or negative result from any round, including a follow-up round, is
                    // returned as it is, without the count already copied into res.
                    if (received <= 0) {
                        return received;
                    }

                    // Capping received at 300 keeps the marker checks and copies below inside
                    // buffer.
                    if (received > buffer.length) {
                        received = buffer.length;
                    }

                    // A chunked response ends with 0x88 0x81, preceded by a two-byte count of data still to fetch
                    if (received < 4 || buffer[received - 2] != -120 || buffer[received - 1] != -127) {
                        break;
                    }

                    // Example: received = 10 with buffer[6] = 0x01 and buffer[7] = 0x04 gives
                    // dataLen = 6 and remaining = (1 << 8) | 4 = 260; buffer[dataLen] is the same
                    // byte as buffer[received - 4].
                    int dataLen = received - 4;
                    int remaining = (buffer[dataLen] & 255) << 8 | buffer[received - 3] & 255;
                    int end = offset + dataLen;
                    // A chunk that reaches the end of res is cut to fit and res.length is
                    // returned, ignoring any remaining count; for example, offset 248, dataLen 6
                    // and res.length 250 copy 2 bytes and return 250.
                    if (end >= res.length) {
                        int copied = res.length - offset;
                        System.arraycopy(buffer, 0, res, offset, copied);
                        return res.length;
                    }

                    System.arraycopy(buffer, 0, res, offset, dataLen);
                    // Another round runs only when both the announced count and this chunk's data
                    // length are positive, so a chunk with no data ends the loop.
                    if (remaining > 0 && dataLen > 0) {
                        offset = end;
                        // The byte cast keeps only the low eight bits of remaining, so a count of
                        // 260 is sent as 4.
                        cmd = new byte[]{-16, -128, 0, 0, (byte)remaining};
                        cmdLen = cmd.length;
                        continue;
                    }

                    // A chunk announcing zero remaining is the last one, and end is the total
                    // stored.
                    return end;
                }

                // A reply without the chunk marker is stored whole, or as much as fits after
                // offset; for example, after a 6-byte chunk, a final 20-byte plain reply lands at
                // offset 6 and 26 is returned.
                int copied = Math.min(received, res.length - offset);
                System.arraycopy(buffer, 0, res, offset, copied);
                return offset + copied;
            }

            Logger.logError("DovilaSDKInterface", "res is null, or too short.");
            return -12;
        }

        Logger.logError("DovilaSDKInterface", "cmd is null, or too short.");
        return -11;
    }

    public static void uninitAudio() {
        DovilaApi.uninitAudio();
    }

    static {
        // Runs on first use of the class, before any static method body. Logging is enabled before
        // initDovilaSDK so that its debug lines are printed, and the SDK is initialized once per
        // class load.
        autoCheckEnabled = true;
        currentBaudrate = BAUDRATE_14700;
        currentSampleRate = SAMPLE_RATE_44100;
        executor = Executors.newFixedThreadPool(1);
        deviceDetected = false;
        initialized = false;
        retryCount = 0;
        checkBusy = false;
        autoConfigEnabled = true;
        setLog(true);
        initDovilaSDK();
    }
}
