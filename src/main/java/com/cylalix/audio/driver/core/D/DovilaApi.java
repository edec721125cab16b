/*
 * Static facade around one DecodeManager engine that keeps the chosen sample rate, speed and a
 * status code, and forwards settings into Config, PulseEncoder, AudioReader and BufferUtil.
 * initSDK creates the engine and sets initialized only when initDecoder returns 1, and
 * transCommand returns the status until it equals 1. Once initialized, uninitAudio stops the audio
 * devices and sets status to -4, and initAudio restarts them and sets 1. changeBaudrate and
 * changeSampleRate retune a live engine. Lead and trail symbol counts are recomputed only for
 * speed 0 and 3.
 */
package com.cylalix.audio.driver.core.D;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.D.decode.DecodeManager;
import com.cylalix.audio.driver.core.D.decode.PulseEncoder;
import com.cylalix.audio.driver.core.D.device.AudioUtils;
import com.cylalix.audio.driver.core.D.reader.AudioReader;
import com.cylalix.audio.driver.core.D.sender.AudioSender;
import com.cylalix.audio.driver.core.D.util.BufferUtil;
import com.cylalix.audio.driver.core.D.util.Config;
import com.cylalix.audio.driver.core.D.util.Log2;

public class DovilaApi {
    private static final String TAG = "DovilaApi";
    /**
     * Set by the three-argument initSDK and never cleared here, so that overload attempts
     * initialization once, even if initDecoder fails.
     */
    private static boolean sdkInitStarted;
    private static boolean initialized = false;
    /**
     * Starts at -9. A value of 1 means ready, -4 follows uninitAudio or a failed rate switch, and
     * otherwise it holds initDecoder's result.
     */
    private static int status = -9;
    private static int sampleRate = 44100;
    private static int speed = 0;
    /**
     * Created on the first initSDK with the sample rate of that moment and then reused; later
     * rates go through switchSampleRate.
     */
    private static DecodeManager engine;

    public static int getMinAvailableAmplitude() {
        return Config.minAvailableAmplitude;
    }

    //pre与end为前导和结束
    private static void setEncodeLengths(int speed) {
        // Feeds PulseEncoder's current lengths back through the setters, which rescale
        // LEAD_SYMBOLS and TRAIL_SYMBOLS using the stored speed field, so callers must assign that
        // field first. The argument is only logged.
        Log2.debug(TAG, " call setEncodePreLength(" + speed + ") ");
        setPreLength(PulseEncoder.preLength);
        setEndLength(PulseEncoder.endLength);
    }

    // Sample counts per speed: 184 for speed 0, 735 for speed 3
    private static void configureFrameSize(int s, int speed) {
        // With s = 20: lastEncodedLength = 184 - 10 + 18 = 192 and lastDecodedLength = 14700 * 192
        // / 3675 = 768, four times as long; LEAD_SYMBOLS takes 192.
        if (speed == 0) {
            PulseEncoder.lastEncodedLength = (184 - s / 2 + 18);
            PulseEncoder.lastDecodedLength = 14700 * PulseEncoder.lastEncodedLength / 3675;
            PulseEncoder.LEAD_SYMBOLS = PulseEncoder.lastEncodedLength;
            PulseEncoder.TRAIL_SYMBOLS = 184;
        } else if (speed == 3) {
            // With s = 20: lastDecodedLength = 735 - 10 + 73 = 798 and lastEncodedLength = 798 *
            // 3675 / 14700 = 199 after integer division; LEAD_SYMBOLS takes 798. Other speeds
            // change nothing.
            PulseEncoder.lastDecodedLength = (735 - s / 2 + 73);
            PulseEncoder.lastEncodedLength = PulseEncoder.lastDecodedLength * 3675 / 14700;
            PulseEncoder.LEAD_SYMBOLS = PulseEncoder.lastDecodedLength;
            PulseEncoder.TRAIL_SYMBOLS = 735;
        }
    }

    public static void setStartTime(long startTime) {
        Config.amplitudeTimeLimit = startTime;
    }

    public static void setCallbackEnabled(boolean callbackEnabled) {
        Config.amplitudeRetry = callbackEnabled;
    }

    private static boolean isReady() {
        return status == 1;
    }

    // Speed 3 is only supported at 44100 Hz
    private static boolean isSupportedConfig(int sampleRate, int speed) {
        // For example, (22050, 3) fails only the last test, while (11025, 0) passes.
        if(speed!=3&&speed!=0){
            return false;
        }
        if (sampleRate != 44100&&sampleRate != 22050&&sampleRate != 11025) {
            return false;
        }
        return !(sampleRate != 44100 && speed == 3);
    }

    /**
     * Uses the same class lock as the five-argument transCommand. Returns false when no engine
     * exists yet or the engine refuses; only on success are speed and the symbol counts updated.
     */
    public static synchronized boolean changeBaudrate(int rate) {
        Log2.debug(TAG, " call changeBaudrate(" + rate + ")");
        if (engine != null) {
            if (engine.changeBaudrate(rate, sampleRate)) {
                speed = rate;
                setEncodeLengths(rate);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Stops the audio first and stores the rate even if the switch then fails. Status becomes 1 or
     * -4 from the engine's answer; without an engine only the stop happens.
     */
    public static synchronized boolean changeSampleRate(int sampleRate) {
        Log2.debug(TAG, " call changeSampleRate(" + sampleRate + ")");
        uninitAudio();
        if (engine != null) {
            int ret;
            DovilaApi.sampleRate = sampleRate;
            ret = engine.switchSampleRate(speed, DovilaApi.sampleRate);
            if (ret == 1) {
                status = 1;
                return true;
            } else {
                status = -4;
                return false;
            }
        }
        return false;
    }

    /**
     * With both redirect flags false the save mode is left as it was; the log path is set in every
     * case.
     */
    public static void debugFile(boolean debugModel, boolean isRedirectOriginalFile, boolean isRedirectPlayFile, boolean isRedirectShortsFile, String pathName) {
        Log2.debug(TAG, " call debugModel(" + debugModel + "," + isRedirectOriginalFile + "," + isRedirectPlayFile + "," + isRedirectShortsFile + "," + pathName + ") ");
        Config.debugEnabled = debugModel;
        if (isRedirectOriginalFile && isRedirectPlayFile) {
            Config.fileSaveMode = Config.modeBoth;
        } else if (isRedirectOriginalFile) {
            Config.fileSaveMode = Config.modeFirst;
        } else if (isRedirectPlayFile) {
            Config.fileSaveMode = Config.modeSecond;
        }
        BufferUtil.logPath = pathName;
    }

    public static void debugModel(boolean debugModel) {
        Config.debugEnabled = debugModel;
    }

    public static void debugModel(boolean debugModel, boolean firstFile, boolean secondFile) {
        Log2.debug(TAG, " call debugModel(" + debugModel + "," + firstFile + "," + secondFile + ") ");
        Config.debugEnabled = debugModel;
        if (firstFile && secondFile) {
            Config.fileSaveMode = Config.modeBoth;
        } else if (firstFile) {
            Config.fileSaveMode = Config.modeFirst;
        } else if (secondFile) {
            Config.fileSaveMode = Config.modeSecond;
        } else {
            return;
        }
    }

    /**
     * Gives AudioReader the path in mode 1 and sends a one-byte command through the three-argument
     * transCommand, so the support check uses speed 0. cmdPrefix is off for the call and restored
     * afterwards, and the reader returns to mode 0.
     */
    public static int decodeFromFile(String path, byte[] receiveBuffer) {
        int ret;
        byte[] cmd = new byte[1];
        boolean needRecovery = false;
        if (Config.cmdPrefix) {
            Config.cmdPrefix = false;
            needRecovery = true;
        }
        AudioReader.setSource(path);
        AudioReader.setMode(1);
        ret = transCommand(cmd, 1, receiveBuffer);
        if (needRecovery) {
            Config.cmdPrefix = true;
        }
        AudioReader.setMode(0);
        return ret;
    }

    public static void fixWave(boolean zeroCompensate) {
        Log2.debug(TAG, " call fixWave(" + zeroCompensate + ") ");
        Config.fixWave = zeroCompensate;
    }

    public static String getSdkVersion() {
        return "V3.00.00.R3430";
    }

    /**
     * Acts only after a successful initSDK; status becomes 1 whatever startAll returns.
     */
    public static void initAudio() {
        Log2.debug(TAG, " call initAudio()");
        if (initialized) {
            Log2.debug(TAG, "Do initSDK!");
            AudioUtils.startAll();
            status = 1;
        }
    }

    /**
     * Speed is stored before setEncodeLengths, which reads it. initialized is set only when
     * initDecoder returns 1, so a failed call can be repeated; once initialized, a different speed
     * goes to changeBaudrate.
     */
    public static void initSDK(int speed) {
        Log2.debug(TAG, " call initSDK(" + speed + ") ");
        if (!initialized) {
            DovilaApi.speed = speed;
            setEncodeLengths(speed);
            if (engine == null) {
                engine = new DecodeManager(DovilaApi.sampleRate);
            }
            status = engine.initDecoder(speed, DovilaApi.sampleRate);
            if (status == 1) {
                initialized = true;
            }
            Log2.debug(TAG, "init:" + initialized);
        } else {
            if (DovilaApi.speed != speed) {
                changeBaudrate(speed);
            }
        }
    }

    /**
     * Waits 100 ms first; an interrupt is printed and ignored. Otherwise works like
     * initSDK(speed), but adopts the sample rate before the engine is built. Once initialized, it
     * applies a changed speed and then a changed rate, and the rate change stops the audio.
     */
    public static void initSDK(int speed, int sampleRate) {
        Log2.debug(TAG, " call initSDK(" + speed + "," + sampleRate + ") ");
        try {
            Thread.sleep(0x64);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        if (!initialized) {
            DovilaApi.speed = speed;
            setEncodeLengths(speed);
            DovilaApi.sampleRate = sampleRate;
            if (engine == null) {
                engine = new DecodeManager(DovilaApi.sampleRate);
            }
            status = engine.initDecoder(speed, sampleRate);
            if (status == 1) {
                initialized = true;
            }
            Log2.debug(TAG, "init:" + initialized);
        } else {
            if (DovilaApi.speed != speed) {
                changeBaudrate(speed);
            }
            if (DovilaApi.sampleRate != sampleRate) {
                changeSampleRate(sampleRate);
            }
        }
    }

    /**
     * Arguments come in a different order than in the two-argument overload. Frames are sized from
     * s through configureFrameSize instead of setEncodeLengths, and any call after the first while
     * uninitialized returns at once.
     */
    public static void initSDK(int sampleRate, int s, int speed) {
        Log2.debug(TAG, " call initSDK(" + sampleRate + "," + s + ", " + speed + ") ");
        if (!initialized) {
            if (sdkInitStarted) {
                return;
            } else {
                sdkInitStarted = true;
            }
            DovilaApi.sampleRate = sampleRate;
            DovilaApi.speed = speed;
            if (engine == null) {
                engine = new DecodeManager(DovilaApi.sampleRate);
            }
            configureFrameSize(s, speed);
            status = engine.initDecoder(speed, sampleRate);
            if (status == 1) {
                initialized = true;
            }
            Log2.debug(TAG, "init:" + initialized);
        } else {
            if (DovilaApi.speed != speed) {
                changeBaudrate(speed);
            }
        }
    }

    public static void registerFileUtils(Class organClass) {
        Log2.debug(TAG, " call registerFileUtils(" + organClass + ")");
        AudioSender.register(organClass);
    }

    public static void setAbsZero(boolean absZero) {
        Log2.debug(TAG, " call setAbsZero(" + absZero + ") ");
        Config.absZero = absZero;
    }

    public static void setCmdPrefix(boolean cmdPrefix) {
        Log2.debug(TAG, " call setCmdPrefix(" + cmdPrefix + ") ");
        Config.cmdPrefix = cmdPrefix;
    }

    /**
     * TRAIL_SYMBOLS treats endLength as a percentage of the speed's base count: 50 gives 50 * 184
     * / 100 = 92 at speed 0 and 367 at speed 3. Other speeds store only endLength.
     */
    public static void setEndLength(int endLength) {
        Log2.debug(TAG, " call setEndLength(" + endLength + ") ");
        PulseEncoder.endLength = endLength;
        if (speed == 0) {
            PulseEncoder.TRAIL_SYMBOLS = endLength * 184 / 100;
        } else if (speed == 3) {
            PulseEncoder.TRAIL_SYMBOLS = endLength * 735 / 100;
        } else {
            return;
        }
    }

    public static void setFileSaveMode(int mode) {
        Log2.debug(TAG, " call setFileSaveMode(" + mode + ")");
        Config.fileSaveMode = mode;
    }

    public static void setInitBufferArgs(int size) {
        Log2.debug(TAG, " call setInitBufferArgs(" + size + ") ");
        Config.initBufferArgs = size;
    }

    public static void setInitTrackBufferArgs(int processBufferArgs) {
        Log2.debug(TAG, " call setInitTrackBufferArgs(" + processBufferArgs + ") ");
        Config.initTrackBufferArgs = processBufferArgs;
    }

    /**
     * The short cast wraps out-of-range input: 40000 gives a high level of -25536 and a low level
     * of 25536.
     */
    public static void setMaxAmplitude(int maxAmplitude) {
        Log2.debug(TAG, " call setMaxAmplitude(" + maxAmplitude + ") ");
        PulseEncoder.setHighLevel((short) maxAmplitude);
        PulseEncoder.setLowLevel((short) -maxAmplitude);
    }

    public static void setMinAvailableAmplitude(int amplitude) {
        Log2.debug(TAG, " call setMinAvailableAmplitude(" + amplitude + ") ");
        Config.minAvailableAmplitude = amplitude;
    }

    public static void setPlayDelay(int millisecond) {
        Config.delayMillis = millisecond;
    }

    /**
     * Same scaling for LEAD_SYMBOLS: 120 gives 220 at speed 0 (22080 / 100, truncated) and 882 at
     * speed 3.
     */
    public static void setPreLength(int preLength) {
        Log2.debug(TAG, " call setPreLength(" + preLength + ") ");
        PulseEncoder.preLength = preLength;
        if (speed == 0) {
            PulseEncoder.LEAD_SYMBOLS = preLength * 184 / 100;
        } else if (speed == 3) {
            PulseEncoder.LEAD_SYMBOLS = preLength * 735 / 100;
        } else {
            return;
        }
    }

    public static void setTimeOut(int timeOut) {
        Log2.debug(TAG, " call setTimeOut(" + timeOut + ")");
        Config.timeOut = timeOut;
    }

    public static int transCommand(byte[] cmd, int cmdLength, byte[] receiveBuffer) {
        Log2.debug(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        return transCommand(cmd, cmdLength, receiveBuffer, 0, 3000L);
    }

    public static int transCommand(byte[] cmd, int cmdLength, byte[] receiveBuffer, int speed) {
        return transCommand(cmd, cmdLength, receiveBuffer, speed, 3000L);
    }

    /**
     * Returns the status while not ready, and -5 when the speed argument is unsupported at the
     * current sample rate. The engine call itself uses the stored speed and the constant 3000, and
     * its result also sets how many receiveBuffer bytes are logged.
     */
    synchronized private static int transCommand(byte[] cmd, int cmdLength, byte[] receiveBuffer, int speed, long timeOut) {
        Log2.debug(TAG, " call transCommand(byte[] cmd, int cmdLen," + "byte[] resBuf, int baudrate, long timeout)");
        if (!isReady()) {
            return status;
        }
        if (!isSupportedConfig(DovilaApi.sampleRate, speed)) {
            return -5;
        }
        Log2.debug(TAG, "send->" + BufferUtil.toHex(cmd, cmd.length));
        int re = engine.transmitCommand(cmd, cmdLength, receiveBuffer, DovilaApi.speed, 3000);
        Log2.debug(TAG, "receive->" + BufferUtil.toHex(receiveBuffer, re));
        return re;
    }

    /**
     * Acts only once initialized. It stops track and recorder, zeroes the engine's retriesLeft,
     * moves lastTimestamp back by Config.timeOut milliseconds and sets status to -4. initialized
     * stays true, so initAudio can restart.
     */
    public static void uninitAudio() {
        Log2.debug(TAG, " call uninitAudio()");
        if (initialized) {
            Log2.debug(TAG, "Do uninitSDK!");
            AudioUtils.stopAll();
            engine.retriesLeft =0;
            AudioUtils.lastTimestamp =  SystemClock.elapsedRealtime()-Config.timeOut;
            status = -4;
        }
    }
}
