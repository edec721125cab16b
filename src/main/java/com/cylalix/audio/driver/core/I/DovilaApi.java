/*
 * Static facade for a sound-based command channel. initSDK sets the baudrate, the sample rate and
 * the WaveEncoder frame lengths, then starts one shared DecodeManager. initAudio and uninitAudio
 * rebuild or release the AudioUtils playback and capture objects. transCommand sends bytes through
 * the driver and fills a response buffer. All state is static and shared by every caller: sdkReady
 * records a successful startDecoding, state holds the last status code, and transCommand proceeds
 * only when state is 1.
 */
package com.cylalix.audio.driver.core.I;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.I.capture.AudioSource;
import com.cylalix.audio.driver.core.I.decode.DecodeManager;
import com.cylalix.audio.driver.core.I.decode.WaveEncoder;
import com.cylalix.audio.driver.core.I.device.AudioUtils;
import com.cylalix.audio.driver.core.I.fileutils.FileUtilsBridge;
import com.cylalix.audio.driver.core.I.util.AudioConfig;
import com.cylalix.audio.driver.core.I.util.DataUtils;
import com.cylalix.audio.driver.core.I.util.Logger;

public class DovilaApi {

    private static final String TAG = "DovilaApi";

    /**
     * Set once startDecoding returns 1; after that, initSDK only switches the baudrate or sample
     * rate instead of starting again.
     */
    private static boolean sdkReady = false;
    /**
     * Re-entry guard used only by the three-argument initSDK.
     */
    private static boolean initializing = false;
    /**
     * Last status: 1 when ready, -4 after uninitAudio or a failed sample-rate change, otherwise
     * the startDecoding result. It starts at -9, so transCommand returns -9 before any init.
     */
    private static int state = -9;
    private static DecodeManager driver;

    /**
     * The one-argument initSDK uses this value without setting it. 44100 is the only rate that
     * supports baudrate 3.
     */
    private static int sampleRate = 44100;
    private static int baudrate;

    /**
     * Stores baudrate before applyLengths because setPreLength and setEndLength pick their
     * multiplier from the stored value. The DecodeManager is created once and reused by later
     * inits. When already ready, a different baudrate goes through changeBaudrate and the same
     * baudrate is ignored.
     */
    public static void initSDK(int baudrate) {
        Logger.logDebug(TAG, " call initSDK(" + baudrate + ") ");
        if (!sdkReady) {
            DovilaApi.baudrate = baudrate;
            applyLengths(baudrate);
            if (driver == null) {
                driver = new DecodeManager(sampleRate);
            }
            state = driver.startDecoding(baudrate, sampleRate);
            if (state == 1) {
                sdkReady = true;
            }
            Logger.logDebug(TAG, "init:" + sdkReady);
        } else {
            if (DovilaApi.baudrate != baudrate) {
                changeBaudrate(baudrate);
            }
        }
    }

    /**
     * Same flow as initSDK(int), but it also takes the sample rate and first sleeps a fixed 100
     * ms; an interrupt during the sleep is only printed. When already ready, baudrate and sample
     * rate are each changed only if they differ, and changeSampleRate releases the audio objects
     * first.
     */
    public static void initSDK(int bdr, int sampleRate) {
        Logger.logDebug(TAG, " call initSDK(" + bdr + "," + sampleRate + ") ");
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!sdkReady) {
            baudrate = bdr;
            applyLengths(bdr);
            DovilaApi.sampleRate = sampleRate;
            if (driver == null) {
                driver = new DecodeManager(DovilaApi.sampleRate);
            }
            state = driver.startDecoding(bdr, sampleRate);
            if (state == 1) {
                sdkReady = true;
            }
            Logger.logDebug(TAG, "init:" + sdkReady);
        } else {
            if (baudrate != bdr) {
                changeBaudrate(bdr);
            }
            if (DovilaApi.sampleRate != sampleRate) {
                changeSampleRate(sampleRate);
            }
        }
    }

    /**
     * Unlike the other overloads, this derives the WaveEncoder counts from AXLen through
     * configureFrames rather than from the stored SAMPLE_LEN values. The initializing flag is set
     * first, so any later call made while sdkReady is still false returns at once.
     */
    public static void initSDK(int sampleRate, int AXLen, int baudrate) {
        Logger.logDebug(TAG, " call initSDK(" + sampleRate + "," + AXLen + ", " + baudrate + ") ");
        if (!sdkReady) {
            if (initializing) {
                return;
            }
            initializing = true;
            DovilaApi.sampleRate = sampleRate;
            DovilaApi.baudrate = baudrate;
            if (driver == null) {
                driver = new DecodeManager(DovilaApi.sampleRate);
            }
            configureFrames(AXLen, baudrate);
            state = driver.startDecoding(baudrate, sampleRate);
            if (state == 1) {
                sdkReady = true;
            }
            Logger.logDebug(TAG, "init:" + sdkReady);
        } else {
            if (DovilaApi.baudrate != baudrate) {
                changeBaudrate(baudrate);
            }
        }
    }

    // 根据AXLen与解码规格计算前导与间隔长度
    private static void configureFrames(int AXLen, int baudrate) {
        // Baudrate 0 example with AXLen 100: extraA = 184 - 50 + 18 = 152, extraB = 14700 * 152 /
        // 3675 = 608, preamble 152, pause 184. AXLen is halved with integer division, so odd
        // values round down.
        if (baudrate == 0) {
            WaveEncoder.extraA = 184 - AXLen / 2 + 18;
            WaveEncoder.extraB = 14700 * WaveEncoder.extraA / 3675;
            WaveEncoder.preambleCount = WaveEncoder.extraA;
            WaveEncoder.pauseCount = 184;
        } else if (baudrate == 3) {
            WaveEncoder.extraB = 735 - AXLen / 2 + 73;
            WaveEncoder.extraA = 3675 * WaveEncoder.extraB / 14700;
            WaveEncoder.preambleCount = WaveEncoder.extraB;
            WaveEncoder.pauseCount = 735;
        } else {
            return;
        }
    }

    /**
     * Re-applies the current SAMPLE_LEN_A and SAMPLE_LEN_B so that preambleCount and pauseCount
     * are recomputed for the stored baudrate. It must run after that field is updated.
     */
    private static void applyLengths(int baudrate) {
        Logger.logDebug(TAG, " call setEncodePreLength(" + baudrate + ") ");
        setPreLength(WaveEncoder.SAMPLE_LEN_A);
        setEndLength(WaveEncoder.SAMPLE_LEN_B);
    }

    public static void setInitBufferArgs(int retryCount) {
        Logger.logDebug(TAG, " call setInitBufferArgs(" + retryCount + ") ");
        AudioConfig.retryCount = retryCount;
    }


    public static void setAbsZero(boolean abseroEnable) {
        Logger.logDebug(TAG, " call setAbsZero(" + abseroEnable + ") ");
        AudioConfig.filterEnabled = abseroEnable;
    }

    public static void setCmdPrefix(boolean cmdPrefix) {
        Logger.logDebug(TAG, " call setCmdPrefix(" + cmdPrefix + ") ");
        AudioConfig.autoFlush = cmdPrefix;
    }

    public static void setMinAvailableAmplitude(int amplitude) {
        Logger.logDebug(TAG, " call setMinAvailableAmplitude(" + amplitude + ") ");
        AudioConfig.readTimeout = amplitude;
    }

    /**
     * Both flags select MODE_FILE and a single flag selects record or playback mode. With neither
     * flag set, defaultSourceType keeps its value.
     */
    public static void debugModel(boolean isDebug, boolean recordEnable, boolean soundBoxEnable) {
        Logger.logDebug(TAG, " call debugModel(" + isDebug + "," + recordEnable + "," + soundBoxEnable + ") ");
        AudioConfig.debugEnabled = isDebug;
        if (recordEnable && soundBoxEnable) {
            AudioConfig.defaultSourceType = AudioConfig.MODE_FILE;
        } else if (recordEnable) {
            AudioConfig.defaultSourceType = AudioConfig.MODE_RECORD;
        } else if (soundBoxEnable) {
            AudioConfig.defaultSourceType = AudioConfig.MODE_PLAYBACK;
        }
    }


    public static void debugModel(boolean isDebug) {
        AudioConfig.debugEnabled = isDebug;
    }

    public static void setFileSaveMode(int fileSaveMode) {
        Logger.logDebug(TAG, " call setFileSaveMode(" + fileSaveMode + ")");
        AudioConfig.defaultSourceType = fileSaveMode;
    }


    /**
     * Chooses the source mode the same way as debugModel, and also stores the path in
     * DataUtils.lastDump.
     */
    public static void debugFile(boolean isDebug, boolean recordEnable, boolean soundBoxEnable, boolean ultrasonicWaveEnable, String ultrasonicWavePath) {
        Logger.logDebug(TAG, " call debugModel(" + isDebug + "," + recordEnable + "," + soundBoxEnable + "," + ultrasonicWaveEnable + "," + ultrasonicWavePath + ") ");
        AudioConfig.debugEnabled = isDebug;
        if (recordEnable && soundBoxEnable) {
            AudioConfig.defaultSourceType = AudioConfig.MODE_FILE;
        } else if (recordEnable) {
            AudioConfig.defaultSourceType = AudioConfig.MODE_RECORD;
        } else if (soundBoxEnable) {
            AudioConfig.defaultSourceType = AudioConfig.MODE_PLAYBACK;
        }

        DataUtils.lastDump = ultrasonicWavePath;

    }

    /**
     * Acts only after a successful initSDK. It rebuilds the released audio objects and marks state
     * ready again, so transCommand works once more after uninitAudio.
     */
    public static void initAudio() {
        Logger.logDebug(TAG, " call initAudio()");
        if (sdkReady) {
            Logger.logDebug(TAG, "Do initSDK!");
            AudioUtils.startAll();
            state = 1;
        }
    }

    /**
     * Releases the audio objects, zeroes the driver's retriesLeft and sets state to -4, so
     * transCommand returns -4 until initAudio runs. Does nothing before initSDK has succeeded.
     */
    public static void uninitAudio() {
        Logger.logDebug(TAG, " call uninitAudio()");
        if (sdkReady) {
            Logger.logDebug(TAG, "Do uninitSDK!");
            AudioUtils.stopAll();
            driver.retriesLeft = 0;
            // Backdates lastTimestamp by writeTimeout, so elapsedRealtime() minus lastTimestamp
            // already equals that timeout right after this call.
            AudioUtils.lastTimestamp = SystemClock.elapsedRealtime() - AudioConfig.writeTimeout;
            state = -4;
        }
    }

    public static void fixWave(boolean recording) {
        Logger.logDebug(TAG, " call fixWave(" + recording + ") ");
        AudioConfig.recording = recording;
    }

    public static void setPlayDelay(int counter) {
        AudioConfig.counter = counter;
    }

    /**
     * 发送命令并接收响应
     *
     * @param sendData 发送命令
     * @param size     发送数据长度
     * @param recvData 接收数据
     * @return 接收命令长度
     */
    public static int transCommand(byte[] sendData, int size, byte[] recvData) {
        Logger.logDebug(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        // Passes baudrate 0 to the support check, so this overload passes it at any of the three
        // supported sample rates.
        return transCommand(sendData, size, recvData, 0, 3000);

    }

    public static int transCommand(byte[] send, int len, byte[] recv, int baudrate) {
        return transCommand(send, len, recv, baudrate, 3000);
    }

    /**
     * Synchronized on the class, so commands run one at a time and exclude changeSampleRate and
     * changeBaudrate. Returns the current state when not ready, -5 for an unsupported sample-rate
     * and baudrate pair, and otherwise the driver's result. The baudrate argument feeds only
     * isSupported; sendCommand gets the stored baudrate and a fixed 3000.
     */
    private static synchronized int transCommand(byte[] sendData, int size, byte[] recvData, int baudrate,
                                                 long timeout) {
        Logger.logDebug(TAG, " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");

        if (!isReady()) {
            return state;
        }
        if (!isSupported(DovilaApi.sampleRate, baudrate)) {
            return -5;
        }

        // Dumps the whole sendData array, not just its first size bytes.
        Logger.logDebug(TAG, "send->" + DataUtils.toHex(sendData, sendData.length));
        int retCode = driver.sendCommand(sendData, size, recvData, DovilaApi.baudrate, 3000);
        Logger.logDebug(TAG, "receive->" + DataUtils.toHex(recvData, retCode));

        return retCode;
    }

    /**
     * Releases audio through uninitAudio first, then stores the new sampleRate before asking the
     * driver, so the rate is kept even when the change fails. state becomes 1 on success and -4 on
     * failure. With no driver, false is returned.
     */
    public static synchronized boolean changeSampleRate(int s) {
        Logger.logDebug(TAG, " call changeSampleRate(" + s + ")");
        uninitAudio();
        if (driver != null) {
            sampleRate = s;
            if (driver.changeSampleRate(baudrate, sampleRate) == 1) {
                state = 1;
                return true;
            } else {
                state = -4;
                return false;
            }
        }
        return false;
    }


    /**
     * 切换解码规格
     *
     * @param baudrate 解码规格
     * @return true：切换成功， false：切换失败
     */
    public static synchronized boolean changeBaudrate(int baudrate) {
        Logger.logDebug(TAG, " call changeBaudrate(" + baudrate + ")");
        // The stored baudrate and frame lengths change only when the driver accepts the new spec;
        // otherwise the old values stay.
        if (driver != null) {
            if (driver.changeBaudrate(baudrate, sampleRate)) {
                DovilaApi.baudrate = baudrate;
                applyLengths(baudrate);
                return true;
            }
        }
        return false;
    }

    public static void registerFileUtils(Class<?> clazz) {
        Logger.logDebug(TAG, " call registerFileUtils(" + clazz + ")");
        FileUtilsBridge.register(clazz);

    }


    /**
     * Readiness depends on the state code alone, not on sdkReady.
     */
    private static boolean isReady() {
        return state == 1;
    }

    public static void setEndLength(int frameLen) {
        Logger.logDebug(TAG, " call setEndLength(" + frameLen + ") ");
        WaveEncoder.SAMPLE_LEN_B = frameLen;
        // Scales frameLen as a percentage of 184 samples at baudrate 0 or 735 samples at baudrate
        // 3; for example, 50 gives 92 or 367. Other baudrates only store SAMPLE_LEN_B.
        if (baudrate == 0) {
            WaveEncoder.pauseCount = frameLen * 184 / 100;
        } else if (baudrate == 3) {
            WaveEncoder.pauseCount = frameLen * 735 / 100;
        } else {
            return;
        }
    }

    public static void setPreLength(int preLength) {
        Logger.logDebug(TAG, " call setPreLength(" + preLength + ") ");
        WaveEncoder.SAMPLE_LEN_A = preLength;
        // Same scaling for the preamble: 200 gives 368 at baudrate 0 and 1470 at baudrate 3.
        if (baudrate == 0) {
            WaveEncoder.preambleCount = preLength * 184 / 100;
        } else if (baudrate == 3) {
            WaveEncoder.preambleCount = preLength * 735 / 100;
        } else {
            return;
        }

    }


    /**
     * 是否支持传入的采样率与解码规格
     *
     * @param sampleRate 音频采样率，支持44100,22050,11025
     * @param baudrate   解码规格，支持0与3，其中3仅在44100下支持
     * @return true：支持，false：不支持
     */
    private static boolean isSupported(int sampleRate, int baudrate) {
        if (baudrate != 3 && baudrate != 0) {
            return false;
        }
        if ((sampleRate != 44100) && (sampleRate != 22050) && (sampleRate != 11025)) {
            return false;
        }
        boolean ret = true;
        // Examples: (44100, 3) and (11025, 0) pass, while (22050, 3) fails here.
        if ((sampleRate != 44100) && (baudrate == 3)) {
            ret = false;
        }
        return ret;
    }

    public static void setTimeOut(int timeOut) {
        Logger.logDebug(TAG, " call setTimeOut(" + timeOut + ")");
        AudioConfig.writeTimeout = timeOut;
    }

    public static void setInitTrackBufferArgs(int threadCount) {
        Logger.logDebug(TAG, " call setInitTrackBufferArgs(" + threadCount + ") ");
        AudioConfig.threadCount = threadCount;
    }

    /**
     * Sets symmetric levels, so 20000 gives +20000 and -20000. The short casts wrap any value
     * outside the 16-bit range.
     */
    public static void setMaxAmplitude(int maxAmplitude) {
        Logger.logDebug(TAG, " call setMaxAmplitude(" + maxAmplitude + ") ");
        WaveEncoder.setHighLevel((short) maxAmplitude);
        WaveEncoder.setLowLevel((short) -maxAmplitude);
    }

    public static String getSdkVersion() {
        return "V3.00.00.R3430";
    }


    /**
     * Switches the source to type 1 over the opened file, sends a one-byte command through
     * transCommand, then returns the source to type 0. autoFlush is saved and turned off for the
     * call, and restored only if it was on before.
     */
    public static int decodeFromFile(String path, byte[] data) {
        byte[] header = new byte[1];
        // 解码期间临时关闭命令前缀，结束后恢复
        boolean isEnable = false;
        if (AudioConfig.autoFlush) {
            isEnable = true;
            AudioConfig.autoFlush = false;
        }
        AudioSource.openFile(path);
        AudioSource.setSourceType(1);
        int ret = transCommand(header, 1, data);
        if (isEnable) {
            AudioConfig.autoFlush = true;
        }
        AudioSource.setSourceType(0);
        return ret;
    }
}
