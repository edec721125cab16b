/*
 * Exposes the audio command channel as static methods around one DecodeManager. An initSDK
 * overload must run first: it creates the driver, sets the WaveformGenerator preamble and tail
 * cycle counts for the chosen baudrate, and calls initialize. A result of 1 from initialize marks
 * the API initialized and ready. transCommand then checks readiness and the sample rate and
 * baudrate pair before handing the command to the driver, while uninitAudio and initAudio toggle
 * readiness by closing and reopening audio without reinitializing. The remaining setters write
 * process-wide fields in Config and WaveformGenerator, and only the five-argument transCommand,
 * changeBaudrate and changeSampleRate are synchronized, on the class.
 */
package com.cylalix.audio.driver.core.II;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.II.audio.AudioUtils;
import com.cylalix.audio.driver.core.II.decode.DecodeManager;
import com.cylalix.audio.driver.core.II.decode.WaveformGenerator;
import com.cylalix.audio.driver.core.II.reflect.FileUtilsReflector;
import com.cylalix.audio.driver.core.II.source.AudioSource;
import com.cylalix.audio.driver.core.II.util.ByteUtils;
import com.cylalix.audio.driver.core.II.util.Config;
import com.cylalix.audio.driver.core.II.util.Logger;

public class DovilaApi {

    private static final String TAG = "DovilaApi";
    /**
     * Used to validate commands and to build the driver; it stays 44100 unless an initSDK overload
     * that takes a rate or changeSampleRate stores another.
     */
    private static int sampleRate = 44100;
    // 1 表示音频已就绪，其余为错误码
    private static int status = -9;
    /**
     * Only 0 and 3 pass isValidConfig, and only those two values change cycle counts in
     * setPreLength, setEndLength and configureFrames; before any initSDK it holds the int default
     * 0.
     */
    private static int baudrate;
    /**
     * Created by the first initSDK call and never replaced, so it is non-null whenever initialized
     * is true.
     */
    private static DecodeManager driver = null;


    /**
     * Becomes true only when driver.initialize returns 1 and is never reset; after that, initSDK
     * calls only switch baudrate or sample rate.
     */
    private static boolean initialized = false;
    /**
     * Read only by the three-argument initSDK: after its first call, later calls of that overload
     * return at once while initialized is false, even if the first attempt failed.
     */
    private static boolean initStarted = false;

    /**
     * Re-applies the current preamble and sync lengths so setPreLength and setEndLength recompute
     * the cycle counts for the stored baudrate; callers must assign DovilaApi.baudrate first,
     * because the argument is only logged.
     */
    private static void applyLengths(int baudrate) {
        Logger.debug(TAG," call setEncodePreLength("+ baudrate +") ");
        setPreLength(WaveformGenerator.PREAMBLE_LENGTH);
        setEndLength(WaveformGenerator.SYNC_LENGTH);
    }

    /**
     * 按前导长度和波特率计算前导与结尾的周期数
     */
    private static void configureFrames(int playChannelCount, int bd) {

        if (bd == 0) {
            // For baudrate 0 a length of 40 gives sampleCounter 184 - 20 + 18 = 182 and bitCounter
            // 182 * 14700 / 3675 = 728, since the ratio is exactly 4; odd lengths lose their half,
            // so 41 also subtracts 20.
            WaveformGenerator.sampleCounter = 184 - playChannelCount / 2 + 18;
            WaveformGenerator.bitCounter = WaveformGenerator.sampleCounter * 14700 / 3675;
            WaveformGenerator.PREAMBLE_CYCLES = WaveformGenerator.sampleCounter;
            WaveformGenerator.TAIL_CYCLES = 184;
        } else if (bd == 3) {
            // For baudrate 3 the roles swap: a length of 40 gives bitCounter 808 - 20 = 788 and
            // sampleCounter 788 / 4 = 197 after truncation; any other baudrate leaves all four
            // fields unchanged.
            WaveformGenerator.bitCounter = 735 - playChannelCount / 2 + 73;
            WaveformGenerator.sampleCounter = WaveformGenerator.bitCounter * 3675 / 14700;
            WaveformGenerator.PREAMBLE_CYCLES = WaveformGenerator.bitCounter;
            WaveformGenerator.TAIL_CYCLES = 735;
        }
    }

    /****************************文件解码*****************************************/

    /**
     * 从文件解码
     *
     * @param path      文件绝对路径
     * @param responses IN/OUT 接收命令
     * @return 返回数据长度或错误码
     */
    public static int decodeFromFile(String path, byte[] responses) {
        // The command sent is a single zero byte with length 1.
        byte[] command = new byte[1];
        boolean changeFlag = false;
        // Command prefixing, the flag setCmdPrefix writes, is switched off for this exchange and
        // switched back on afterwards only if it was on before.
        if (Config.ENABLE_TIMING) {
            Config.ENABLE_TIMING = false;
            changeFlag = true;
        }

        // Mode 1 is held only around transCommand and reset to 0 afterwards; the result is
        // transCommand's, so before initialization it is the current status code.
        AudioSource.openFile(path);
        AudioSource.setMode(1);

        int res = transCommand(command, 1, responses);

        if (changeFlag) {
            Config.ENABLE_TIMING = true;
        }
        AudioSource.setMode(0);

        return res;
    }

    /**
     * 初始化音频设备
     */
    public static void initAudio() {
        Logger.debug(TAG," call initAudio()");
        // Does nothing before a successful initSDK; afterwards it reopens audio and marks the API
        // ready again without reinitializing the driver.
        if (!initialized) {
            return;
        }

        Logger.debug(TAG, "Do initSDK!");
        AudioUtils.openAll();
        status = 1;
    }

    /**
     * 释放系统音频设备
     */
    public static void uninitAudio() {
        Logger.debug(TAG," call uninitAudio()");
        // Returning early here also keeps driver from being dereferenced while it is still null.
        if (!initialized) {
            return;
        }

        Logger.debug(TAG, "Do uninitSDK!");
        AudioUtils.closeAll();
        driver.retryCount = 0;
        // The timestamp is set WRITE_TIMEOUT milliseconds in the past, and status -4 makes
        // transCommand return -4 until initAudio or a successful changeSampleRate sets it back to
        // 1.
        AudioUtils.timestamp = SystemClock.elapsedRealtime() - Config.WRITE_TIMEOUT;
        status = -4;
    }

    /**
     * 按采样率、前导长度和波特率初始化SDK，只执行一次
     *
     * @param sr        采样率
     * @param preLength 前导长度
     * @param baudrate  波特率
     */
    public static void initSDK(int sr, int preLength, int baudrate) {
        // Argument order here is sample rate, preamble length, baudrate, unlike initSDK(baudrate,
        // sr).
        Logger.debug(TAG," call initSDK("+sr+","+preLength+", "+baudrate+") ");

        if (!initialized) {
            if (!initStarted) {
                initStarted = true;
            } else {
                return;
            }
            sampleRate = sr;
            DovilaApi.baudrate = baudrate;
            if (driver == null) {
                driver = new DecodeManager(sr);
            }

            // This overload sets cycle counts from preLength through configureFrames rather than
            // through applyLengths.
            configureFrames(preLength,baudrate);

            status = driver.initialize(baudrate, sr);
            if (status == 1) {
                initialized = true;
            }
            Logger.debug(TAG, "init:" + initialized);
        } else {
            // Once initialized, only a baudrate change is applied; sr and preLength are ignored.
            if (DovilaApi.baudrate != baudrate) {
                changeBaudrate(baudrate);
            }

        }
    }

    /**
     * 注册文件工具类
     *
     * @param clazz
     */
    public static void registerFileUtils(Class clazz) {
        Logger.debug(TAG," call registerFileUtils("+clazz+")");
        FileUtilsReflector.register(clazz);
    }



    /**
     * 初始化音频系统，初始化后方可发送读写命令
     *
     * @param baudrate 波特率
     */
    public static void initSDK(int baudrate) {
        Logger.debug(TAG," call initSDK("+baudrate+") ");

        // Uses the stored sampleRate, 44100 unless set earlier; baudrate is stored before
        // applyLengths so the recomputed cycle counts match it.
        if (!initialized) {
            DovilaApi.baudrate = baudrate;
            applyLengths(baudrate);

            if (driver == null) {
                driver = new DecodeManager(sampleRate);
            }

            status = driver.initialize(baudrate, sampleRate);
            if (status == 1) {
                initialized = true;
            }
            Logger.debug(TAG, "init:" + initialized);
        } else {
            // A rejected change leaves the old baudrate in place.
            if (DovilaApi.baudrate != baudrate) {
                changeBaudrate(baudrate);
            }
        }
    }

    /**
     * 按波特率和采样率初始化音频系统
     *
     * @param baudrate 波特率
     * @param sr       采样率
     */
    public static void initSDK(int baudrate, int sr) {
        Logger.debug(TAG," call initSDK("+baudrate+","+sr+") ");

        try {
            // Every call waits 100 ms first, including calls made after initialization.
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!initialized) {
            DovilaApi.baudrate = baudrate;
            applyLengths(baudrate);
            sampleRate = sr;

            if (driver == null) {
                driver = new DecodeManager(sampleRate);
            }

            status = driver.initialize(baudrate, sr);
            if (status == 1) {
                initialized = true;
            }
            Logger.debug(TAG, "init:" + initialized);
        } else {
            // The baudrate is switched first at the current sample rate; changeSampleRate then
            // closes audio and reconfigures the driver at the new rate.
            if (DovilaApi.baudrate != baudrate) {
                changeBaudrate(baudrate);
            }
            if (sampleRate != sr) {
                changeSampleRate(sr);
            }
        }
    }

    /**
     * 发送指令并等待指令执行完毕并返回结果，超时3000毫秒
     *
     * @param command 指令体
     * @return 返回数据长度或错误码
     */
    public static int transCommand(byte[] command, int commandLength, byte[] responses) {
        Logger.debug(TAG," call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        // Passes baudrate 0 for validation, so this overload is accepted whenever the stored
        // sample rate is 44100, 22050 or 11025.
        return transCommand(command, commandLength, responses, 0, 3000L);
    }

    /**
     * 发送指令并等待指令执行完毕并返回结果，超时3000毫秒
     *
     * @param command 指令体
     * @param responses 用户准备接受数据的缓冲区 IN/OUT
     * @param baudrate 波特率
     * @return 返回数据长度或错误码
     */
    public static int transCommand(byte[] command, int commandLength, byte[] responses, int baudrate) {
        return transCommand(command, commandLength, responses, baudrate, 3000L);
    }

    /**
     * 发送指令并等待指令执行完毕并返回结果
     *
     * @param command 指令体
     * @param baudrate 用于校验配置的波特率
     * @param timeout 超时时间，单位为毫秒
     * @return 返回数据长度或错误码
     */
    private static synchronized int transCommand(byte[] command, int commandLength, byte[] responses, int baudrate, long timeout) {
        Logger.debug(TAG," call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
        // An API that is not ready returns its status itself, for example -9 before any initialize
        // or -4 after uninitAudio.
        if (!isReady()) {
            return status;
        }

        // The baudrate argument is validated here, not the stored one; -5 marks an unsupported
        // pair.
        if (!isValidConfig(DovilaApi.sampleRate, baudrate)) {
            return -5;
        }

        Logger.debug(TAG, "send->" + ByteUtils.toHex(command, command.length));

        // The driver receives the stored baudrate, and its result is returned unchanged as a data
        // length or error code.
        int result = driver.sendCommand(command, commandLength, responses, DovilaApi.baudrate, 3000);

        Logger.debug(TAG, "receive->" + ByteUtils.toHex(responses, result));
        return result;
    }

    /**
     * 设置最小可用电平
     */
    public static void setMinAvailableAmplitude(int MinThreshold) {
        Logger.debug(TAG," call setMinAvailableAmplitude(" + MinThreshold + ") ");
        Config.READ_TIMEOUT = MinThreshold;
    }

    /**
     * 调试模式
     *
     * @param debugMode 是否开启调试模式
     */
    public static void debugModel(boolean debugMode) {
        Config.DEBUG = debugMode;
    }

    /**
     * 设置超时时间
     *
     * @param milliseconds 单位为毫秒
     */
    public static void setTimeOut(int milliseconds) {
        Logger.debug(TAG," call setTimeOut(" + milliseconds + ")");
        Config.WRITE_TIMEOUT = milliseconds;
    }

    /**
     * 设置录音缓冲区大小，以1024字节为单位
     */
    public static void setInitBufferArgs(int k) {
        Logger.debug(TAG," call setInitBufferArgs(" + k + ") ");
        // createRecord shifts this value left by 10 on every call, so 4 asks for a recording
        // buffer of at least 4096 bytes.
        Config.BUFFER_COUNT = k;
    }

    /**
     * 设置播放缓冲区大小，为最小缓冲区的倍数
     */
    public static void setInitTrackBufferArgs(int k) {
        Logger.debug(TAG," call setInitTrackBufferArgs(" + k + ") ");
        // createTrack multiplies the platform minimum buffer by this value; for example 2 with a
        // 4096-byte minimum gives 8192 bytes.
        Config.CHANNEL_COUNT = k;
    }

    public static void setPreLength(int preLength) {
        Logger.debug(TAG," call setPreLength("+  preLength +") ");
        // The cycle count scales with the length as a percentage of 184 or 735: length 50 gives 92
        // at baudrate 0 and 36750 / 100 = 367 at baudrate 3; any other baudrate only stores the
        // length.
        WaveformGenerator.PREAMBLE_LENGTH = preLength;
        if (baudrate == 0) {
            WaveformGenerator.PREAMBLE_CYCLES = (WaveformGenerator.PREAMBLE_LENGTH * 184) / 100;
        } else if (baudrate == 3) {
            WaveformGenerator.PREAMBLE_CYCLES = (WaveformGenerator.PREAMBLE_LENGTH * 735) / 100;
        }
    }

    public static void setEndLength(int newLength) {
        Logger.debug(TAG," call setEndLength("+  newLength  +") ");
        // Same scaling as setPreLength, applied to TAIL_CYCLES.
        WaveformGenerator.SYNC_LENGTH = newLength;

        if (baudrate == 0) {
            WaveformGenerator.TAIL_CYCLES = (WaveformGenerator.SYNC_LENGTH * 184) / 100;
        } else if (baudrate == 3) {
            WaveformGenerator.TAIL_CYCLES = (WaveformGenerator.SYNC_LENGTH * 735) / 100;
        }
    }

    public static String getSdkVersion() {
        return "V3.00.00.R3430";
    }

    /**
     * 改变波特率
     *
     * @param baudrate 波特率
     * @return true 成功 ， false 失败
     */
    public static synchronized boolean changeBaudrate(int baudrate) {
        Logger.debug(TAG," call changeBaudrate(" + baudrate + ")");
        // Returns false when no initSDK has created the driver yet or the driver rejects the
        // change; only on success are the stored baudrate and then the cycle counts updated.
        if (driver != null) {
            if (driver.changeBaudrate(baudrate, DovilaApi.sampleRate)) {
                DovilaApi.baudrate = baudrate;
                applyLengths(baudrate);
                return true;
            }
        }
        return false;

    }

    public static synchronized boolean changeSampleRate(int rate) {
        Logger.debug(TAG," call changeSampleRate(" + rate + ")");

        // Audio is closed first, so status becomes -4 if initialized; the new rate is stored
        // before the driver call and stays even when the call fails and status remains -4.
        uninitAudio();

        if (driver != null) {
            DovilaApi.sampleRate = rate;
            int currSatus = driver.changeSampleRate(DovilaApi.baudrate, DovilaApi.sampleRate);
            if (currSatus == 1) {
                DovilaApi.status = 1;
                return true;
            } else {
                DovilaApi.status = -4;
            }
        }

        return false;
    }

    /**
     * 设置调试输出和调试文件的保存
     *
     * @param printDebugLevel 是否开启调试模式
     * @param saveAudioFile   是否保存音频文件
     * @param saveRdFile      是否保存录音文件
     * @param extraFlag       仅写入日志
     * @param savePath        保存路径
     */
    public static void debugFile(boolean printDebugLevel, boolean saveAudioFile, boolean saveRdFile, boolean extraFlag, String savePath) {
        Logger.debug(TAG," call debugModel("+ printDebugLevel + "," + saveAudioFile + "," + saveRdFile + "," + extraFlag + "," + savePath + ") ");

        Config.DEBUG = printDebugLevel;

        // The save flags map onto Config.initialSampleRate: both give STATE_STOPPED, audio only
        // STATE_IDLE, recording only STATE_RUNNING, and neither leaves the current value.
        if (saveAudioFile && saveRdFile) {
            Config.initialSampleRate = Config.STATE_STOPPED;
        } else if (saveAudioFile) {
            Config.initialSampleRate = Config.STATE_IDLE;
        } else if (saveRdFile) {
            Config.initialSampleRate = Config.STATE_RUNNING;
        }

        ByteUtils.lastValue = savePath;
    }

    /**
     * 设置调试输出和调试文件的保存
     *
     * @param printDebugLevel 是否开启调试模式
     * @param saveAudioFile   是否保存音频文件
     * @param saveRdFile      是否保存录音文件
     */
    public static void debugModel(boolean printDebugLevel, boolean saveAudioFile, boolean saveRdFile) {
        Logger.debug(TAG," call debugModel("+ printDebugLevel + "," + saveAudioFile + "," + saveRdFile + ") ");

        Config.DEBUG = printDebugLevel;

        // Same mapping as debugFile, without touching the save path.
        if (saveAudioFile && saveRdFile) {
            Config.initialSampleRate = Config.STATE_STOPPED;
        } else if (saveAudioFile) {
            Config.initialSampleRate = Config.STATE_IDLE;
        } else if (saveRdFile) {
            Config.initialSampleRate = Config.STATE_RUNNING;
        }

    }
    /**
     * 是否开启绝对零电平处理
     *
     * @param zero true开启，false不开启
     */
    public static void setAbsZero(boolean zero) {
        Logger.debug(TAG," call setAbsZero(" + zero + ") ");

        Config.isRunning = zero;
    }

    /**
     * 发命令时是否加前缀标记
     *
     * @param hasPrefix true加前缀，false不加
     */
    public static void setCmdPrefix(boolean hasPrefix) {
        Logger.debug(TAG," call setCmdPrefix(" + hasPrefix + ") ");

        // decodeFromFile turns this flag off for its own exchange and restores it afterwards.
        Config.ENABLE_TIMING = hasPrefix;
    }

    /**
     * 是否修复wave格式
     *
     * @param fix true修复，false不修复
     */
    public static void fixWave(boolean fix) {
        Logger.debug(TAG," call fixWave(" + fix + ") ");

        Config.isRecording = fix;
    }

    /**
     * 设置保存的录音文件类型
     *
     * @param type 文件类型
     */
    public static void setFileSaveMode(int type) {
        Logger.debug(TAG," call setFileSaveMode(" + type + ")");
        // Writes the same field as debugFile and debugModel, so whichever of these runs last
        // decides it.
        Config.initialSampleRate = type;
    }

    /**
     * 设置播放延时
     *
     * @param delay 延时
     */
    public static void setPlayDelay(int delay) {
        Config.retryCount = delay;
    }

    public static void setMaxAmplitude(int amplitude) {
        Logger.debug(TAG," call setMaxAmplitude(" + amplitude + ") ");

        // The short casts truncate values beyond 32767; for example 40000 gives a high level of
        // -25536 and a low level of 25536.
        WaveformGenerator.setHighLevel((short) amplitude);
        WaveformGenerator.setLowLevel((short) -amplitude);
    }

    /**
     * 采样率与波特率的组合是否可用
     */
    private static boolean isValidConfig(int sampleRate, int baudrate) {
        // Four pairs pass: baudrate 0 at 44100, 22050 or 11025 Hz, and baudrate 3 only at 44100
        // Hz; (22050, 3) fails on the last clause.
        return (baudrate == 0 || baudrate == 3)
                && (sampleRate == 44100 || sampleRate == 22050 || sampleRate == 11025)
                && (sampleRate == 44100 || baudrate != 3);
    }

    /**
     * @return SDK是否初始化成功
     */
    private static boolean isReady() {
        // Ready means exactly 1, which initSDK, initAudio and a successful changeSampleRate can
        // set.
        return status == 1;
    }
}
