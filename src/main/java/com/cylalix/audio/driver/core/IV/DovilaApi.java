/*
 * Static facade for an audio-channel driver. One of the initSDK overloads builds a DecodeManager
 * at the chosen sample rate, stores the baud rate, sets the WaveformGenerator frame lengths and
 * starts decoding, and only a start result of 1 marks the SDK initialized. transCommand then sends
 * a command through the driver and fills the response buffer, and it only does so while state is
 * 1. uninitAudio and initAudio release and restart audio through AudioUtils, moving state between
 * -4 and 1, while changeSampleRate and changeBaudrate reconfigure an existing driver. The
 * remaining setters write values straight into shared static fields of Config and
 * WaveformGenerator that the driver and waveform code read.
 */
package com.cylalix.audio.driver.core.IV;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.IV.audio.AudioUtils;
import com.cylalix.audio.driver.core.IV.common.ByteUtils;
import com.cylalix.audio.driver.core.IV.common.Config;
import com.cylalix.audio.driver.core.IV.common.Logger;
import com.cylalix.audio.driver.core.IV.input.AudioSource;
import com.cylalix.audio.driver.core.IV.reflect.ReflectFileUtils;
import com.cylalix.audio.driver.core.IV.decode4.DecodeManager;
import com.cylalix.audio.driver.core.IV.decode4.WaveformGenerator;

public class DovilaApi {
    private static final String TAG = "DovilaApi";
    /**
     * Created by the first initSDK call that finds it null and reused afterwards; changeSampleRate
     * and changeBaudrate return false while it is null.
     */
    private static DecodeManager driver;
    /**
     * Only 0 and 3 pass isValidConfig, and setPreLength and setEndLength scale lengths from this
     * field, so it must be assigned before they run.
     */
    private static int baudrate;
    /**
     * Used by initSDK(int), which takes no rate, so it is 44100 unless an earlier call stored
     * another rate.
     */
    private static int sampleRate = 44100;
    /**
     * Set by the frame-size overload of initSDK and never cleared in this class, so that overload
     * attempts startup at most once.
     */
    private static boolean initStarted = false;
    /**
     * Becomes true only when startDecoding returns 1; after that, initSDK calls only switch baud
     * rate or sample rate.
     */
    private static boolean initialized = false;
    //1为初始化状态，-4为音频已释放或出错
    private static int state = -9;

    //SDK进入初始化状态，启动driver
    public static void initSDK(int samplerates, int frameSize, int baudrate) {
        // Unlike the other overloads, this one derives frame lengths from frameSize through
        // adaptForManuallySetFrameSize instead of applyEncodeLengths. Once initialized, it does
        // not compare sample rates.
        Logger.debug(TAG, " call initSDK(" + samplerates + "," + frameSize + ", " + baudrate + ") ");
        if (!initialized) {
            if (!initStarted) {//在SDK没正式初始化完成之前，跳过其他线程调用此方法
                initStarted = true;
                DovilaApi.baudrate = baudrate;
                sampleRate = samplerates;
                if (driver == null) {
                    driver = new DecodeManager(sampleRate);
                }
                // Runs before startDecoding so the driver starts with the lengths derived from
                // frameSize.
                adaptForManuallySetFrameSize(frameSize, baudrate);
                //启动driver
                state = driver.startDecoding(baudrate, samplerates);
                if (state == 1) {
                    initialized = true;
                }
                Logger.debug(TAG, "init:" + initialized);
            }
        } else {
            if (DovilaApi.baudrate != baudrate) {
                changeBaudrate(baudrate);
            }
        }
    }

    //SDK进入初始化状态，启动driver
    public static void initSDK(int baudrate, int samplerates) {
        Logger.debug(TAG, " call initSDK(" + baudrate + "," + samplerates + ") ");
        try {
            // Every call to this overload waits 100 ms before checking state, including calls that
            // change nothing.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!initialized) {
            DovilaApi.baudrate = baudrate;
            // applyEncodeLengths reaches setPreLength and setEndLength, which read
            // DovilaApi.baudrate, so the field is assigned first.
            applyEncodeLengths(baudrate);
            sampleRate = samplerates;
            if (driver == null) {
                driver = new DecodeManager(sampleRate);
            }
            //启动driver
            state = driver.startDecoding(baudrate, samplerates);
            if (state == 1) {
                initialized = true;
            }
            Logger.debug(TAG, "init:" + initialized);
        } else {
            if (DovilaApi.baudrate != baudrate) {
                changeBaudrate(baudrate);
            }
            // A different rate releases audio and reconfigures the driver through
            // changeSampleRate.
            if (sampleRate != samplerates) {
                changeSampleRate(samplerates);
            }
        }
    }

    //SDK进入初始化状态，启动driver
    public static void initSDK(int baudrate) {
        Logger.debug(TAG, " call initSDK(" + baudrate + ") ");
        if (!initialized) {
            DovilaApi.baudrate = baudrate;
            applyEncodeLengths(baudrate);
            // Both the driver and startDecoding use the stored sampleRate: 44100 by default, or a
            // rate kept from an earlier initSDK call.
            if (driver == null) {
                driver = new DecodeManager(sampleRate);
            }
            //启动driver
            state = driver.startDecoding(baudrate, sampleRate);
            if (state == 1) {
                initialized = true;
            }
            Logger.debug(TAG, "init:" + initialized);
        } else {
            if (DovilaApi.baudrate != baudrate) {
                changeBaudrate(baudrate);
            }
        }
    }

    /**
     * Re-applies the current leadInUnits and spareUnits so that preambleUnits and gapUnits are
     * rescaled for the stored baud rate; the parameter is only logged.
     */
    private static void applyEncodeLengths(int baudrate) {
        Logger.debug(TAG, " call setEncodePreLength(" + baudrate +") ");
        setPreLength(WaveformGenerator.leadInUnits);
        setEndLength(WaveformGenerator.spareUnits);
    }

    //是否处于初始化状态 judge the state of SDK.
    private static boolean isInitialized() {
        // Checks state rather than initialized, so after uninitAudio sets state to -4, commands
        // are refused even though initialized stays true.
        return state == 1;
    }

    /**
     * 提供给用户手动改变数据帧的大小，通过设置数据帧里第一组数据有效数据前的前导零和保留零的大小进行调整。
     */
    private static void adaptForManuallySetFrameSize(int preLength, int baudrate){
        if (baudrate == 0) {
            int advancePreLength = preLength / 2;
            WaveformGenerator.extraUnits = 184 - advancePreLength + 18;
            WaveformGenerator.errorUnits = WaveformGenerator.extraUnits * 14700 / 3675;
            WaveformGenerator.preambleUnits = WaveformGenerator.extraUnits;
            WaveformGenerator.gapUnits = 184;
        }else if (baudrate == 3) {
            int advancePreLength = preLength / 2;
            WaveformGenerator.errorUnits = 735 - advancePreLength + 73;
            WaveformGenerator.extraUnits = WaveformGenerator.errorUnits * 3675 / 14700;
            WaveformGenerator.preambleUnits = WaveformGenerator.errorUnits;
            WaveformGenerator.gapUnits = 735;
        }
    }

    /**
     * Example: (44100, 3) and (11025, 0) pass, (22050, 3) fails because baud rate 3 needs 44100,
     * and any baud rate other than 0 or 3 fails.
     */
    private static boolean isValidConfig(int sampleRate, int baudrate) {
        if (baudrate != 3 && baudrate != 0) {
            return false;
        }
        if (sampleRate != 44100 && sampleRate != 22050 && sampleRate != 11025) {
            return false;
        }
        //波特率3只支持44100采样率
        return sampleRate == 44100 || baudrate != 3;
    }

    /**
     * Always validates against baud rate 0 with a 3000 ms timeout.
     */
    public static int transCommand(byte[] command, int lenOfCommand, byte[] respond) {
        Logger.debug(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        return transCommand(command, lenOfCommand, respond, 0, 3000L);
    }

    public static int transCommand(byte[] cmd, int cmdLen, byte[] respond, int baudrate) {
        return transCommand(cmd, cmdLen, respond, baudrate, 3000L);
    }

    //receive the response of command
    private static synchronized int transCommand(byte[] cmd, int cmdLen, byte[] respond, int baudrate, long timeout) {
        // Synchronized on the class, so only one command exchange runs at a time. When not
        // initialized, the call returns the stored state code, such as the initial -9 or -4 after
        // uninitAudio. It returns -5 for an unsupported rate pair, and otherwise the length
        // reported by sendCommand.
        Logger.debug(TAG, " call transCommand(byte[] cmd, int cmdLen," +
                "byte[] resBuf, int baudrate, long timeout)");
        int len = 0;
        if (!isInitialized()) {
            return state;
        } else if (!isValidConfig(sampleRate, baudrate)) {
            return -5;
        } else {
            Logger.debug(TAG, "send->" + ByteUtils.toHex(cmd, cmd.length));
            len = driver.sendCommand(cmd, cmdLen, respond, DovilaApi.baudrate, 3000);
            Logger.debug(TAG, "receive->" + ByteUtils.toHex(respond, len));
            return len;
        }
    }

    //将提供的文件里的数据转发出去
    // or we can say:replace the values of cmd with specified file content,then forward to devices.
    public static int decodeFromFile(String filePath, byte[] respond) {
        // care records whether AGC was on so it is restored only in that case; cmd is just a
        // one-byte placeholder for transCommand.
        int care = 0;
        byte[] cmd= new byte[1];
        if (Config.enableAgc) {
            Config.enableAgc = false;
            care = 1;
        }
        AudioSource.setFilePath(filePath);
        AudioSource.setMode(1);
        //数据被替换成了由文件提供的数据
        int len = transCommand(cmd, 1, respond);

        if (care == 1) {
            Config.enableAgc = true;
        }
        // Mode is reset to 0 whatever transCommand returned, so later transCommand calls run with
        // mode 0 again.
        AudioSource.setMode(0);
        return len;
    }

    //释放音频后以新的采样率重新配置driver
    public static synchronized boolean changeSampleRate(int newSampleRate) {
        Logger.debug(TAG, " call changeSampleRate(" + newSampleRate + ")");
        // Audio is released first. State ends as 1 when the driver returns 1, or as -4 otherwise.
        // With no driver the call returns false and leaves sampleRate unchanged.
        uninitAudio();
        if (driver != null) {
            sampleRate = newSampleRate;
            int ret = driver.changeSampleRate(baudrate, sampleRate);
            if (ret == 1) {
                state = 1;
                return true;
            }
            state = -4;
        } else {
            return false;
        }
        return false;
    }

    public static synchronized boolean changeBaudrate(int baudrate) {
        Logger.debug(TAG, " call changeBaudrate(" + baudrate + ")");
        if (driver != null) {
            // The stored baud rate changes only when the driver accepts it, and applyEncodeLengths
            // runs after the assignment because the length setters scale by the stored value.
            if (driver.changeBaudrate(baudrate, sampleRate)) {
                DovilaApi.baudrate = baudrate;
                applyEncodeLengths(baudrate);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /* register FileUtils */
    public static void registerFileUtils(Class clazz) {
        Logger.debug(TAG, " call registerFileUtils(" + clazz + ")");
        ReflectFileUtils.register(clazz);
    }

    public static void initAudio() {
        Logger.debug(TAG, " call initAudio()");
        // Does nothing before a successful initSDK; afterwards state becomes 1 whatever
        // AudioUtils.start returns.
        if (initialized) {
            Logger.debug(TAG, "Do initSDK!");
            AudioUtils.start();
            state = 1;
        }
    }

    public static void uninitAudio() {
        Logger.debug(TAG, " call uninitAudio()");
        if (initialized) {
            Logger.debug(TAG, "Do uninitSDK!");
            AudioUtils.stop();
            // Clears the driver's retry counter and backdates lastTimestamp by
            // Config.writeTimeout, so the time elapsed since it already equals that timeout.
            driver.retriesLeft = 0;
            AudioUtils.lastTimestamp = SystemClock.elapsedRealtime() - Config.writeTimeout;
            state = -4;
        }
    }

    public static void setCmdPrefix(boolean enabled) {
        Logger.debug(TAG, " call setCmdPrefix(" + enabled + ") ");
        Config.enableAgc = enabled;
    }

    public static void setAbsZero(boolean muted) {
        Logger.debug(TAG, " call setAbsZero(" + muted + ") ");
        Config.muted = muted;
    }

    public static void setPreLength(int preCount) {
        Logger.debug(TAG, " call setPreLength(" + preCount + ") ");

        // Example: preCount 50 gives preambleUnits 50*184/100 = 92 at baud rate 0, or 36750/100 =
        // 367 at baud rate 3; any other stored baud rate only records leadInUnits.
        WaveformGenerator.leadInUnits = preCount;
        if (baudrate == 0) {
            WaveformGenerator.preambleUnits = preCount * 184 / 100;
        } else if (baudrate == 3) {
            WaveformGenerator.preambleUnits = preCount * 735 / 100;
        }
    }

    public static void setEndLength(int spareCount) {
        Logger.debug(TAG, " call setEndLength(" + spareCount + ") ");

        // Same scaling as setPreLength: spareCount 100 gives gapUnits 184 at baud rate 0 and 735
        // at baud rate 3.
        WaveformGenerator.spareUnits = spareCount;
        if (baudrate == 0) {
            WaveformGenerator.gapUnits = spareCount * 184 / 100;
        } else if (baudrate == 3) {
            WaveformGenerator.gapUnits = spareCount * 735 / 100;
        }
    }

    //设置驱动内部录音buffer大小（单位KB）
    public static void setInitBufferArgs(int size) {
        Logger.debug(TAG, " call setInitBufferArgs("+ size + ") ");
        // AudioUtils.createRecord reads this each time a recorder is created and uses
        // bufferCount*1024 bytes as the minimum record buffer.
        Config.bufferCount = size;
    }

    //设置驱动音频播放buffer大小（最小buffer大小的倍数）
    public static void setInitTrackBufferArgs(int size) {
        Logger.debug(TAG, " call setInitTrackBufferArgs("+ size + ") ");
        // AudioUtils.createTrack multiplies the AudioTrack minimum buffer size by this value.
        Config.channelCount = size;
    }

    //设置发送端音量强度（最大波峰电压）
    public static void setMaxAmplitude(int strength) {
        Logger.debug(TAG, " call setMaxAmplitude(" + strength + ") ");
        // The short cast keeps the low 16 bits, so values above 32767 wrap; a strength of 20000
        // gives levels of +20000 and -20000.
        WaveformGenerator.setHighLevel((short) strength);
        WaveformGenerator.setLowLevel((short) -strength);
    }

    //波振幅在该值以上视为有信号，否则为无信号
    public static void setMinAvailableAmplitude(int threshold) {
        Logger.debug(TAG, " call setMinAvailableAmplitude(" + threshold + ") ");
        Config.readTimeout = threshold;
    }

    //设置超时时间
    public static void setTimeOut(int timeWindow) {
        Logger.debug(TAG, " call setTimeOut(" + timeWindow + ")");
        Config.writeTimeout = timeWindow;
    }

    //设置播放延时
    public static void setPlayDelay(int retryCount) {
        Config.retryCount = retryCount;
    }

    //循环播放一帧数据，停止循环时需要设置该属性为false
    public static void fixWave(boolean shouldLoop) {
        Logger.debug(TAG, " call fixWave(" + shouldLoop + ") ");
        Config.looping = shouldLoop;
    }

    //设置调试模式、文件保存模式及保存目录
    public static void debugFile(boolean shouldDebug, boolean enableFixedWave, boolean shouldSaveInMem, boolean needSeg, String directory) {
        Logger.debug(TAG, " call debugModel(" + shouldDebug + "," + enableFixedWave + "," + shouldSaveInMem + "," +needSeg+","+directory + ") ");
        Config.debug = shouldDebug;
        // Both flags give STATE_PLAYING, fixed wave alone gives STATE_IDLE and save-in-memory
        // alone gives STATE_RECORDING; with neither flag, initialState is left as it was.
        if (enableFixedWave && shouldSaveInMem) {
            Config.initialState = Config.STATE_PLAYING;
        } else if (enableFixedWave) {
            Config.initialState = Config.STATE_IDLE;
        } else if (shouldSaveInMem) {
            Config.initialState = Config.STATE_RECORDING;
        }
        ByteUtils.lastHex = directory;
    }

    public static void debugModel(boolean shouldDebug, boolean enableFixedWave, boolean shouldSaveInMem) {
        Logger.debug(TAG, " call debugModel(" + shouldDebug + "," + enableFixedWave + "," + shouldSaveInMem + ") ");
        Config.debug = shouldDebug;
        // Same mapping as debugFile, without storing a directory.
        if (enableFixedWave && shouldSaveInMem) {
            Config.initialState = Config.STATE_PLAYING;
        } else if (enableFixedWave) {
            Config.initialState = Config.STATE_IDLE;
        } else if (shouldSaveInMem) {
            Config.initialState = Config.STATE_RECORDING;
        }
    }

    public static void debugModel(boolean shouldDebug) {
        Config.debug = shouldDebug;
    }

    //设置调试文件的保存模式
    public static void setFileSaveMode(int mode) {
        Logger.debug(TAG, " call setFileSaveMode(" + mode + ")");
        // Overrides whatever debugFile or debugModel chose for initialState.
        Config.initialState = mode;
    }

    public static String getSdkVersion() {
        return "V3.00.00.R3430";
    }
}
