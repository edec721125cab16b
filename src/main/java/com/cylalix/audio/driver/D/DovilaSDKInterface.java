/*
 * Static wrapper around DovilaApi for an audio-based command link. It keeps the current baudrate
 * code, the sample rate and the ready/checking flags, and forwards tuning calls, most of them
 * wrapped in a try/catch that logs and returns false. Loading the class runs setLog(true) and then
 * initDovilaSDK, so the SDK starts at the high baudrate code and 44100 Hz before any other call.
 * When handleHeadSet is told a headset is present, it raises the music volume and runs an
 * AutoCheckTask on a single-thread executor. The detection helpers switch the baudrate, may apply
 * a stored configuration, then send a fixed probe and accept a reply ending 0x90 0x00.
 * transCommand validates its buffers and joins multi-packet replies into the caller's array.
 */
package com.cylalix.audio.driver.D;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.cylalix.audio.config.D.DovilaConfig;
import com.cylalix.audio.config.D.MobileConfig;
import com.cylalix.audio.driver.core.D.DovilaApi;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Every member is static, so the fields below are shared by all callers in the process. No method
 * here is synchronized, while handleHeadSet hands work to a separate executor thread.
 */
public class DovilaSDKInterface {

    public static final String TAG = "DovilaSDKInterface";

    /**
     * Holds a baudrate code, not a bit rate: BAUDRATE_HIGH_CODE (3) or BAUDRATE_LOW_CODE (0). It
     * is updated by the switching methods after DovilaApi.changeBaudrate reports success, by the
     * detection routines and by initDovilaSDK.
     */
    private static int baudrate = 3;//默认14700波特率

    /**
     * Sample rate in Hz, as last accepted by DovilaApi.changeSampleRate or as set by
     * initDovilaSDK.
     */
    private static int sampleRate = 44100;//采样率

    /**
     * When false, autoConfig returns at once, so detection applies no stored configuration.
     */
    private static boolean autoConfigEnabled = true; //默认开启自动协商模式

    /**
     * When false, autoCheck3 and autoDetectBaudrate return RESULT_SKIPPED without sending
     * anything.
     */
    private static boolean autoCheckEnabled = true; //自动检测模式

    private static int retryCount = 0;
    private static boolean initialized = false;
    /**
     * Set true while a detection probe is running and cleared when it settles; setAutoCheck(false)
     * also sets it to true.
     */
    private static boolean checking = false;
    /**
     * Single worker used by handleHeadSet. It is shut down when the headset is removed and rebuilt
     * on the next insertion, because a shut-down executor rejects new tasks.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);

    public static final String AUTO_CHECK_ACTION = "cn.com.whty.DovilaSDKLib.AUTO_CHECK";
    public static final String HEADSET_PLUG_STATE_KEY = "Headset Plug State";
    public static final String DOVILA_STATE_KEY = "Dovila State";

    /** 命令为空或过短 */
    public static final int ERR_CMD_INVALID    = -11;
    /** 接收缓冲区为空或过短 */
    public static final int ERR_RES_INVALID    = -12;
    /** 命令长度不合法 */
    public static final int ERR_CMD_LEN_INVALID= -13;
    public static final int ERR_CODE_14		   = -14;
    public static final int ERR_CODE_15        = -15;

    /** 3675波特率 */
    public static final int BAUDRATE_LOW_CODE        = 0;
    /** 14700波特率 */
    public static final int BAUDRATE_HIGH_CODE       = 3;

    /**
     * These three values are the only ones applySampleRate accepts.
     */
    public static final int SAMPLE_RATE_44100		 = 44100;
    public static final int SAMPLE_RATE_22050		 = 22050;
    public static final int SAMPLE_RATE_11025		 = 11025;

    /**
     * True after the last probe got a reply ending 0x90 0x00; false after a failed detection or a
     * failed sendCommandAndVerify.
     */
    protected static boolean ready = false;
    /** 自动检测耳机模式，并且跳过自动检测 */
    protected static final int RESULT_SKIPPED = 1000;
    /** 自动检测耳机模式，但检测失败 */
    protected static final int RESULT_FAILED  = 1001;
    /** 自动检测耳机模式，且检测成功 */
    protected static final int RESULT_SUCCESS = 1002;

    /**
     * Returns the code (0 or 3), not bits per second.
     */
    public static int getBaudrate() {
        return baudrate;
    }

    static {
        // Static initialisers run in textual order, so the field defaults and the executor above
        // already exist here. An exception from either call becomes an ExceptionInInitializerError
        // on first use of the class.
        setLog(true);
        initDovilaSDK();
    }

    /**
     * Tries the high code first. If that probe fails, it tries the low code and returns
     * RESULT_SUCCESS for the first rate whose reply ends 0x90 0x00. The low rate is tried only
     * when the switch to the high rate succeeded but its probe failed. Example: the high switch
     * succeeds and the probe reply ends in other bytes, so the code switches to 0, runs
     * autoConfig(0, context), gets a reply ending 90 00, and sets baudrate = 0 and ready = true.
     */
    static int autoCheck3(Context context) throws IOException,
            ParserConfigurationException, SAXException {
        // This return comes before checking is raised, so skipping leaves both flags as they were.
        if(!autoCheckEnabled) return RESULT_SKIPPED;
        Logger.logDebug(TAG, "Call DovilaSDKInterface.autoCheck().");
        checking = true;
        // The same 5-byte probe and 260-byte reply buffer serve both attempts; only the last two
        // reply bytes are examined.
        byte[] cmd = {(byte) 0xf0, (byte) 0xc3, 0, 0, 0};
        byte[] res = new byte[260];

        //检测14700波特率
        if(applyBaudrate(BAUDRATE_HIGH_CODE)){
            //切换到14700波特率
            autoConfig(BAUDRATE_HIGH_CODE, context);
            // A timeout of 1000 is set before each probe and stays in place after detection
            // returns.
            DovilaApi.setTimeOut(1000);
            int resLen = DovilaApi.transCommand(cmd, cmd.length, res);
            // resLen >= 2 guards the indexing, so a non-positive or 1-byte result counts as
            // failure instead of reading before the array start.
            if (resLen >= 2 && res[resLen - 2] == (byte)0x90 && res[resLen - 1] == 0) {
                Logger.logDebug(TAG, "autoCheck() success. Current baudrate = 14700.");
                checking = false;
                ready = true;
                //重新设置baudrate
                baudrate = BAUDRATE_HIGH_CODE;
                return RESULT_SUCCESS;
            }
            else{
                //检测3675波特率
                if(applyBaudrate(BAUDRATE_LOW_CODE)){
                    //切换到3675波特率
                    autoConfig(BAUDRATE_LOW_CODE, context);
                    DovilaApi.setTimeOut(1000);
                    resLen = DovilaApi.transCommand(cmd, cmd.length, res);
                    if (resLen >= 2 && res[resLen - 2] == (byte)0x90 && res[resLen - 1] == 0) {
                        Logger.logDebug(TAG, "autoCheck() success. Current baudrate = 3675.");
                        checking = false;
                        ready = true;
                        //重新设置baudrate
                        DovilaSDKInterface.baudrate = BAUDRATE_LOW_CODE;
                        return RESULT_SUCCESS;
                    }
                    else
                        Logger.logError(TAG, "autoCheck() failed. Current baudrate = 3675.");
                }
            }
        }
        // Reached when a switch fails or both probes fail; both flags are cleared.
        checking = false;
        ready = false;
        return RESULT_FAILED;
    }

    /**
     * 发送命令并进行结果校验
     * @param cmd           发送命令
     * @param res           接受回复命令
     * @param logMessage    日志
     * @return int          RESULT_SUCCESS--成功  RESULT_FAILED--失败
     */
    protected static int sendCommandAndVerify(byte[] cmd, byte[] res, String logMessage){
        // Calls DovilaApi directly, not this class's transCommand, so no buffer checks, no
        // multi-packet joining and no timeout change apply.
        int resLen = DovilaApi.transCommand(cmd, cmd.length, res);
        // Both outcomes clear checking and set ready to match the result; the message is logged
        // only on success.
        if (resLen >= 2 && res[resLen - 2] == (byte)0x90 && res[resLen - 1] == 0) {
            Logger.logDebug(TAG, logMessage);
            checking = false;
            ready = true;
            return RESULT_SUCCESS;
        }
        else{
            checking = false;
            ready = false;
            return RESULT_FAILED;
        }
    }

    /**
     * 开启或关闭自动协商功能
     */
    private static void setAutoConfig(boolean enabled) {
        if(enabled) {
            Logger.logDebug(TAG, "openAutoConfig");
            autoConfigEnabled = true;
        } else {
            Logger.logDebug(TAG, "closeAutoConfig");
            autoConfigEnabled = false;
        }
    }

    /**
     * 在指定波特率下进行自动协商功能
     */
    private static void autoConfig(int baudrate, Context context) throws IOException,
            ParserConfigurationException, SAXException {
        // Applies the stored configuration for the given code through DovilaConfig. Any IO or XML
        // parser exception propagates and ends detection early.
        if(!autoConfigEnabled) return;
        Logger.logDebug(TAG, "Call DovilaSDKInterface.autoConfig(int).");
        DovilaConfig.autoConfigType(baudrate, context);
    }

    /**
     * 保存指定波特率下的配置
     */
    public static void saveConfig(String content, int baudrate, Context context) throws IOException,
            ParserConfigurationException, SAXException {
        // Parses content as the configuration for one baudrate code; parser and IO exceptions go
        // to the caller.
        DovilaConfig.loadConfigFromString(content, baudrate, context);
    }

    /**
     * 开启并设置AudioTrack读取音频的缓冲区大小
     */
    public static boolean setAudioTrackBuffer(int trackBuf) {
        // Stores the new track buffer argument, then tears audio down and initialises it again. An
        // exception from any of the three calls yields false, and the log does not say which step
        // failed.
        try {
            DovilaApi.setInitTrackBufferArgs(trackBuf);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to setAudioTrackBuffer! ==> DovilaSDKInterface.setAudioTrackBuffer(...)");
            return false;
        }
        Logger.logVerbose(TAG, "Success: set AudioTrackBuffer to "+String.valueOf(trackBuf));
        return true;
    }


    /**
     * 得到当前的SampleRate（采样频率）
     * @return int:SampleRate
     */
    public static int getSampleRate() {
        return sampleRate;
    }

    /**
     * 自动检测波特率<br>
     *
     * @return <pre>
     * {@link #RESULT_SKIPPED}表示已跳过了自动检测<br>
     * {@link #RESULT_FAILED} 表示自动检测失败<br>
     * {@link #RESULT_SUCCESS} 表示自动检测成功<br>
     * </pre>
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     */
    static int autoDetectBaudrate(Context context) throws IOException,
            ParserConfigurationException, SAXException {
        if (!autoCheckEnabled) return RESULT_SKIPPED;
        // Both configs load before any switch. A null result marks that code as unavailable, and
        // an exception aborts detection.
        MobileConfig config3675 = DovilaConfig.loadConfig(BAUDRATE_LOW_CODE, context);
        MobileConfig config14700 = DovilaConfig.loadConfig(BAUDRATE_HIGH_CODE, context);
        // With neither config available, nothing is sent and the flags stay as they were.
        if(config3675 == null && config14700 == null) return RESULT_FAILED;

        // The high code wins whenever its config loaded; the low code is used only when the high
        // one is null. Example: high config null and low config present give applyBaudrate(0),
        // baudrate = 0, then one probe at that rate.
        if (config14700 != null) {
            if (!applyBaudrate(BAUDRATE_HIGH_CODE)) {
                checking = false;
                ready = false;
                return RESULT_FAILED;
            }
            baudrate = BAUDRATE_HIGH_CODE;
        } else {
            if (config3675!= null) {
                if (!applyBaudrate(BAUDRATE_LOW_CODE)) {
                    checking = false;
                    ready = false;
                    return RESULT_FAILED;
                }
                baudrate = BAUDRATE_LOW_CODE;
            }
        }

        // checking is raised only after the switch succeeded; a failed switch above clears both
        // flags and returns.
        checking = true;
        byte[] cmd = { (byte) 0xf0, (byte) 0xc3, 0, 0, 0 };
        byte[] res = new byte[260];
        // Uses the same probe and success test as autoCheck3, but autoConfig is not called on this
        // path. The loaded configs only decide which rate to try, and just one rate is probed.
        DovilaApi.setTimeOut(1000);
        int resLen = DovilaApi.transCommand(cmd, cmd.length, res);
        if (resLen >= 2 && res[resLen - 2] == (byte) 0x90
                && res[resLen - 1] == 0) {
            String msg;
            if (baudrate == BAUDRATE_LOW_CODE) {
                msg = "autoCheck() success. Current baudrate = 3675.";
                Logger.logDebug(TAG, msg);
            } else if (baudrate == BAUDRATE_HIGH_CODE) {
                msg = "autoCheck() success. Current baudrate = 14700.";
                Logger.logDebug(TAG, msg);
            }
            checking = false;
            ready = true;
            return RESULT_SUCCESS;
        } else
            return RESULT_FAILED;
    }

    /**
     * 开启并设置AudioRecord读取音频的缓冲区大小
     */
    public static boolean setAudioRecordBuffer(int audioBuf) {
        // Same store, uninit and init sequence as setAudioTrackBuffer, here for the record buffer
        // argument.
        try {
            DovilaApi.setInitBufferArgs(audioBuf);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to setAudioRecordBuffer! ==> DovilaSDKInterface.setAudioRecordBuffer(...)");
            return false;
        }
        Logger.logVerbose(TAG, "Success: set AudioRecordBuffer to "+String.valueOf(audioBuf));
        return true;
    }

    /**
     * 取得配置文件内容
     */
    public static String getConfig(Context context) throws IOException,
            ParserConfigurationException, SAXException {
        // Returns what DovilaConfig.readAssetVersion reads for this context; exceptions pass
        // through.
        return DovilaConfig.readAssetVersion(context);
    }

    /**
     * 设置当前波特率
     *
     * @param baudrate 波特率。BAUDRATE_LOW_CODE、
     *                 BAUDRATE_HIGH_CODE
     * @return boolean
     */
    private static boolean applyBaudrate(int baudrate) {
        Logger.logDebug(TAG, "Call DovilaSDKInterface.changeBaudrate(int)");

        String message = "Wrong baudrate.";
        // Only the two known codes reach DovilaApi. Any other value logs "Wrong baudrate." and
        // returns false without touching the device or the stored code.
        if (baudrate == BAUDRATE_LOW_CODE || baudrate == BAUDRATE_HIGH_CODE) {
            if (DovilaApi.changeBaudrate(baudrate)) {
                Logger.logDebug(TAG, "Change baudrate success.");
                // The stored code changes only on success, so after a failed switch getBaudrate
                // still reports the previous rate.
                DovilaSDKInterface.baudrate = baudrate;
                return true;
            } else {
                message = "Change baudrate failed.";
            }
        }
        Logger.logError(TAG, message);
        return false;
    }

    /**
     * 改变波特率
     * @param baudrate 波特率。BAUDRATE_LOW_CODE(3675 bps)、BAUDRATE_HIGH_CODE(14700 bps)
     * @return boolean
     */
    public static boolean changeBaudrate(int baudrate) {
        // Public variant: passes any int straight to DovilaApi without checking it against the two
        // codes, and turns an exception into false. The stored code changes only when DovilaApi
        // reports success.
        try {
            if (DovilaApi.changeBaudrate(baudrate))
                DovilaSDKInterface.baudrate = baudrate;
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to change baudrate! ==> DovilaSDKinterface.changeBaudrate(...)");
            return false;
        }
        Logger.logVerbose(TAG, "Success:change baudrate to "+String.valueOf(baudrate));
        return true;
    }

    /**
     * 改变SampleRate（当前采样频率）
     * @param sampleRate 采样频率。SAMPLE_RATE_44100、SAMPLE_RATE_22050、
     * 					 SAMPLE_RATE_11025
     * @return boolean
     */
    public static boolean changeSampleRate(int sampleRate) {
        // Same pattern for the sample rate: no range check here, and sampleRate is updated only
        // when DovilaApi accepts the value.
        try {
            if (DovilaApi.changeSampleRate(sampleRate))
                DovilaSDKInterface.sampleRate = sampleRate;
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to change samplerate! ==> DovilaSDKinterface.changeSampleRate(...)");
            return false;
        }
        Logger.logVerbose(TAG, "Success:change samplerate to "+String.valueOf(sampleRate));
        return true;
    }

    /**
     * 设置当前采样频率
     *
     * @param sampleRate 采样频率。SAMPLE_RATE_44100、
     *                   SAMPLE_RATE_22050、
     * 					 SAMPLE_RATE_11025
     * @return boolean
     */
    private static boolean applySampleRate(int sampleRate) {
        Logger.logDebug(TAG, "Call DovilaSDKInterface.changeSamplerate(int)");
        String message = "Wrong samplerate.";
        // Accepts only 44100, 22050 and 11025; for example, 48000 logs "Wrong samplerate." and
        // returns false with sampleRate unchanged.
        if (sampleRate == SAMPLE_RATE_44100
                || sampleRate == SAMPLE_RATE_22050
                || sampleRate == SAMPLE_RATE_11025) {
            if (DovilaApi.changeSampleRate(sampleRate)) {
                Logger.logDebug(TAG, "Change samplerate success.");
                DovilaSDKInterface.sampleRate = sampleRate;
                return true;
            } else
                message = "Change samplerate failed.";
        }
        Logger.logError(TAG, message);
        return false;
    }

    /**
     * 开启关闭保存录制的sin/PSK/wav等文件
     */
    public static void debugFile(boolean debugSin, boolean debugPsk, boolean debugWav, boolean debugData, String fileName) {

        try {
            // The method returns nothing, so an exception is only printed to the stack trace.
            DovilaApi.debugFile(debugSin, debugPsk, debugWav,debugData, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启关闭实时输出Log字样
     * @param log bool
     */
    public static void debugModel(boolean log) {
        try {
            DovilaApi.debugModel(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置调试模式
     * @param debug bool
     * @param data bool
     * @param file bool
     */
    public static void debugModel(boolean debug, boolean data, boolean file) {
        try {
            DovilaApi.debugModel(debug, data, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置fixWave
     * @param fixWave bool
     * @return boolean
     */
    public static boolean fixWave(boolean fixWave){
        // Returns false only when DovilaApi.fixWave throws.
        try {
            DovilaApi.fixWave(fixWave);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 获取sdk版本号
     * @return  String 版本号
     */
    public static String getSdkVersion() {
        try {
            return DovilaApi.getSdkVersion();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to get SDK version! ==> DovilaSDKInterface.getSdkVersion()");
            // On exception an empty string is returned instead of propagating the error.
            return "";
        }
    }

    /**
     * Headset state changed
     * @param context
     * @param headSet boolean
     */
    public static boolean handleHeadSet(Context context, boolean headSet)
            throws InterruptedException, ExecutionException {
        // Runs on the caller's thread and, when the headset is present, blocks in Future.get until
        // the task finishes. An exception thrown by the task arrives as ExecutionException;
        // interrupting the waiting thread raises InterruptedException.
        boolean result = false;
        Logger.logDebug(TAG, "handleHeadSet to " + String.valueOf(headSet));
        if(headSet){
            // Raises the music stream to its maximum with flags 0, so no volume UI is shown.
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            Logger.logDebug(TAG, "Set music volumn to max.");
            // An earlier removal called shutdownNow, so a new single-thread pool is created before
            // submitting.
            if(executor.isShutdown())
                executor = Executors.newFixedThreadPool(1);
            // Looper.prepare throws if the thread already has a Looper, hence the check. It
            // prepares the calling thread, not the executor's worker.
            if(Looper.myLooper() == null)
                Looper.prepare();
            Future<Boolean> checkResult = executor.submit(new AutoCheckTask(context));
            if(checkResult.get())
            {
                Logger.logError(TAG, "handleHeadSet() success.");
                result = true;
            }
            else
            {
                Logger.logError(TAG, "handleHeadSet() failed.");
                result = false;
            }
        }
        else {
            // shutdownNow tries to interrupt a running task and drops queued ones before audio is
            // released. Removal returns true unless uninitAudio throws.
            executor.shutdownNow();
            DovilaApi.uninitAudio();
            result = true;
        }
        return result;
    }

    /**
     * 初始化音频
     */
    public static void initAudio() {
        // Unlike most wrappers here, this one catches no exception from DovilaApi.
        DovilaApi.initAudio();
    }

    /**
     * 初始化sdk-初始化波特率和采样频率、设置APDU、开启除错等
     */
    private static void initDovilaSDK() {
        // Called from the static initialiser. It writes the defaults to the cached fields and to
        // the SDK together, so getBaudrate and getSampleRate match what initSDK received.
        Logger.logDebug(TAG, "Call DovilaSDKInterface.initDovilaSDK().");
        //初始化波特率为14700波特率，采样频率为44100
        baudrate = BAUDRATE_HIGH_CODE;
        sampleRate = SAMPLE_RATE_44100;
        DovilaApi.initSDK(baudrate, sampleRate);
        //设置APDU
        DovilaApi.setCmdPrefix(true);
        //开启调试模式，文件保存模式设为0
        DovilaApi.debugModel(true);
        DovilaApi.setFileSaveMode(0);

        Logger.logDebug(TAG, "initDovilaSDK() finished.");
        // Set only after every setup call above has returned.
        initialized = true;
    }

    /**
     * 初始化sdk
     * @param baudrate 波特率
     * @param sampleRate 采样率
     * @return boolean
     */
    public static boolean initSDK(int baudrate, int sampleRate) {
        // Forwards to DovilaApi only; the fields returned by getBaudrate and getSampleRate are not
        // changed here.
        try {
            DovilaApi.initSDK(baudrate,sampleRate);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to init SDK! ==> DovilaSDKInterface.initSDK()");
            return false;
        }
        Logger.logVerbose(TAG, "Success: InitSDK Success, baudrate = "+String.valueOf(baudrate)+", samplerate = "+String.valueOf(sampleRate));
        return true;
    }

    /**
     * 注册文件目录容器
     * @param fileUtilsClass Class
     * @return boolean
     */
    public static boolean registerFileUtils(Class fileUtilsClass) {
        // Passes the Class to DovilaApi as given; returns false only when registration throws.
        try {
            DovilaApi.registerFileUtils(fileUtilsClass);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to registerFileUtils! ==> DovilaSDKInterface.registerFileUtils()");
            return false;
        }
        Logger.logVerbose(TAG, "Success: RegisterFileUtils Success");
        return true;
    }

    /**
     * 设置AbsZero
     * @param credit bool
     */
    public static void setAbsZero(boolean credit) {
        try {
            DovilaApi.setAbsZero(credit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启或关闭自动检测功能
     *
     */
    private static void setAutoCheck(boolean autoCheck) {
        // Enabling clears checking and disabling sets it, in step with autoCheckEnabled.
        if (autoCheck) {
            Logger.logDebug(TAG, "openAutoCheck");
            autoCheckEnabled = true;
            checking = false;
        }else {
            Logger.logDebug(TAG, "closeAutoCheck");
            autoCheckEnabled = false;
            checking = true;
        }
    }

    /**
     * 是否使用命令前缀
     * @param prefix bool
     * @return boolean
     */
    public static boolean setCmdPrefix(boolean prefix) {
        try {
            DovilaApi.setCmdPrefix(prefix);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to setCmdPrefix! ==> DovilaSDKInterface.setCmdPrefix(...)");
            return false;
        }
        Logger.logVerbose(TAG, "Success: Set CmdPrefix to "+String.valueOf(prefix));
        return true;
    }

    /**
     * 补零长度
     * @param length int
     * @return boolean
     */
    public static boolean setEndLength(int length) {
        try {
            DovilaApi.setEndLength(length);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to setEndLength! ==> DovilaSDKInterface.setEndLength(...)");
            return false;
        }
        Logger.logVerbose(TAG, "Success: set setEndLength to "+String.valueOf(length));
        return true;
    }

    /**
     * Same wrap-and-log pattern as the other setters: returns true unless DovilaApi throws.
     */
    public static boolean setFileSaveMode(int saveMode) {
        try {
            DovilaApi.setFileSaveMode(saveMode);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to setFileSaveMode! ==> DovilaSDKInterface.setFileSaveMode(...)");
            return false;
        }
        Logger.logVerbose(TAG, "Success: set FileSaveMode to "+String.valueOf(saveMode));
        return true;
    }

    /**
     * 设置AudioRecord缓冲区参数
     * @param set int
     * @return boolean
     */
    public static boolean setInitBufferArgs(int set) {
        // Only stores the record buffer argument; unlike setAudioRecordBuffer, it does not restart
        // audio.
        try {
            DovilaApi.setInitBufferArgs(set);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to setInitBufferArgs! ==> DovilaSDKInterface.setInitBufferArgs(...)");
            return false;
        }
        Logger.logVerbose(TAG, "Success: setInitBuffer ");
        return true;
    }

    /**
     * 设置AudioTrack缓冲区参数
     * @param trackBuf int
     * @return boolean
     */
    public static boolean setInitTrackBufferArgs(int trackBuf) {
        // Only stores the track buffer argument; unlike setAudioTrackBuffer, it does not restart
        // audio.
        try {
            DovilaApi.setInitTrackBufferArgs(trackBuf);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to setInitTrackBufferArgs! ==> DovilaSDKInterface.setInitTrackBufferArgs(...)");
            return false;
        }
        Logger.logVerbose(TAG, "Success: setInitTrackBuffer ");
        return true;
    }

    /**
     * 是否显示Log
     * @param log boolean
     */
    public static void setLog(boolean log){
        // Switches DovilaApi debug output and Logger together; the static initialiser calls it
        // with true.
        if (log) {
            DovilaApi.debugModel(true);
            Logger.enableLogging();
        } else {
            DovilaApi.debugModel(false);
            Logger.disableLogging();
        }
    }

    /**
     * 设置最大振幅
     * @param checked int
     * @return boolean
     */
    public static boolean setMaxAmplitude(int checked){
        try {
            DovilaApi.setMaxAmplitude(checked);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to setMaxAmplitude! ==> DovilaSDKInterface.setMaxAmplitude(...)");
            return false;
        }
        Logger.logVerbose(TAG, "Success: set MaxAmplitude to "+String.valueOf(checked));
        return true;
    }

    /**
     * 设置最小可用振幅
     * @param checked int
     * @return boolean
     */
    public static boolean setMinAvailableAmplitude(int checked){
        try {
            DovilaApi.setMinAvailableAmplitude(checked);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to setMinAvailableAmplitude! ==> DovilaSDKInterface.setMinAvailableAmplitude(...)");
            return false;
        }
        Logger.logVerbose(TAG, "Success: set MinAvailableAmplitude to "+String.valueOf(checked));
        return true;
    }

    /**
     * 设置延迟时间
     * @param length int
     * @return boolean
     */
    public static boolean setPlayDelay(int length) {
        try {
            DovilaApi.setPlayDelay(length);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to setPlayDelay! ==> DovilaSDKInterface.setPlayDelay(...)");
            return false;
        }
        Logger.logVerbose(TAG, "Success: set PlayDelay to "+String.valueOf(length));
        return true;
    }

    /**
     * 设置前置补零长度
     * @param length int
     * @return boolean
     */
    public static boolean setPreLength(int length) {
        try {
            DovilaApi.setPreLength(length);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to setPreLength! ==> DovilaSDKInterface.setPreLength(...)");
            return false;
        }
        Logger.logVerbose(TAG, "Success: set setPreLength to "+String.valueOf(length));
        return true;
    }

    /**
     * 设置超时时间
     * @param timeOut int
     * @return boolean
     */
    public static boolean setTimeOut(int timeOut) {
        // The detection routines also call DovilaApi.setTimeOut(1000) before each probe, which
        // replaces any value set here.
        try {
            DovilaApi.setTimeOut(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "Fail: Fail to setTimeOut! ==> DovilaSDKInterface.setTimeOut(...)");
            return false;
        }
        Logger.logVerbose(TAG, "Success: set Timeout to "+String.valueOf(timeOut));
        return true;
    }

    /**
     * 发送命令
     * 多包响应会自动请求后续包，并拼接到res中
     * @param cmd byte[]:命令
     * @param cmdLen int:命令长度
     * @param res byte[]:接受返回的数据
     * @return 写入res的数据长度，或错误码
     */
    public static int transCommand(byte[] cmd, int cmdLen, byte[] res) {
        // Sends cmd through DovilaApi and follows multi-packet replies. A reply ending 0x88 0x81
        // carries, just before that marker, the big-endian length of the next packet. Its data
        // part is appended to res and a request for the next packet is sent, until a reply without
        // the marker arrives, the length is 0, or res is full.
        Logger.logDebug(TAG, "Call DovilaSDKInterface.transCommand(byte[], int, byte[])");
        // All checks run before any I/O, and the negative codes keep them apart from a reply
        // length. cmd needs at least 5 bytes, res at least 250, and cmdLen must be in
        // 1..cmd.length.
        if (cmd == null || cmd.length < 5) {
            Logger.logError(TAG, "cmd is null, or too short.");
            return ERR_CMD_INVALID;
        }
        if(res == null || res.length < 250) {
            Logger.logError(TAG, "res is null, or too short.");
            return ERR_RES_INVALID;
        }
        if(cmdLen <= 0 || cmdLen > cmd.length) {
            Logger.logError(TAG, "cmdLen is less than 0, or larger than length of cmd.");
            return ERR_CMD_LEN_INVALID;
        }

        int offset = 0;
        int retLen;
        byte[] resT;

        while (true) {
            // Each packet gets a fresh 300-byte buffer; the clamp below keeps retLen within it, so
            // the copies never read past its end.
            resT = new byte[300];
            retLen = DovilaApi.transCommand(cmd, cmdLen, resT);
            Log.d("DovilaSDKInterface","complete Dovila Api transCommand...");

            // A zero or negative DovilaApi result ends the exchange at once and is returned
            // unchanged.
            if (retLen <= 0) {
                return retLen;
            }
            if (retLen > resT.length) {
                retLen = resT.length;
            }

            // 以0x88 0x81结尾表示多包响应，其前两个字节为后续包长度
            if (retLen < 4 || resT[retLen - 2] != (byte) 0x88 || resT[retLen - 1] != (byte) 0x81) {
                // Single or final reply: the code after the loop handles it, copying all its
                // bytes, status bytes included.
                break;
            }

            // The last four bytes (length high, length low, 0x88, 0x81) are not data and are
            // dropped.
            int dataLen = retLen - 4;
            // Example: a 200-byte reply ending 0x00 0x20 0x88 0x81 gives dataLen 196 and
            // multiPackLen 0x0020 = 32.
            int multiPackLen = ((resT[retLen - 4] & 0xff) << 8) | (resT[retLen - 3] & 0xff);

            int total = offset + dataLen;
            // The data must fit strictly below res.length; a total equal to or above it takes the
            // truncating path.
            if (total < res.length) {
                System.arraycopy(resT, 0, res, offset, dataLen);
                // A length of 0 ends the exchange without another request, and the returned total
                // excludes the trailer bytes.
                if (multiPackLen == 0) {
                    return total;
                }
                // 请求下一包
                cmd = new byte[]{ (byte) 0xf0, (byte) 0x80, 0, 0,
                        (byte) multiPackLen };
                // The next request is a new 5-byte command whose last byte carries the requested
                // length, and the cast keeps only its low 8 bits (32 becomes 0x20). offset then
                // moves past the bytes just copied.
                cmdLen = 5;
                offset = total;
                continue;
            }

            // 超过res容器大小丢失数据
            System.arraycopy(resT, 0, res, offset, res.length - offset);
            return res.length;
        }

        // The final packet is cut to the room left. Example: after a first packet set offset to
        // 196, a final 34-byte reply with res.length 512 copies all 34 bytes and returns 230.
        if (retLen > res.length - offset) {
            System.arraycopy(resT, 0, res, offset, res.length - offset);
            return res.length;
        }
        System.arraycopy(resT, 0, res, offset, retLen);
        return offset + retLen;
    }

    /**
     * 当前解码阈值（振幅解码时为正在尝试的阈值）
     * @return int
     */
    public static int getMinAmplitude() {
        // Reads DovilaApi.getMinAvailableAmplitude directly, with no exception handling.
        return DovilaApi.getMinAvailableAmplitude();
    }

    /**
     * 开启或关闭振幅解码：超时后以递增的阈值重新解码已收到的音频
     * @param enable bool
     */
    public static void setEnableAmpDecode(boolean enable) {
        // Turning amplitude decoding on or off maps to DovilaApi.setCallbackEnabled.
        DovilaApi.setCallbackEnabled(enable);
    }

    /**
     * 设置振幅解码的最长时间（毫秒）
     * @param time long
     */
    public static void setMaxAmpDecodeTime(long time) {
        // The time is passed to DovilaApi.setStartTime unchanged.
        DovilaApi.setStartTime(time);
    }

    /**
     * 停止监听音频
     */
    public static void uninitAudio() {
        // Performs the same release step as a headset removal in handleHeadSet, but leaves the
        // executor running.
        DovilaApi.uninitAudio();
    }
}
