/*
 * Static facade that configures and drives a DecodeManager that exchanges commands over audio.
 * Most setup calls write global tuning values into AudioConstants and WaveEncoder. The initSDK
 * overloads create the single coder lazily, work out frame lengths from the baud-rate code and
 * call startDecoding, whose result becomes the shared state. transCommand only reaches the coder
 * while state is 1, so an initSDK call must succeed first. uninitAudio drops state to -4 until
 * initAudio or a successful changeSampleRate sets it back to 1, and every field is static, so all
 * callers share this state.
 */
package com.cylalix.audio.driver.core.V;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.V.device.AudioUtils;
import com.cylalix.audio.driver.core.V.input.AudioSource;
import com.cylalix.audio.driver.core.V.reflect.ReflectFileUtils;
import com.cylalix.audio.driver.core.V.stream.DecodeManager;
import com.cylalix.audio.driver.core.V.stream.WaveEncoder;
import com.cylalix.audio.driver.core.V.util.AudioConstants;
import com.cylalix.audio.driver.core.V.util.ByteUtils;
import com.cylalix.audio.driver.core.V.util.Logger;

public class DovilaApi {
    private static final String TAG = "DovilaApi";
    /**
     * Baud-rate code; the length helpers only act on 0 and 3, and isValidConfig accepts only these
     * two.
     */
    private static int baudrate = 0;
    /**
     * Created at most once, by the first initSDK call that finds it null, and kept for later rate
     * changes; initialized only becomes true after it exists.
     */
    private static DecodeManager coder = null;
    /**
     * Read only by the three-argument initSDK and never cleared, so that overload attempts startup
     * a single time.
     */
    private static boolean initStarted = false;
    private static boolean initialized = false;
    /**
     * Used by the one-argument initSDK, which takes no rate of its own.
     */
    private static int sampleRate = 44100;
    /**
     * 1 means ready for transCommand. It is -9 until a start is attempted and -4 after uninitAudio
     * or a failed changeSampleRate; otherwise it holds whatever startDecoding returned.
     */
    private static int state = -9;

    public static String getSdkVersion() {
        return "V3.00.00.R3430";
    }

    public static void debugModel(boolean open) {
        AudioConstants.debugEnabled = open;
    }

    /**
     * Uses the same mode mapping as the three-argument debugModel, and when neither save flag is
     * set defaultMode keeps its old value. history is only logged, and path is stored in
     * ByteUtils.lastError.
     */
    public static void debugFile(boolean open, boolean saveRaw, boolean saveDec, boolean history, String path) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" call debugModel(");
        stringBuilder.append(open);
        stringBuilder.append(",");
        stringBuilder.append(saveRaw);
        stringBuilder.append(",");
        stringBuilder.append(saveDec);
        stringBuilder.append(",");
        stringBuilder.append(history);
        stringBuilder.append(",");
        stringBuilder.append(path);
        stringBuilder.append(") ");
        Logger.logDebug(TAG, stringBuilder.toString());
        AudioConstants.debugEnabled = open;
        if (saveRaw && saveDec) {
            AudioConstants.defaultMode = AudioConstants.MODE_THIRD;
        } else if (saveRaw) {
            AudioConstants.defaultMode = AudioConstants.MODE_FIRST;
        } else if (saveDec) {
            AudioConstants.defaultMode = AudioConstants.MODE_SECOND;
        }
        ByteUtils.lastError = path;
    }

    public static void debugModel(boolean open, boolean saveRaw, boolean saveDec) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" call debugModel(");
        stringBuilder.append(open);
        stringBuilder.append(",");
        stringBuilder.append(saveRaw);
        stringBuilder.append(",");
        stringBuilder.append(saveDec);
        stringBuilder.append(") ");
        Logger.logDebug(TAG, stringBuilder.toString());
        AudioConstants.debugEnabled = open;
        if (saveRaw && saveDec) {
            AudioConstants.defaultMode = AudioConstants.MODE_THIRD;
        } else if (saveRaw) {
            AudioConstants.defaultMode = AudioConstants.MODE_FIRST;
        } else if (saveDec) {
            AudioConstants.defaultMode = AudioConstants.MODE_SECOND;
        }
    }

    public static void setFileSaveMode(int mode) {
        Logger.logDebug(TAG, " call setFileSaveMode(" + mode + ")");
        AudioConstants.defaultMode = mode;
    }

    public static void registerFileUtils(Class<?> cls) {
        Logger.logDebug(TAG, " call registerFileUtils(" + cls + ")");
        ReflectFileUtils.register(cls);
    }

    /**
     * Stores the lead-in and derives PREAMBLE_REPEAT from the current baudrate, so the baud code
     * must be set first. With baudrate 0 and length 10, 10*184=1840 and /100 gives 18; with
     * baudrate 3, 10*735/100 gives 73. Any other code changes only LEAD_IN.
     */
    public static void setPreLength(int length) {
        int retLen = 0;
        Logger.logDebug(TAG, " call setPreLength(" + length + ") ");
        WaveEncoder.LEAD_IN = length;
        if (baudrate == 0) {
            retLen = WaveEncoder.LEAD_IN * 184;
        } else if (baudrate == 3) {
            retLen = WaveEncoder.LEAD_IN * 735;
        } else {
            return;
        }
        WaveEncoder.PREAMBLE_REPEAT = retLen / 100;
    }

    /**
     * Same scheme for the lead-out, writing SYNC_UNITS: baudrate 0 and length 50 give 50*184/100 =
     * 92.
     */
    public static void setEndLength(int length) {
        int retLen = 0;
        Logger.logDebug(TAG, " call setEndLength(" + length + ") ");
        WaveEncoder.LEAD_OUT = length;
        if (baudrate == 0) {
            retLen = WaveEncoder.LEAD_OUT * 184;
        } else if (baudrate == 3) {
            retLen = WaveEncoder.LEAD_OUT * 735;
        } else {
            return;
        }
        WaveEncoder.SYNC_UNITS = retLen / 100;
    }

    /**
     * brate is only logged, because both helpers read the static baudrate, which callers assign
     * before this call. Passing LEAD_IN and LEAD_OUT back in just recomputes PREAMBLE_REPEAT and
     * SYNC_UNITS and overwrites what configureFrame set.
     */
    private static void applyLengths(int brate) {
        Logger.logDebug(TAG, " call setEncodePreLength(" + brate + ") ");
        setPreLength(WaveEncoder.LEAD_IN);
        setEndLength(WaveEncoder.LEAD_OUT);
    }

    /**
     * With encodePreLength 40, baudrate 0 gives reserved1 184-20+18=182, reserved2
     * 182*14700/3675=728 and PREAMBLE_REPEAT 182. Baudrate 3 gives reserved2 735-20+73=788,
     * reserved1 788*3675/14700=197 and PREAMBLE_REPEAT 788. SYNC_UNITS becomes 184 or 735, and
     * other codes change nothing.
     */
    private static void configureFrame(int encodePreLength, int baudrate) {
        int newReversed1;
        if (baudrate == 0) {
            newReversed1 = 184;
            WaveEncoder.reserved1 = (184 - (encodePreLength / 2)) + 18;
            WaveEncoder.reserved2 = (WaveEncoder.reserved1 * 14700) / 3675;
            encodePreLength = WaveEncoder.reserved1;
        } else if (baudrate == 3) {
            newReversed1 = 735;
            WaveEncoder.reserved2 = (735 - (encodePreLength / 2)) + 73;
            WaveEncoder.reserved1 = (WaveEncoder.reserved2 * 3675) / 14700;
            encodePreLength = WaveEncoder.reserved2;
        } else {
            return;
        }
        WaveEncoder.PREAMBLE_REPEAT = encodePreLength;
        WaveEncoder.SYNC_UNITS = newReversed1;
    }

    /**
     * Before initialization only the first call of this overload acts. Its frame sizes come from
     * configureFrame, not LEAD_IN/LEAD_OUT, and initialized becomes true only if startDecoding
     * returns 1. Once initialized, a different baud code goes through changeBaudrate and the
     * samplerate argument is ignored.
     */
    public static void initSDK(int samplerate, int encodePreLength, int baudrate) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" call initSDK(");
        stringBuilder.append(samplerate);
        stringBuilder.append(",");
        stringBuilder.append(encodePreLength);
        stringBuilder.append(", ");
        stringBuilder.append(baudrate);
        stringBuilder.append(") ");
        Logger.logDebug(TAG, stringBuilder.toString());
        if (!initialized) {
            if (!initStarted) {
                initStarted = true;
                DovilaApi.baudrate = baudrate;
                sampleRate = samplerate;
                if (coder == null) {
                    coder = new DecodeManager(sampleRate);
                }
                configureFrame(encodePreLength, baudrate);
                state = coder.startDecoding(baudrate, samplerate);
                if (state == 1) {
                    initialized = true;
                }
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append("init:");
                stringBuilder2.append(initialized);
                Logger.logDebug(TAG, stringBuilder2.toString());
            }
        } else if (DovilaApi.baudrate != baudrate) {
            changeBaudrate(baudrate);
        }
    }

    /**
     * Waits 100 ms on every call, and an interrupt is printed before the call carries on. Before
     * initialization it starts the coder with lengths from LEAD_IN/LEAD_OUT. Afterwards it
     * switches baud code and then sample rate when they differ, and the sample-rate switch also
     * releases audio through uninitAudio.
     */
    public static void initSDK(int baudrate, int samplerate) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" call initSDK(");
        stringBuilder.append(baudrate);
        stringBuilder.append(",");
        stringBuilder.append(samplerate);
        stringBuilder.append(") ");
        Logger.logDebug(TAG, stringBuilder.toString());
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!initialized) {
            DovilaApi.baudrate = baudrate;
            // baudrate is assigned before this because applyLengths reads the static field.
            applyLengths(baudrate);
            sampleRate = samplerate;
            if (coder == null) {
                coder = new DecodeManager(sampleRate);
            }
            state = coder.startDecoding(baudrate, samplerate);
            if (state == 1) {
                initialized = true;
            }
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append("init:");
            stringBuilder2.append(initialized);
            Logger.logDebug(TAG, stringBuilder2.toString());
            return;
        }
        if (DovilaApi.baudrate != baudrate) {
            changeBaudrate(baudrate);
        }
        if (sampleRate != samplerate) {
            changeSampleRate(samplerate);
        }
    }

    /**
     * Like the two-argument form but with no wait, using the stored sampleRate, which is 44100
     * unless changed; once initialized only the baud code can change here.
     */
    public static void initSDK(int baudrate) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" call initSDK(");
        stringBuilder.append(baudrate);
        stringBuilder.append(") ");
        Logger.logDebug(TAG, stringBuilder.toString());
        if (!initialized) {
            DovilaApi.baudrate = baudrate;
            applyLengths(baudrate);
            if (coder == null) {
                coder = new DecodeManager(sampleRate);
            }
            state = coder.startDecoding(baudrate, sampleRate);
            if (state == 1) {
                initialized = true;
            }
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append("init:");
            stringBuilder2.append(initialized);
            Logger.logDebug(TAG, stringBuilder2.toString());
            return;
        }
        if (DovilaApi.baudrate != baudrate) {
            changeBaudrate(baudrate);
        }
    }

    /**
     * Sends a one-byte dummy request through the public transCommand with flag 0. The result is
     * therefore a response length, the current state when not ready, or -5. The source type is set
     * to 1 for the exchange and back to 0 after it.
     */
    public static int decodeFromFile(String filePath, byte[] dst) {
        byte[] src = new byte[1];
        boolean isFilterEnabled = false;
        // The command prefix is switched off while decoding from a file and restored afterwards
        if (AudioConstants.filterEnabled) {
            AudioConstants.filterEnabled = false;
            isFilterEnabled = true;
        }
        AudioSource.openFile(filePath);
        AudioSource.setSourceType(1);
        int result = transCommand(src, src.length, dst);
        // Restored only when this call turned it off, so a prefix that was already off stays off.
        if (isFilterEnabled) {
            AudioConstants.filterEnabled = true;
        }
        AudioSource.setSourceType(0);
        return result;
    }

    public static void fixWave(boolean repair) {
        Logger.logDebug(TAG, " call fixWave(" + repair + ") ");
        AudioConstants.isPaused = repair;
    }

    public static void setAbsZero(boolean repair) {
        Logger.logDebug(TAG, " call setAbsZero(" + repair + ") ");
        AudioConstants.isRunning = repair;
    }

    /**
     * uninitAudio runs first, setting state to -4 when initialized, and state returns to 1 only if
     * the coder reports 1. sampleRate is updated even when the switch fails, but with no coder the
     * method returns false before touching it.
     */
    public static synchronized boolean changeSampleRate(int samplerate) {
        Logger.logDebug(TAG, " call changeSampleRate(" + samplerate + ")");
        uninitAudio();
        if (coder == null) {
            return false;
        }
        sampleRate = samplerate;
        int ret = coder.changeSampleRate(baudrate, sampleRate);
        if (ret == 1) {
            state = 1;
            return true;
        }
        state = -4;
        return false;
    }

    /**
     * state is left as it is. On success the stored code is updated and the lengths are recomputed
     * from LEAD_IN/LEAD_OUT; if the coder refuses, nothing changes.
     */
    public static synchronized boolean changeBaudrate(int baudrate) {
        Logger.logDebug(TAG, " call changeBaudrate(" + baudrate + ")");
        if (coder == null) {
            return false;
        }
        if (!coder.changeBaudrate(baudrate, sampleRate)) {
            return false;
        }
        DovilaApi.baudrate = baudrate;
        applyLengths(baudrate);
        return true;
    }

    /**
     * Accepts baud code 0 at 44100, 22050 or 11025 Hz and baud code 3 only at 44100: (22050, 3)
     * fails the last clause, while (22050, 0) passes.
     */
    private static boolean isValidConfig(int samplerate, int baudrate) {
        return (baudrate == 3 || baudrate == 0) && (samplerate == 44100 || samplerate == 22050 || samplerate == 11025) && (samplerate == 44100 || baudrate != 3);
    }

    private static boolean isReady() {
        return state == 1;
    }

    /**
     * Uses flag 0, which passes isValidConfig whenever sampleRate is 44100, 22050 or 11025.
     */
    public static int transCommand(byte[] apdu, int apduLength, byte[] respone) {
        Logger.logDebug(TAG, " call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
        return transCommand(apdu, apduLength, respone, 0, 3000);
    }

    public static int transCommand(byte[] apdu, int apduLength, byte[] respone, int flag) {
        return transCommand(apdu, apduLength, respone, flag, 3000);
    }

    /**
     * Returns state when not ready, for example -9 before any initSDK, and -5 when flag and
     * sampleRate fail isValidConfig. Otherwise it returns the coder's result, which also sets the
     * byte count of the response dump. flag is only checked as a baud code: the coder gets the
     * stored baudrate and 3000, and flag is reused to hold the result. The class lock is shared
     * with changeSampleRate and changeBaudrate.
     */
    private static synchronized int transCommand(byte[] apduRequest, int requestLength, byte[] respone, int flag, long timeout) {
        Logger.logDebug(TAG, " call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
        if (!isReady()) {
            return state;
        } else if (isValidConfig(sampleRate, flag)) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("send->");
            // Logs the whole request array, not just requestLength bytes.
            stringBuilder.append(ByteUtils.toHexString(apduRequest, apduRequest.length));
            Logger.logDebug(TAG, stringBuilder.toString());
            flag = coder.transCommand(apduRequest, requestLength, respone, baudrate, 3000);
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append("receive->");
            stringBuilder2.append(ByteUtils.toHexString(respone, flag));
            Logger.logDebug(TAG, stringBuilder2.toString());
            return flag;
        } else {
            return -5;
        }
    }

    /**
     * The int is cast to short, so 20000 gives +20000 and -20000, while 40000 wraps to -25536 and
     * 25536.
     */
    public static void setMaxAmplitude(int level) {
        Logger.logDebug(TAG, " call setMaxAmplitude(" + level + ") ");
        WaveEncoder.setHighLevel((short) level);
        WaveEncoder.setLowLevel((short) (-level));
    }

    public static void setMinAvailableAmplitude(int level) {
        Logger.logDebug(TAG, " call setMinAvailableAmplitude(" + level + ") ");
        AudioConstants.readTimeout = level;
    }

    /**
     * The device2 AudioUtils.createRecord uses retryCount as a floor in KiB, so 4 means a record
     * buffer of at least 4096 bytes.
     */
    public static void setInitBufferArgs(int byteLength) {
        Logger.logDebug(TAG, " call setInitBufferArgs(" + byteLength + ") ");
        AudioConstants.retryCount = byteLength;
    }

    /**
     * channelMode multiplies the AudioTrack minimum buffer size in the device2
     * AudioUtils.createTrack.
     */
    public static void setInitTrackBufferArgs(int rate) {
        Logger.logDebug(TAG, " call setInitTrackBufferArgs(" + rate + ") ");
        AudioConstants.channelMode = rate;
    }

    public static void setPlayDelay(int time) {
        AudioConstants.counter = time;
    }

    /**
     * Acts only after a successful initSDK. The boolean from AudioUtils.initAll is not checked, so
     * state becomes 1 whenever initialized is true.
     */
    public static void initAudio() {
        Logger.logDebug(TAG, " call initAudio()");
        if (initialized) {
            Logger.logDebug(TAG, "Do initSDK!");
            AudioUtils.initAll();
            state = 1;
        }
    }

    /**
     * coder is non-null here because initialized is only set after it is created. baseTime is set
     * writeTimeout ms before now, and state -4 makes transCommand return -4 until audio is set up
     * again.
     */
    public static void uninitAudio() {
        Logger.logDebug(TAG, " call uninitAudio()");
        if (initialized) {
            Logger.logDebug(TAG, "Do uninitSDK!");
            AudioUtils.releaseAll();
            coder.retryCount = 0;
            AudioUtils.baseTime = SystemClock.elapsedRealtime() - ((long) AudioConstants.writeTimeout);
            state = -4;
        }
    }

    /**
     * writeTimeout also sets how far uninitAudio moves baseTime back.
     */
    public static void setTimeOut(int timeout) {
        Logger.logDebug(TAG, " call setTimeOut(" + timeout + ")");
        AudioConstants.writeTimeout = timeout;
    }

    /**
     * decodeFromFile turns this flag off for its own exchange and then restores it.
     */
    public static void setCmdPrefix(boolean open) {
        Logger.logDebug(TAG, " call setCmdPrefix(" + open + ") ");
        AudioConstants.filterEnabled = open;
    }
}
