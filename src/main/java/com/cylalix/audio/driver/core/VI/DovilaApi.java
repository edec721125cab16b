/*
 * Static front end for an audio-channel command link. initSDK chooses a baudrate and sample rate,
 * sizes the frame preamble and tail in SampleEncoder, and starts one shared DecodeManager; the
 * driver's return code becomes the state field. transCommand checks that state and the rate pair,
 * then passes the command bytes to the driver and returns its result. uninitAudio and initAudio
 * release and restore the audio devices between commands, and the remaining setters write tuning
 * values into Constants or SampleEncoder. Because everything here is static, every caller shares
 * one driver, one state and one configuration.
 */
package com.cylalix.audio.driver.core.VI;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.VI.audio.AudioUtils;
import com.cylalix.audio.driver.core.VI.input.AudioSource;
import com.cylalix.audio.driver.core.VI.reflect.FileUtilsReflector;
import com.cylalix.audio.driver.core.VI.thread.DecodeManager;
import com.cylalix.audio.driver.core.VI.thread.SampleEncoder;
import com.cylalix.audio.driver.core.VI.util.Constants;
import com.cylalix.audio.driver.core.VI.util.DebugUtils;
import com.cylalix.audio.driver.core.VI.util.Logger;

public class DovilaApi {
    private static final String TAG = "DovilaApi";
    /**
     * Set only when startDecoding reports 1. Once it is true, later initSDK calls switch rates on
     * the running driver instead of starting it again.
     */
    private static boolean initialized = false;
    /**
     * Guards the three-argument initSDK so its setup runs at most once, even when that first
     * startDecoding fails.
     */
    private static boolean initStarted = false;
    /**
     * Current sample rate. It seeds DecodeManager when the driver is first created and is checked
     * against the baudrate before each command.
     */
    private static int sampleRate = 44100;
    private static int baudrate = 0;
    /**
     * Created once and then reused; later rate changes go through its switch methods rather than
     * through a new instance.
     */
    private static DecodeManager driver = null;
    /**
     * Last driver result: -9 until an initSDK call runs, 1 while usable, and -4 after uninitAudio
     * or a failed sample-rate switch. transCommand returns this value as its error whenever it is
     * not 1.
     */
    private static int state = -9;


    private static boolean isInitialized() {
        return state == 1;

    }

    /**
     * Accepts baudrate 0 at 44100, 22050 or 11025 Hz, and baudrate 3 only at 44100 Hz. For
     * example, (22050, 3) fails on the last check and (11025, 0) passes.
     */
    private static boolean isValidConfig(int samplerate, int baudrate) {
        if (baudrate != 3 && baudrate != 0) return false;
        if (samplerate != 44100 && samplerate != 22050 && samplerate != 11025) {
            return false;
        }
        if (samplerate != 44100 && baudrate == 3) return false;
        return true;
    }

    public static String getSdkVersion() {
        return "V3.00.00.R3430";
    }

    public static void debugModel(boolean enabled) {
        Constants.loggingEnabled = enabled;
    }

    /**
     * Both flags true select the net source, a single flag selects mic or file, and neither flag
     * leaves the previous source type in place.
     */
    public static void debugModel(boolean loggingEnabled, boolean sourceMic, boolean sourceFile) {
        Logger.debug(TAG, " call debugModel(" + loggingEnabled + "," + sourceMic + "," + sourceFile + ") ");
        Constants.loggingEnabled = loggingEnabled;
        if ((sourceMic) && (sourceFile)) {
            Constants.defaultSourceType = Constants.sourceNet;
        } else if (sourceMic) {
            Constants.defaultSourceType = Constants.sourceMic;
        } else if (sourceFile) {
            Constants.defaultSourceType = Constants.sourceFile;
        }
    }

    /**
     * Selects the source the same way as debugModel, and also stores inputFilePath in DebugUtils.
     */
    public static void debugFile(boolean loggingEnabled, boolean sourceMic, boolean sourceFile, boolean sourceNet, String inputFilePath) {
        Logger.debug(TAG, " call debugModel(" + loggingEnabled + "," + sourceMic + "," + sourceFile + "," + sourceNet + "," + inputFilePath + ") ");
        Constants.loggingEnabled = loggingEnabled;
        if ((sourceMic) && (sourceFile)) {
            Constants.defaultSourceType = Constants.sourceNet;
        } else if (sourceMic) {
            Constants.defaultSourceType = Constants.sourceMic;
        } else if (sourceFile) {
            Constants.defaultSourceType = Constants.sourceFile;
        }
        DebugUtils.filePath = inputFilePath;
    }

    public static void registerFileUtils(Class fileUtils) {
        Logger.debug(TAG, " call registerFileUtils(" + fileUtils + ")");
        FileUtilsReflector.register(fileUtils);
    }

    /**
     * The first successful call starts decoding at the current sampleRate. After that, only a
     * differing baudrate is applied, through changeBaudrate. A failed start leaves initialized
     * false, so the next call tries again.
     */
    public static void initSDK(int baudRate) {
        Logger.debug(TAG, " call initSDK(" + baudRate + ") ");
        if (!initialized) {
            // The baudrate must be stored before applyDefaultLengths, because setPreLength and
            // setEndLength scale by the stored value: base 184 for baudrate 0 and 735 for baudrate
            // 3.
            baudrate = baudRate;
            applyDefaultLengths(baudRate);

            if (driver == null) {
                driver = new DecodeManager(sampleRate);
            }
            state = driver.startDecoding(baudRate, sampleRate);
            if (state == 1) initialized = true;
            Logger.debug(TAG, "init:" + initialized);
        } else {
            if (baudrate != baudRate) {
                changeBaudrate(baudRate);
            }
        }
    }

    /**
     * Works like initSDK(int) but also sets the sample rate. Once initialized, a differing
     * baudrate and then a differing sample rate are switched on the running driver. An
     * interruption during the opening pause is printed and the call carries on.
     */
    public static void initSDK(int baudRate, int samplerate) {
        Logger.debug(TAG, " call initSDK(" + baudRate + "," + samplerate + ") ");
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!initialized) {
            baudrate = baudRate;
            applyDefaultLengths(baudRate);

            sampleRate = samplerate;

            // A driver built by an earlier call keeps the rate it was constructed with;
            // startDecoding receives the new rate explicitly.
            if (driver == null) {
                driver = new DecodeManager(sampleRate);
            }

            state = driver.startDecoding(baudRate, samplerate);
            if (state == 1) initialized = true;
            Logger.debug(TAG, "init:" + initialized);

        } else {
            if (baudrate != baudRate) {
                changeBaudrate(baudRate);
            }
            if (sampleRate != samplerate) {
                changeSampleRate(samplerate);
            }
        }
    }

    /**
     * Releases the audio devices but keeps initialized true, so initAudio can bring them back.
     * Meanwhile, state -4 makes transCommand refuse commands.
     */
    public static void uninitAudio() {
        Logger.debug(TAG, " call uninitAudio()");
        if (initialized) {
            Logger.debug(TAG, "Do uninitSDK!");
            AudioUtils.releaseAudio();
            driver.retriesLeft = 0;
            // Backdates the timestamp by writeTimeout, so the elapsed time since it already equals
            // the write timeout.
            AudioUtils.timestamp = SystemClock.elapsedRealtime() - Constants.writeTimeout;
            state = -4;
        }
    }

    /**
     * Restarts the track and recorder and marks the SDK usable again. State becomes 1 whenever
     * initialized is true, whatever startAudio returns.
     */
    public static void initAudio() {
        Logger.debug(TAG, " call initAudio()");
        if (initialized) {
            Logger.debug(TAG, "Do initSDK!");
            AudioUtils.startAudio();
            state = 1;
        }
    }


    /**
     * Variant that derives frame lengths from decoderType instead of the stored percentages.
     * Nothing in this class clears initStarted, so if the first start fails, later calls of this
     * overload neither retry nor change rates.
     */
    public static void initSDK(int samplerate, int decoderType, int baudRate) {
        Logger.debug(TAG, " call initSDK(" + samplerate + "," + decoderType + ", " + baudRate + ") ");
        if (!initialized) {
            if (!initStarted) {
                initStarted = true;
                baudrate = baudRate;
                sampleRate = samplerate;
                if (driver == null) {
                    driver = new DecodeManager(sampleRate);
                }
                computeFrameLengths(decoderType, baudRate);
                state = driver.startDecoding(baudRate, samplerate);
                if (state == 1) initialized = true;
                Logger.debug(TAG, "init:" + initialized);
            }
        } else if (baudrate != baudRate) {
            changeBaudrate(baudRate);
        }
    }

    /**
     * Reapplies the current PREAMBLE_SAMPLES and HEADER_SAMPLES percentages, so the derived bit
     * and tail lengths are rescaled for the stored baudrate; the argument is only logged.
     */
    private static void applyDefaultLengths(int baudRate) {
        Logger.debug(TAG, " call setEncodePreLength(" + baudRate + ") ");
        setPreLength(SampleEncoder.PREAMBLE_SAMPLES);
        setEndLength(SampleEncoder.HEADER_SAMPLES);
    }

    // Derives preamble and tail lengths from the decoder offset; other baudrates are left unchanged.
    private static void computeFrameLengths(int decoderType, int baudRate) {
        switch (baudRate) {
            case 0:
                // With decoderType 40: spareE = 184 - 20 + 18 = 182, and spareF = 182 * 14700 /
                // 3675 = 728, because the ratio is exactly 4.
                SampleEncoder.spareE = (184 - decoderType / 2 + 18);
                SampleEncoder.spareF = (SampleEncoder.spareE * 14700 / 3675);
                SampleEncoder.PREAMBLE_BITS = SampleEncoder.spareE;
                SampleEncoder.TAIL_LENGTH = 184;
                break;
            case 3:
                // With decoderType 40: spareF = 735 - 20 + 73 = 788, and spareE = 788 * 3675 /
                // 14700 = 197. The integer division truncates when spareF is not a multiple of 4.
                SampleEncoder.spareF = (735 - decoderType / 2 + 73);
                SampleEncoder.spareE = (SampleEncoder.spareF * 3675 / 14700);
                SampleEncoder.PREAMBLE_BITS = SampleEncoder.spareF;
                SampleEncoder.TAIL_LENGTH = 735;
                break;
        }
    }

    /**
     * Static synchronized, so it holds the class lock and a command never overlaps
     * changeSampleRate or changeBaudrate. It returns the non-1 state before initialization or
     * after uninitAudio, and -5 for an invalid rate pair. Otherwise it returns the driver result,
     * which is also used as the byte count when logging recv.
     */
    private static synchronized int transCommand(byte[] orderPacket, int length, byte[] recv, int baudrate, long maxWaitTime) {
        Logger.debug(TAG, " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
        if (!isInitialized()) return state;
        if (!isValidConfig(sampleRate, baudrate)) {
            return -5;
        }

        Logger.debug(TAG, "send->" + DebugUtils.toHex(orderPacket, orderPacket.length));
        int result = driver.sendCommand(orderPacket, length, recv, DovilaApi.baudrate, 3000);
        Logger.debug(TAG, "receive->" + DebugUtils.toHex(recv, result));
        return result;
    }

    /**
     * Validates against baudrate 0.
     */
    public static int transCommand(byte[] orderPacket, int length, byte[] recv) {
        Logger.debug(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        return transCommand(orderPacket, length, recv, 0, 3000L);
    }

    public static int transCommand(byte[] orderPacket, int length, byte[] recv, int baudrate) {
        return transCommand(orderPacket, length, recv, baudrate, 3000L);
    }

    /**
     * Decodes a recording instead of live audio. Filtering is switched off for the run and
     * restored afterwards, the audio source is pointed at the file, and a one-byte zero command
     * drives a normal transCommand. The source mode is set back to 0 once the command returns.
     */
    public static int decodeFromFile(String path, byte[] recv) {
        byte[] orderPacket = new byte[1];
        boolean reInit = false;
        if (Constants.filterEnabled) {
            Constants.filterEnabled = false;
            reInit = true;
        }
        AudioSource.openFile(path);
        AudioSource.setMode(1);
        int result = transCommand(orderPacket, 1, recv);
        if (reInit) {
            Constants.filterEnabled = true;
        }
        AudioSource.setMode(0);
        return result;
    }

    /**
     * Releases the audio first, so the switch runs with the devices stopped. On success, state
     * returns to 1; otherwise, -4 blocks commands. With no driver it returns false and leaves
     * sampleRate and state as they were.
     */
    public static synchronized boolean changeSampleRate(int samplerate) {
        Logger.debug(TAG, " call changeSampleRate(" + samplerate + ")");
        uninitAudio();
        if (driver != null) {
            sampleRate = samplerate;
            int retval = driver.switchSampleRate(baudrate, sampleRate);

            if (retval == 1) {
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
     * Only a successful driver switch updates the stored baudrate. Storing it before
     * applyDefaultLengths makes the lengths rescale to the new base. A failure or a missing driver
     * leaves everything unchanged.
     */
    public static synchronized boolean changeBaudrate(int baudRate) {
        Logger.debug(TAG, " call changeBaudrate(" + baudRate + ")");
        if (driver != null) {
            boolean retval = driver.changeBaudrate(baudRate, sampleRate);
            if (retval) {
                baudrate = baudRate;
                applyDefaultLengths(baudRate);
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public static void setTimeOut(int timeout) {
        Logger.debug(TAG, " call setTimeOut(" + timeout + ")");
        Constants.writeTimeout = timeout;
    }

    public static void setFileSaveMode(int defaultSourceType) {
        Logger.debug(TAG, " call setFileSaveMode(" + defaultSourceType + ")");
        Constants.defaultSourceType = defaultSourceType;
    }

    public static void setAbsZero(boolean streaming) {
        Logger.debug(TAG, " call setAbsZero(" + streaming + ") ");
        Constants.streaming = streaming;
    }

    /**
     * length is a percentage of the per-baudrate base. With baudrate 0 and length 50, TAIL_LENGTH
     * = 184 * 50 / 100 = 92; with baudrate 3, it is 735 * 50 / 100 = 367 after truncation. For
     * other baudrates only HEADER_SAMPLES is stored.
     */
    public static void setEndLength(int length) {
        Logger.debug(TAG, " call setEndLength(" + length + ") ");
        SampleEncoder.HEADER_SAMPLES = length;
        if (baudrate == 0) {
            SampleEncoder.TAIL_LENGTH = (184 * length / 100);
        } else if (baudrate == 3) {
            SampleEncoder.TAIL_LENGTH = (735 * length / 100);
        }
    }

    /**
     * Uses the same percentage scaling as setEndLength, applied to PREAMBLE_BITS. For example,
     * length 120 at baudrate 0 gives 184 * 120 / 100 = 220.
     */
    public static void setPreLength(int length) {
        Logger.debug(TAG, " call setPreLength(" + length + ") ");
        SampleEncoder.PREAMBLE_SAMPLES = length;
        if (baudrate == 0) {
            SampleEncoder.PREAMBLE_BITS = (184 * length / 100);
        } else if (baudrate == 3) {
            SampleEncoder.PREAMBLE_BITS = (735 * length / 100);
        }
    }

    public static void setCmdPrefix(boolean isCmdPrefix) {
        Logger.debug(TAG, " call setCmdPrefix(" + isCmdPrefix + ") ");
        Constants.filterEnabled = isCmdPrefix;
    }

    public static void setPlayDelay(int delay) {
        Constants.counter = delay;
    }

    public static void setMinAvailableAmplitude(int amplitude) {
        Logger.debug(TAG, " call setMinAvailableAmplitude(" + amplitude + ") ");
        Constants.readTimeout = amplitude;
    }

    public static void setInitBufferArgs(int bufferCount) {
        Logger.debug(TAG, " call setInitBufferArgs(" + bufferCount + ") ");
        Constants.bufferCount = bufferCount;
    }

    public static void fixWave(boolean headsetConnected) {
        Logger.debug(TAG, " call fixWave(" + headsetConnected + ") ");
        Constants.headsetConnected = headsetConnected;
    }

    public static void setInitTrackBufferArgs(int channelCount) {
        Logger.debug(TAG, " call setInitTrackBufferArgs(" + channelCount + ") ");
        Constants.channelCount = channelCount;
    }

    /**
     * Sets a symmetric pair of output levels. The short cast keeps only 16 bits, so an amplitude
     * of 40000 becomes -25536 for the high level and 25536 for the low one.
     */
    public static void setMaxAmplitude(int amplitude) {
        Logger.debug(TAG, " call setMaxAmplitude(" + amplitude + ") ");
        SampleEncoder.setHighLevel((short) amplitude);
        SampleEncoder.setLowLevel((short) -amplitude);
    }
}
