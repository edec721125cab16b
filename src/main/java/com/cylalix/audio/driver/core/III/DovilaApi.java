/*
 * Exposes a static facade that configures and drives an audio command link through one shared
 * DecodeManager, which sends a command and fills a response buffer. initSDK creates and opens that
 * DecodeManager, and only an open result of 1 marks the SDK initialized and ready. transCommand
 * refuses to run unless state is 1, returning the stored state or -5 instead. Baud rate changes
 * also recompute the PulseEncoder frame lengths from the stored unscaled initialBits and
 * resetBits. Most other setters write straight into static fields of AudioConfig and PulseEncoder,
 * so they affect every later call, while uninitAudio and initAudio stop and restart the audio
 * devices without clearing the initialized flag.
 */
package com.cylalix.audio.driver.core.III;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.III.audio.AudioUtils;
import com.cylalix.audio.driver.core.III.codec.DecodeManager;
import com.cylalix.audio.driver.core.III.codec.PulseEncoder;
import com.cylalix.audio.driver.core.III.input.AudioSource;
import com.cylalix.audio.driver.core.III.reflect.ReflectFileUtils;
import com.cylalix.audio.driver.core.III.util.AudioConfig;
import com.cylalix.audio.driver.core.III.util.ByteUtils;
import com.cylalix.audio.driver.core.III.util.Logger;

public class DovilaApi {
    private static final String TAG = "DovilaApi";
    /**
     * Created by the first initSDK call that runs while initialized is false, and reused after
     * that; while it is null, changeBaudrate returns false and changeSampleRate changes nothing.
     */
    private static DecodeManager transceiver;
    /**
     * Stored baud rate; setPreLength and setEndLength only rescale lengths when it is 0 or 3, and
     * leave PulseEncoder untouched for any other value.
     */
    private static int baudRate = 0;
    private static boolean initialized = false;
    /**
     * Set by the first three-argument initSDK before it opens the DecodeManager, so that overload
     * attempts the open at most once, even when the open fails.
     */
    private static boolean multiInitDone = false;
    // SDK状态：1 表示就绪，其余为错误码
    private static int state = -9;
    /**
     * Shared by all overloads; the default 44100 is what the one-argument initSDK opens with and
     * what transCommand validates against until another rate is set.
     */
    private static int sampleRate = 44100;

    public static String getSdkVersion() {
        return "V3.00.00.R3430";
    }

    /**
     * Picks the session the same way as the three-argument debugModel, and also stores the label
     * in ByteUtils.label.
     */
    public static void debugFile(boolean paramBoolean, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, String paramString) {
        Logger.logDebug(TAG, " call debugModel(" + paramBoolean + "," + paramBoolean2 + "," + paramBoolean3 + "," + paramBoolean4 + "," + paramString + ") ");
        AudioConfig.DEBUG = paramBoolean;
        if (paramBoolean2 && paramBoolean3) {
            AudioConfig.defaultSession = AudioConfig.MODE_TEST;
        } else if (paramBoolean2) {
            AudioConfig.defaultSession = AudioConfig.MODE_PLAY;
        } else if (paramBoolean3) {
            AudioConfig.defaultSession = AudioConfig.MODE_RECORD;
        }
        ByteUtils.label = paramString;
    }

    /**
     * 设置是否开启调试模式
     *
     * @param enable true 开启调试
     */
    public static void debugModel(boolean enable) {
        AudioConfig.DEBUG = enable;
    }
    /**
     * 设置是否开启调试模式及声音文件的保存模式
     */
    public static void debugModel(boolean paramBoolean1, boolean modelTest, boolean neededRecord) {
        Logger.logDebug(TAG, " call debugModel(" + paramBoolean1 + "," + modelTest + "," + neededRecord + ") ");
        AudioConfig.DEBUG = paramBoolean1;
        // Both flags select MODE_TEST, and either flag alone selects MODE_PLAY or MODE_RECORD;
        // when both are false, defaultSession keeps its previous value.
        if (modelTest && neededRecord) {
            AudioConfig.defaultSession = AudioConfig.MODE_TEST;
        } else if (modelTest) {
            AudioConfig.defaultSession = AudioConfig.MODE_PLAY;
        } else if (neededRecord) {
            AudioConfig.defaultSession = AudioConfig.MODE_RECORD;
        }
    }
    /**
     * 改变波特率
     *
     * @param paramInt 波特率
     */
    public static synchronized boolean changeBaudrate(final int paramInt) {
        Logger.logDebug(TAG, " call changeBaudrate(" + paramInt + ")");
        if (transceiver != null) {
            // baudRate is stored and the frame lengths rescaled only after the DecodeManager
            // accepts the rate; applyLengths must follow the assignment because setPreLength and
            // setEndLength branch on the stored baudRate.
            boolean bol = transceiver.changeBaudrate(paramInt, sampleRate);
            if (bol) {
                baudRate = paramInt;
                applyLengths(baudRate);
            }
            return bol;
        }

        return false;
    }

    /**
     * Stops the audio devices first through uninitAudio, which drops state to -4 when initialized.
     * sampleRate is overwritten before the DecodeManager call, even if that call fails, and state
     * returns to 1 only on a result of 1; with no DecodeManager yet, it returns false and
     * sampleRate stays unchanged.
     */
    public static synchronized boolean changeSampleRate(final int paramInt) {
        Logger.logDebug(TAG, " call changeSampleRate(" + paramInt + ")");
        uninitAudio();
        if (transceiver != null) {
            sampleRate = paramInt;
            int bol = transceiver.changeSampleRate(baudRate, sampleRate);

            if (bol == 1) {
                state = 1;
                return true;
            } else {
                state = -4;
            }

        }
        return false;
    }
    /**
     * 解码一个文件
     *
     * @param fileName 音频文件路径
     * @param responseBuf 解码结果
     * @return 解码结果长度或错误码
     */
    public static int decodeFromFile(final String fileName, final byte[] responseBuf) {
        // Records whether autoGain was on, so that only a flag this method cleared gets restored.
        boolean bol = false;
        // transCommand needs a command array, so a one-byte placeholder is passed while the file
        // is open and AudioSource is set to type 1.
        byte[] temp = new byte[1];
        if (AudioConfig.autoGain) {//解码文件时暂时关闭指令前缀
            AudioConfig.autoGain = false;
            bol = true;
        }
        AudioSource.openFile(fileName);
        AudioSource.setSourceType(1);
        int r = transCommand(temp, temp.length, responseBuf);
        if (bol) {
            AudioConfig.autoGain = true;
        }
        // Source type goes back to 0 whatever transCommand returned; the result is its length or
        // error code, for example the stored state when the SDK is not ready.
        AudioSource.setSourceType(0);
        return r;
    }
    /**
     * 设置是否修正波形
     *
     * @param paramBoolean true 修正
     */
    public static void fixWave( boolean paramBoolean) {
        Logger.logDebug(TAG, " call fixWave(" + paramBoolean+ ") ");
        AudioConfig.noiseSuppression = paramBoolean;
    }
    public static void initAudio() {
        Logger.logDebug(TAG, " call initAudio()");
        // Acts only after a successful initSDK. Because uninitAudio leaves initialized true, this
        // re-initializes the released devices through AudioUtils.start and sets state to 1 without
        // checking start's result.
        if (initialized) {
            Logger.logDebug(TAG, "Do initSDK!");
            AudioUtils.start();
            state = 1;
        }
    }
    /**
     * 初始化 SDK包
     *
     * @param paramInt 波特率
     */
    public static void initSDK(final int paramInt) {
        Logger.logDebug(TAG, " call initSDK(" + paramInt + ") ");
        // Until an open returns 1, every call retries: it stores the baud rate, rescales the frame
        // lengths for it, and opens the DecodeManager at the current sampleRate, with state taking
        // open's result.
        if (!initialized) {
            baudRate = paramInt;
            applyLengths(baudRate);
            if (transceiver == null) {
                transceiver = new DecodeManager(sampleRate);
            }
            state = transceiver.open(paramInt, sampleRate);
            if (state==1){
                initialized = true;
            }
            Logger.logDebug(TAG, "init:" + initialized);
        } else {
            // Once initialized, only a different baud rate has any effect, and it goes through
            // changeBaudrate.
            if (baudRate != paramInt) {
                changeBaudrate(paramInt);
            }
        }
    }


    /**
     * 初始化 SDK包
     *
     * @param paramInt 波特率
     * @param sampleRate 采样率
     */
    public static void initSDK(final int paramInt,int sampleRate) {
        Logger.logDebug(TAG, " call initSDK(" + paramInt + "," + sampleRate + ") ");
        try {
            // Blocks the caller for 100 ms on every call, before any other work.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!initialized) {
            baudRate = paramInt;
            applyLengths(baudRate);
            // The parameter shadows the field, so the qualified name is needed to store it before
            // the DecodeManager is created with it.
            DovilaApi.sampleRate = sampleRate;
            if (transceiver == null) {
                transceiver = new DecodeManager(DovilaApi.sampleRate);
            }
            state = transceiver.open(paramInt, sampleRate);
            if (state==1){
                initialized = true;
            }
            Logger.logDebug(TAG, "init:" + initialized);
        } else {
            if (baudRate != paramInt) {
                changeBaudrate(paramInt);
            }
            // The baud rate is applied before the sample rate; changeSampleRate then stops the
            // audio devices and sets state from its own result.
            if (DovilaApi.sampleRate != sampleRate){
                changeSampleRate(sampleRate);
            }
        }
    }

    /**
     * 初始化模块,同时设置帧格式
     *
     * @param paramInt1 采样率，值是11025、22050和44100(Hz)中的任意一值
     * @param paramInt2 用于计算编码脉冲宽度的参数
     * @param paramInt3 波特率，支持0和3
     */
    public static void initSDK(final int paramInt1, final int paramInt2, final int paramInt3) {
        Logger.logDebug(TAG, " call initSDK(" + paramInt1 + "," + paramInt2 + ", " + paramInt3 + ") ");
        if (!initialized){
            // Only the first call of this overload ever runs the open. If that open does not
            // return 1, later calls to this overload do nothing while initialized stays false,
            // although the other overloads can still open.
            if (!multiInitDone) {
                multiInitDone = true;
                sampleRate = paramInt1;
                baudRate = paramInt3;
                if (transceiver==null){
                    transceiver = new DecodeManager(sampleRate);
                }
                // Frame lengths come directly from paramInt2 here rather than through
                // applyLengths, and they are set before open runs.
                applyFrameConfig(paramInt2, paramInt3);
                state = transceiver.open(paramInt3, paramInt1);
                if (state == 1){
                    initialized = true;
                }
                Logger.logDebug(TAG, "init:" + initialized);
            }
        }else{
            if (baudRate != paramInt3) {
                changeBaudrate(paramInt3);
            }
        }
    }

    /**
     * 注册文件工具类
     *
     * @param paramClass 工具类
     */
    public static void registerFileUtils(Class paramClass) {
        Logger.logDebug(TAG, " call registerFileUtils(" + paramClass + ")");
        ReflectFileUtils.register(paramClass);
    }
    /**
     * 设置是否使用绝对零点
     *
     * @param paramBoolean 开关
     */
    public static void setAbsZero(boolean paramBoolean) {
        Logger.logDebug(TAG, " call setAbsZero(" + paramBoolean + ") ");
        AudioConfig.keepAlive = paramBoolean;
    }

    /**
     * 设置发送指令前是否发送前缀
     *
     * @param paramBoolean true 发送 false不发送
     */
    public static void setCmdPrefix(boolean paramBoolean) {
        Logger.logDebug(TAG, " call setCmdPrefix(" + paramBoolean + ") ");
        AudioConfig.autoGain = paramBoolean;
    }

    /**
     * 设置编码的尾部长度
     *
     * @param paramInt 尾部长度
     */
    public static void setEndLength(final int paramInt) {
        Logger.logDebug(TAG, " call setEndLength(" + paramInt + ") ");
        // resetBits keeps the unscaled value so applyLengths can rescale it after a baud change.
        // idleBits is the value times 184 or 735 over 100: 100 at baud 0 gives 184, and 50 at baud
        // 3 gives 36750/100 = 367 after integer division.
        PulseEncoder.resetBits = paramInt;
        if (baudRate == 0) {
            PulseEncoder.idleBits = 184 * paramInt / 100;
        } else if (baudRate == 3) {
            PulseEncoder.idleBits = 735 * paramInt / 100;
        }
    }

    /**
     * 设置声音文件的保存模式：保存发送、接收或两者的声音
     *
     * @param paramInt 保存模式
     */
    public static void setFileSaveMode(int paramInt) {
        Logger.logDebug(TAG, " call setFileSaveMode(" + paramInt + ")");

        // Overwrites whatever session debugModel or debugFile chose; the int is stored without any
        // range check.
        AudioConfig.defaultSession = paramInt;
    }

    /**
     * 设置声音接收缓存的大小，单位kb
     */
    public static void setInitBufferArgs(int paramInt) {
        Logger.logDebug(TAG, " call setInitBufferArgs(" + paramInt + ") ");
        // AudioUtils.createRecord multiplies retryCount by 1024 to get the floor of the record
        // buffer, so a new value applies to the next recorder created.
        AudioConfig.retryCount = paramInt;
    }

    /**
     * 设置声音发送缓存相对于最小缓存的倍数
     */

    public static void setInitTrackBufferArgs(int paramInt) {
        Logger.logDebug(TAG, " call setInitTrackBufferArgs(" + paramInt + ") ");
        // AudioUtils.createTrack multiplies channelCount by AudioTrack's minimum buffer size to
        // size the track, so a new value applies to the next track created.
        AudioConfig.channelCount  = paramInt;
    }
    /**
     * 设置发送的最大幅值
     *
     * @param paramInt 最大幅值
     */
    public static void setMaxAmplitude(final int paramInt) {
        Logger.logDebug(TAG, " call setMaxAmplitude(" + paramInt + ") ");
        // The cast keeps only the low 16 bits, so 40000 becomes -25536; the low level is the
        // negated int cast separately, which gives 25536 in that case.
        PulseEncoder.setHighLevel((short) paramInt);
        PulseEncoder.setLowLevel((short) -paramInt);
    }

    /**
     * 设置最小可用幅值
     *
     * @param paramInt 幅值
     */
    public static void setMinAvailableAmplitude(int paramInt) {
        Logger.logDebug(TAG, " call setMinAvailableAmplitude(" + paramInt + ") ");
        AudioConfig.connectTimeout = paramInt;
    }

    public static void setPlayDelay(int paramInt) {
        AudioConfig.lastError = paramInt;
    }
    /**
     * 设置编码的侦头长度
     *
     * @param paramInt 侦头长度
     */
    public static void setPreLength(final int paramInt) {
        Logger.logDebug(TAG, " call setPreLength(" + paramInt + ") ");
        // initialBits keeps the unscaled value for applyLengths. preambleBits is the value times
        // 184 or 735 over 100 for baud 0 or 3, so 20 at baud 0 gives 3680/100 = 36; any other baud
        // leaves preambleBits as it was.
        PulseEncoder.initialBits = paramInt;
        if (baudRate == 0) {
            PulseEncoder.preambleBits = 184 * paramInt / 100;
        } else if (baudRate == 3) {
            PulseEncoder.preambleBits = 735 * paramInt / 100;
        }
    }
    /**
     * 等待返回的超时时间
     *
     * @param paramInt 超时时间
     */
    public static void setTimeOut(int paramInt) {
        Logger.logDebug(TAG, " call setTimeOut(" + paramInt + ")");
        // uninitAudio also uses readTimeout to move AudioUtils.lastTimestamp into the past.
        AudioConfig.readTimeout = paramInt;
    }
    /**
     * 发送指令
     * @param cmd         指令
     * @param cmdLength   指令长度
     * @param responseBuf 返回报文
     * @return 返回长度
     */
    public static int transCommand(final byte[] cmd, final int cmdLength, final byte[] responseBuf) {
        Logger.logDebug(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        // Passes 0 as the baud rate that isValidConfig checks, so the check passes whenever
        // sampleRate is 44100, 22050 or 11025.
        return transCommand(cmd, cmdLength, responseBuf, 0, 3000L);
    }

    /**
     * 发送指令
     *
     * @param cmd         指令
     * @param cmdLength   指令长度
     * @param responseBuf 返回报文
     * @param baudrate    波特率
     * @return 返回长度
     */
    public static int transCommand(final byte[] cmd, final int cmdLength, final byte[] responseBuf, final int baudrate) {
        return transCommand(cmd, cmdLength, responseBuf, baudrate, 3000L);
    }

    /**
     * 发送指令
     *
     * @param cmd         指令
     * @param cmdLength   指令长度
     * @param responseBuf 返回报文
     * @param baudrate    波特率
     * @param timeout     未使用
     * @return 返回长度
     */
    private synchronized static int transCommand(final byte[] cmd, final int cmdLength, final byte[] responseBuf, final int baudrate, long timeout) {
        Logger.logDebug(TAG, " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
        // When the SDK is not ready this returns -9 before any open, -4 after uninitAudio or a
        // failed sample rate change, or the error code of the last failed open.
        if (!isReady()) return state;
        // The baudrate argument is what gets validated against sampleRate; for example, 3 with
        // 22050 returns -5.
        if (!isValidConfig(sampleRate, baudrate)) return -5;
        Logger.logDebug(TAG, "send->" + ByteUtils.toHex(cmd, cmd.length));
        // The send uses the stored baudRate field and a fixed 3000, not the baudrate and timeout
        // arguments; n is both the returned length and the number of response bytes logged.
        int n = transceiver.sendCommand(cmd, cmdLength, responseBuf, baudRate, 3000);
        Logger.logDebug(TAG, "receive->" + ByteUtils.toHex(responseBuf, n));
        return n;
    }
    private static boolean isReady() {
        return state == 1;
    }

    /**
     * Re-runs both length setters with their own stored unscaled values so that preambleBits and
     * idleBits match the current baudRate; the argument is only logged.
     */
    private static void applyLengths(int paramInt) {
        Logger.logDebug(TAG, " call setEncodePreLength(" + paramInt + ") ");
        setPreLength(PulseEncoder.initialBits);
        setEndLength(PulseEncoder.resetBits);
    }

    /**
     * For baud 0 with paramInt1 20: counter = 184 - 10 + 18 = 192, flag = 192 * 14700 / 3675 =
     * 768, preambleBits = 192 and idleBits = 184. For baud 3 with 20: flag = 735 - 10 + 73 = 798,
     * counter = 798 * 3675 / 14700 = 199 after truncation, preambleBits = 798 and idleBits = 735.
     * paramInt1 / 2 truncates odd values, and any other baud leaves PulseEncoder unchanged.
     */
    private static void applyFrameConfig(int paramInt1, int paramInt2) {
        switch (paramInt2) {
            case 0 :
                PulseEncoder.flag = (184 - paramInt1/2 + 18) * 14700 / 3675;
                PulseEncoder.counter = 184 - paramInt1/2 + 18;
                PulseEncoder.preambleBits = PulseEncoder.counter;
                PulseEncoder.idleBits = 184;
                break;
            case 3 :
                PulseEncoder.counter = (735 - paramInt1/2 + 73) * 3675 / 14700;
                PulseEncoder.flag = 735 - paramInt1/2 + 73;
                PulseEncoder.preambleBits = PulseEncoder.flag;
                PulseEncoder.idleBits = 735;
                break;
        }
    }

    // 仅支持波特率0和3，波特率3时采样率须为44100
    private static boolean isValidConfig(final int sampleRate, final int baudRate) {
        // For example, (44100, 3) and (11025, 0) pass, while (22050, 3) and (44100, 1) fail.
        return !(baudRate != 3 && baudRate != 0)
                && (sampleRate == 44100 || sampleRate == 22050 || sampleRate == 11025)
                && (sampleRate == 44100 || baudRate != 3);
    }

    public static void uninitAudio() {
        Logger.logDebug(TAG, " call uninitAudio()");
        // initialized stays true, so initAudio can restart the devices later and initSDK calls
        // take the already-initialized branch; transCommand returns -4 until state is set back to
        // 1.
        if (initialized) {
            Logger.logDebug(TAG, "Do uninitSDK!");
            AudioUtils.stop();
            // retriesLeft is zeroed and lastTimestamp is placed readTimeout ms in the past, for
            // example 3000 ms earlier when readTimeout is 3000.
            transceiver.retriesLeft = 0;
            AudioUtils.lastTimestamp = SystemClock.elapsedRealtime() - AudioConfig.readTimeout;
            state = -4;
        }
    }


}
