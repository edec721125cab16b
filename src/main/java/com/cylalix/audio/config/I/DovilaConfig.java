/*
 * Configures an audio-link SDK from per-device XML settings for two modes, 3675 and 14700, read
 * from bundled assets or from a supplied XML string. Each parse uses a MobileCfgHandler, and the
 * resulting MobileConfig is cached in a static field per mode. The autoConfig, autoFix and
 * applyConfigXml paths pick a config, then push each field whose value is not "n" to DovilaApi, or
 * by reflection to a delegate class set with setDelegate. Some fields are sent instead as 7-byte
 * command frames through transCommand. All state is static and shared, so currentMode,
 * configState, the two caches and the delegate choice carry over between calls.
 */
package com.cylalix.audio.config.I;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.driver.core.I.DovilaApi;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Every member is static, so callers use the configuration routines without creating an instance.
 */
public class DovilaConfig extends Activity {
    /**
     * Result codes returned by the config routines; RESULT_FAILED also marks configState as not
     * configured.
     */
    private static final int RESULT_FAILED = -1;
    private static final int RESULT_UNSUPPORTED = -2;
    public static final int RESULT_OK = 1;
    private static final int RESULT_NO_CONFIG = 2;

    private static final boolean ENABLED_FLAG = true;
    private static final boolean DISABLED_FLAG = false;


    /**
     * Mode ids handed to DovilaApi.initSDK and changeBaudrate and used to pick which asset file
     * and cache apply.
     */
    private static final int MODE_3675 = 0;
    private static final int MODE_14700 = 3;
    /**
     * Starts at -1 (RESULT_FAILED); doConfig sets it to RESULT_OK only on success, and
     * getConfigArgs returns null while it stays at -1.
     */
    private static int configState = -1;
    /**
     * When delegated is true, every setter looks up a same-named method on delegateClass and calls
     * it by reflection instead of calling DovilaApi.
     */
    private static boolean delegated = false;
    private static Class delegateClass = null;
    /**
     * Mode most recently configured; getConfigArgs uses it to decide which asset to reread.
     */
    private static int currentMode;
    /**
     * Per-mode cache, filled by loadConfig or applyConfigXml and reused by autoConfig and autoFix
     * before any asset is read.
     */
    private static MobileConfig config3675 = null;
    private static MobileConfig config14700 = null;
    private static final String CONFIG_3675_PATH = "I/mobileConfig3675.xml";
    private static final String CONFIG_14700_PATH = "I/mobileConfig14700.xml";


    /**
     * Parses the asset file for the given mode on every call and overwrites that mode's cache with
     * the parsed config. Any mode other than 0 or 3 falls through and returns null.
     */
    public static MobileConfig loadConfig(int mode, Context context) throws IOException, ParserConfigurationException, SAXException {
        MobileConfig config = null;
        AssetManager am = context.getAssets();

        if (mode == MODE_3675) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            MobileCfgHandler handler = new MobileCfgHandler();
            reader.setContentHandler(handler);
            InputSource inputSource = new InputSource(am.open(CONFIG_3675_PATH));
            reader.parse(inputSource);
            config3675 = handler.getCurrentConfig();
            return config3675;

        } else if (mode == MODE_14700) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            MobileCfgHandler handler = new MobileCfgHandler();
            reader.setContentHandler(handler);
            InputSource inputSource = new InputSource(am.open(CONFIG_14700_PATH));
            reader.parse(inputSource);
            config14700 = handler.getCurrentConfig();
            return config14700;
        }

        Log.d("DovilaConfig", "getConfigInfo finish...");
        return config;
    }

    /**
     * Always reads the 3675 asset, whatever mode is current, and returns the handler's version as
     * a string.
     */
    public static String loadVersion(Context context) throws IOException, ParserConfigurationException, SAXException {
        AssetManager am = context.getAssets();

        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        MobileCfgHandler handler = new MobileCfgHandler();
        reader.setContentHandler(handler);
        InputSource inputSource = new InputSource(am.open(CONFIG_3675_PATH));
        reader.parse(inputSource);
        return "" + handler.getVersion();
    }

    /**
     * Clears delegation so later setter calls go straight to DovilaApi again.
     */
    public static void reset() {
        delegated = false;
        delegateClass = null;
    }

    /**
     * Must be called before doConfig or validateConfig for their setters to reach clz; the methods
     * are found with getDeclaredMethod, so clz must declare them itself.
     */
    public static void setDelegate(Class clz) {
        delegated = true;
        delegateClass = clz;
    }

    /**
     * <xml version="1.0" encoding="utf-8" standalone="no">
     * <phone_configs>
     * <mobile model="ONE A2005" price="1000" version="3">
     * <deviceType>1</deviceType>
     * <factory>0</factory>
     * <MinAmplitude>2000</MinAmplitude>
     * <PCMBuffer> 2048 </PCMBuffer>
     * <SampleRate>44100</SampleRate>
     * <ResponseDelayFir> -1 </ResponseDelayFir>
     * <Timeout> 20 </Timeout>
     * <PlayDelay> 200 </PlayDelay>
     * <InitTrackArgs> 20 </InitTrackArgs>
     * <MaxAmplitude> 256 </MaxAmplitude>
     * <PreLength> 100 </PreLength>
     * <EndLength> 300 </EndLength>
     * <ResponseDelay>100</ResponseDelay>
     * <ResponsePreLength>120</ResponsePreLength>
     * <_support_3675_only>n</_support_3675_only>
     * <immediate> true </immediate>
     * </mobile>
     * </phone_configs>
     */
    public static void applyConfigXml(String saxXml, int mode, Context context) throws IOException, ParserConfigurationException, SAXException {
        // Parses the caller's XML string rather than an asset, using the document shape shown
        // above.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();

        MobileCfgHandler handler = new MobileCfgHandler();
        reader.setContentHandler(handler);
        StringReader sr = new StringReader(saxXml);
        InputSource inputSource = new InputSource(sr);
        reader.parse(inputSource);

        // currentMode is updated even when mode matches neither branch, in which case no cache is
        // changed.
        currentMode = mode;
        if (mode == MODE_3675) {
            config3675 = handler.getCurrentConfig();
            // With immediate set to "true", autoConfig runs at once and finds the config just
            // cached here, so it does not read the asset.
            if (config3675 != null && config3675.getImmediate().equals("true")) {
                autoConfig(mode, context);
            }
        } else if (mode == MODE_14700) {
            config14700 = handler.getCurrentConfig();
            if (config14700 != null && config14700.getImmediate().equals("true")) {
                autoConfig(mode, context);
            }
        }
    }

    /**
     * Fills the first 7 bytes of result, with the value big-endian in bytes 5 and 6; result must
     * hold at least 7 bytes. Example: data 300 gives 0x01, 0x2C, and data 100 gives 0x00, 0x64.
     */
    private static void fillHeader(byte[] result, int major, int data) {
        result[0] = (byte) 0xf0;
        result[1] = (byte) 0xc6;
        result[2] = (byte) 0x00;
        result[3] = (byte) major;
        result[4] = (byte) 0x02;
        // Both branches agree for 0 to 255 (255 gives 0x00, 0xFF); only the low 16 bits of data
        // are kept, and a negative value below 0xff lands in byte 6 alone, so -1 gives 0x00, 0xFF.
        if (data < 0xff) {
            result[5] = (byte) 0x00;
            result[6] = (byte) data;
        } else {
            result[5] = (byte) ((data >> 8) & 0x00ff);
            result[6] = (byte) (data & 0x00ff);
        }
    }

    /**
     * Prints 0 and returns; none of the configuration logic runs from here.
     */
    public static void main(String[] args) {
        System.out.print(0);
    }

    /**
     * Builds the same 7-byte layout as fillHeader with a different second byte and byte 3 fixed at
     * zero; for example, l = 1000 puts 0x03, 0xE8 in bytes 5 and 6.
     */
    public static byte[] buildResponsePreLengthCommand(int l) {
        byte[] command = new byte[7];
        command[0] = (byte) 0xf0;
        command[1] = (byte) 0xc7;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x02;
        if (l < 0xff) {
            command[5] = (byte) 0x00;
            command[6] = (byte) l;
        } else {
            command[5] = (byte) ((l >> 8) & 0x00ff);
            command[6] = (byte) (l & 0x00ff);
        }
        return command;
    }

    /**
     * Prepends a fixed 5-byte header to the payload, so an empty payload yields 5 bytes and a
     * 3-byte payload yields 8.
     */
    public static byte[] wrapCommand(byte[] bytes) {
        byte[] result = new byte[bytes.length + 5];
        result[0] = (byte) 0xf0;
        result[1] = (byte) 0xc3;
        result[2] = (byte) 0x00;
        result[3] = (byte) 0x00;
        // The length is cast to one byte, so a 300-byte payload records 44 (300 - 256).
        result[4] = (byte) bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            result[5 + i] = bytes[i];
        }
        return result;
    }

    /**
     * Applies the full config for one mode: it takes the cached config or loads the asset, then
     * runs doConfig with the SDK timeout lowered to 1000 for the duration.
     */
    public static int autoConfig(int mode, Context context) throws IOException, ParserConfigurationException, SAXException {
        MobileConfig config = null;
        if (mode == MODE_3675) {
            Log.d("DovilaConfig", "autoConfig 3675!");
            if (config3675 != null) {
                config = config3675;
            } else {
                config = loadConfig(mode, context);
            }
        } else if (mode == MODE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            if (config14700 != null) {
                config = config14700;
            } else {
                config = loadConfig(mode, context);
            }
        } else {
            configState = -1;
            return RESULT_UNSUPPORTED;
        }
        currentMode = mode;

        // The short timeout covers the command exchanges inside doConfig; the finally block raises
        // it to 3000 again.
        DovilaApi.setTimeOut(1000);
        int result = RESULT_FAILED;

        try {
            if (config != null) {
                // The return value is fixed here, but finally still runs first and may replace the
                // 3000 timeout with the config's own.
                return result = doConfig(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DovilaApi.setTimeOut(3000);
            // The config's timeout is applied only after doConfig succeeded, so it replaces the
            // 3000 just set.
            if (result == RESULT_OK && !config.getTimeout().equals("n")) setTimeout(Integer.valueOf(config.getTimeout()));
        }
        // Reached when no config exists or doConfig threw; a thrown exception leaves result at
        // RESULT_FAILED, yet the caller gets RESULT_NO_CONFIG.
        configState = -1;
        return RESULT_NO_CONFIG;
    }

    /**
     * Probes modes without a mode argument: it tries 14700 first and falls back to 3675 only when
     * the 14700 config allows it. Each attempt inits the SDK and changes baud rate before
     * doConfig.
     */
    public static int autoConfig(Context context) throws IOException, ParserConfigurationException, SAXException {
        String model = Build.MODEL;
        MobileConfig config = loadConfig(MODE_14700, context);

        boolean try3675 = false;
        if (config != null) {
            // The fallback flag comes from the 14700 config alone; "s" in any case enables it, and
            // with no 14700 config the 3675 attempt never happens.
            try3675 = "s".equals(config.get_support_3675_only().toLowerCase());
            int sampleRate = 44100;
            // Without a sample rate in the config, 44100 is used for initSDK.
            if (!"n".equals(config.getSampleRate())) {
                sampleRate = Integer.valueOf(config.getSampleRate());
            }
            DovilaApi.initSDK(MODE_14700, sampleRate);
            // doConfig runs only after the baud-rate change reports success; otherwise the code
            // goes on to the 3675 attempt.
            boolean ret = DovilaApi.changeBaudrate(MODE_14700);
            if (ret) {
                currentMode = MODE_14700;
                return doConfig(config);
            }
        }

        config = loadConfig(MODE_3675, context);
        // Unlike the 14700 attempt, a 3675 config whose sample rate is "n" is skipped entirely.
        if (try3675 && config != null && !"n".equals(config.getSampleRate())) {
            DovilaApi.initSDK(MODE_3675, Integer.valueOf(config.getSampleRate()));
            boolean ret = DovilaApi.changeBaudrate(MODE_3675);
            if (ret) {
                currentMode = MODE_3675;
                return doConfig(config);
            }
        }
        // When both attempts fail, the SDK is put back in 14700 mode at 44100 before reporting
        // RESULT_NO_CONFIG.
        DovilaApi.initSDK(MODE_14700, 44100);
        //no config found, finish the config process, set state to NG
        configState = -1;
        return RESULT_NO_CONFIG;
    }


    /**
     * Same flow and timeout handling as autoConfig(int, Context), but it applies settings through
     * validateConfig, which leaves configState alone on success and sends no response-delay or
     * response-pre-length commands.
     */
    public static int autoFix(int mode, Context context) throws IOException, ParserConfigurationException, SAXException {
        MobileConfig config = null;
        if (mode == MODE_3675) {
            Log.d("DovilaConfig", "autoConfig 3675!");
            if (config3675 != null) {
                config = config3675;
            } else {
                config = loadConfig(mode, context);
            }
        } else if (mode == MODE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            if (config14700 != null) {
                config = config14700;
            } else {
                config = loadConfig(mode, context);
            }
        } else {
            configState = -1;
            return RESULT_UNSUPPORTED;
        }
        currentMode = mode;

        DovilaApi.setTimeOut(1000);
        int result = RESULT_FAILED;

        try {
            if (config != null) {
                return result = validateConfig(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DovilaApi.setTimeOut(3000);
            if (result == RESULT_OK && !config.getTimeout().equals("n")) setTimeout(Integer.valueOf(config.getTimeout()));
        }
        configState = -1;
        return RESULT_NO_CONFIG;
    }

    /**
     * Produces exactly the frame fillHeader writes with major 0, the frame setResponseDelay2
     * sends.
     */
    public static byte[] buildResponseDelayCommand(int l) {
        byte[] command = new byte[7];
        command[0] = (byte) 0xf0;
        command[1] = (byte) 0xc6;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x02;
        if (l < 0xff) {
            command[5] = (byte) 0x00;
            command[6] = (byte) l;
        } else {
            command[5] = (byte) ((l >> 8) & 0x00ff);
            command[6] = (byte) (l & 0x00ff);
        }
        return command;
    }

    /**
     * Each setter returns true once the call returns without an exception and false if it threw,
     * which makes doConfig stop at that field.
     */
    private static boolean setMinAmplitude(int i) {
        try {
            if (!delegated) {
                DovilaApi.setMinAvailableAmplitude(i);
                return true;
            }
            if (delegated) {
                // Method.invoke ignores its first argument for a static method, so the delegate
                // methods are expected to be static; any lookup or invoke failure is caught and
                // reported as false.
                Method setMin = delegateClass.getDeclaredMethod("setMinAvailableAmplitude", int.class);
                setMin.invoke(delegateClass, i);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Changing the buffer argument is followed by an uninit and re-init of audio so the new size
     * takes effect.
     */
    private static boolean setPcmBuffer(int i) {
        try {
            if (!delegated) {
                DovilaApi.setInitBufferArgs(i);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
                return true;
            } else if (delegated) {
                Method setInitBufferArgs = delegateClass.getDeclaredMethod("setInitBufferArgs", int.class);
                setInitBufferArgs.invoke(delegateClass, i);
                Method uninitAudio = delegateClass.getDeclaredMethod("uninitAudio");
                uninitAudio.invoke(delegateClass);
                Method initAudio = delegateClass.getDeclaredMethod("initAudio");
                initAudio.invoke(delegateClass);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Applies fields in a fixed order, skipping any field whose value is "n" and stopping at the
     * first setter that fails. configState stays at RESULT_FAILED unless every step succeeds, and
     * a non-numeric value throws NumberFormatException to the caller.
     */
    protected static int doConfig(MobileConfig config) {
        configState = RESULT_FAILED;

        if (!config.getMinAmplitude().equals("n"))
            if (!setMinAmplitude(Integer.valueOf(config.getMinAmplitude()))) return RESULT_FAILED;

        // The PCM buffer goes before the sample rate, and init-track args go later; both of those
        // setters reinit audio, so later settings are applied to the reinitialized audio.
        if (!config.getPCMBuffer().equals("n"))
            if (!setPcmBuffer(Integer.valueOf(config.getPCMBuffer()))) return RESULT_FAILED;

        if (!config.getSampleRate().equals("n"))
            if (!setSampleRate(Integer.valueOf(config.getSampleRate()))) return RESULT_FAILED;

        if (!config.getResponseDelayFir().equals("n"))
            if (!setResponseDelay2(Integer.valueOf(config.getResponseDelayFir()))) return RESULT_FAILED;

        if (!config.getTimeout().equals("n"))
            if (!setTimeout(Integer.valueOf(config.getTimeout()))) return RESULT_FAILED;

        if (!config.getPlayDelay().equals("n"))
            if (!setPlayDelay(Integer.valueOf(config.getPlayDelay()))) return RESULT_FAILED;

        if (!config.getInitTrackArgs().equals("n"))
            if (!setInitTrackArgs(Integer.valueOf(config.getInitTrackArgs()))) return RESULT_FAILED;

        if (!config.getMaxAmplitude().equals("n"))
            if (!setMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))) return RESULT_FAILED;

        if (!config.getPreLength().equals("n"))
            if (!setPreLength(Integer.valueOf(config.getPreLength()))) return RESULT_FAILED;

        if (!config.getEndLength().equals("n"))
            if (!setEndLength(Integer.valueOf(config.getEndLength()))) return RESULT_FAILED;

        wrapCommand(new byte[]{});
        // The response delay and response pre-length commands are each sent twice, and their
        // results are ignored, so a failed exchange here does not fail the config.
        for (int i = 0; i < 2; i++) {
            if (!config.getResponseDelay().equals("n"))
                setResponseDelay2(Integer.valueOf(config.getResponseDelay()));

            if (!config.getResponsePreLength().equals("n"))
                setResponsePreLength2(Integer.valueOf(config.getResponsePreLength()));
        }
        // Only here does configState become RESULT_OK, which lets getConfigArgs return values.
        configState = RESULT_OK;
        return RESULT_OK;
    }

    /**
     * Runs the same field sequence as doConfig without the ResponseDelayFir step, the repeated
     * response commands or any configState update.
     */
    protected static int validateConfig(MobileConfig config) {

        if (!config.getMinAmplitude().equals("n"))
            if (!setMinAmplitude(Integer.valueOf(config.getMinAmplitude()))) return RESULT_FAILED;

        if (!config.getPCMBuffer().equals("n"))
            if (!setPcmBuffer(Integer.valueOf(config.getPCMBuffer()))) return RESULT_FAILED;

        if (!config.getSampleRate().equals("n"))
            if (!setSampleRate(Integer.valueOf(config.getSampleRate()))) return RESULT_FAILED;

        if (!config.getTimeout().equals("n"))
            if (!setTimeout(Integer.valueOf(config.getTimeout()))) return RESULT_FAILED;

        if (!config.getPlayDelay().equals("n"))
            if (!setPlayDelay(Integer.valueOf(config.getPlayDelay()))) return RESULT_FAILED;

        if (!config.getInitTrackArgs().equals("n"))
            if (!setInitTrackArgs(Integer.valueOf(config.getInitTrackArgs()))) return RESULT_FAILED;

        if (!config.getMaxAmplitude().equals("n"))
            if (!setMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))) return RESULT_FAILED;

        if (!config.getPreLength().equals("n"))
            if (!setPreLength(Integer.valueOf(config.getPreLength()))) return RESULT_FAILED;

        if (!config.getEndLength().equals("n"))
            if (!setEndLength(Integer.valueOf(config.getEndLength()))) return RESULT_FAILED;

        return RESULT_OK;
    }

    /**
     * Same delegate-or-DovilaApi dispatch as the other setters, here for the sample rate.
     */
    private static boolean setSampleRate(int integer) {
        try {
            if (!delegated) {
                DovilaApi.changeSampleRate(integer);
                return true;
            }
            if (delegated) {
                Method changeSampleRate = delegateClass.getDeclaredMethod("changeSampleRate", int.class);
                changeSampleRate.invoke(delegateClass, integer);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Sends a 7-byte command carrying the value and treats a positive transCommand return as
     * success.
     */
    private static boolean setResponseDelay2(int l) {
        System.out.println("call setResponseDelay(" + l + ")");
        try {
            byte[] command = new byte[7];
            byte[] result = new byte[7];
            // A fresh 7-byte array is filled on every call, so no frame is shared between calls.
            fillHeader(command, 0x00, l);

            int res = 0;
            if (!delegated) {
                res = DovilaApi.transCommand(command, command.length, result);
            } else if (delegated) {
                Method transCommand = delegateClass.getDeclaredMethod("transCommand", byte[].class, int.class, byte[].class);
                // The reflective result is unboxed to int; a return of another type throws
                // ClassCastException, which is caught and reported as false.
                res = (int) transCommand.invoke(delegateClass, command, command.length, result);
            }
            return res > 0;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Used both inside doConfig and by autoConfig and autoFix after they restore the 3000 default.
     */
    private static boolean setTimeout(int integer) {
        try {
            if (!delegated) {
                DovilaApi.setTimeOut(integer);
                return true;
            }
            if (delegated) {
                Method changeSampleRate = delegateClass.getDeclaredMethod("setTimeOut", int.class);
                changeSampleRate.invoke(delegateClass, integer);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }


    /**
     * Returns the handler's full list of entries from the mode's asset instead of a single config;
     * other modes return null.
     */
    public static List getAllConfigInfo(int mode, Context context) throws IOException, ParserConfigurationException, SAXException {
        List config = null;
        AssetManager am = context.getAssets();

        if (mode == MODE_3675) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            MobileCfgHandler handler = new MobileCfgHandler();
            reader.setContentHandler(handler);
            InputSource inputSource = new InputSource(am.open(CONFIG_3675_PATH));
            reader.parse(inputSource);
            config = handler.getConfigList();
            return config;

        } else if (mode == MODE_14700) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            MobileCfgHandler handler = new MobileCfgHandler();
            reader.setContentHandler(handler);
            InputSource inputSource = new InputSource(am.open(CONFIG_14700_PATH));
            reader.parse(inputSource);
            config = handler.getConfigList();
            return config;
        }

        Log.d("DovilaConfig", "getConfigInfo finish...");
        return config;
    }


    /**
     * Returns null until a doConfig call has succeeded. It rereads the asset for currentMode, so
     * values applied from applyConfigXml's string are not what it reports.
     */
    public static String[] getConfigArgs(Context context) throws IOException, ParserConfigurationException, SAXException {
        if (configState != RESULT_FAILED) {
            if (currentMode == MODE_3675) {
                MobileConfig config = loadConfig(MODE_3675, context);
                // Order: min amplitude, PCM buffer, sample rate, response delay fir, timeout, play
                // delay, init-track args, max amplitude; the pre-length, end-length and response
                // fields are not included.
                return new String[]{config.getMinAmplitude(), config.getPCMBuffer(), config.getSampleRate(), config.getResponseDelayFir(), config.getTimeout(), config.getPlayDelay(), config.getInitTrackArgs(), config.getMaxAmplitude()};
            } else {
                MobileConfig config = loadConfig(MODE_14700, context);
                return new String[]{config.getMinAmplitude(), config.getPCMBuffer(), config.getSampleRate(), config.getResponseDelayFir(), config.getTimeout(), config.getPlayDelay(), config.getInitTrackArgs(), config.getMaxAmplitude()};
            }
        }

        return null;
    }

    /**
     * Returns a constant, independent of the version that loadVersion reads from the asset.
     */
    public static String getVersion() {
        return "V1.00.00.B1172";
    }


    private static boolean setPlayDelay(int integer) {
        try {
            if (!delegated) {
                DovilaApi.setPlayDelay(integer);
                return true;
            }
            if (delegated) {
                Method setDelay = delegateClass.getDeclaredMethod("setPlayDelay", int.class);
                setDelay.invoke(delegateClass, integer);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Like setPcmBuffer, it reinitializes audio after changing the track buffer argument.
     */
    private static boolean setInitTrackArgs(int integer) {
        try {
            if (!delegated) {
                DovilaApi.setInitTrackBufferArgs(integer);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
                return true;
            }
            if (delegated) {
                Method setTrackPar = delegateClass.getDeclaredMethod("setInitTrackBufferArgs", int.class);
                setTrackPar.invoke(delegateClass, integer);
                Method uninitAudio = delegateClass.getDeclaredMethod("uninitAudio");
                uninitAudio.invoke(delegateClass);
                Method initAudio = delegateClass.getDeclaredMethod("initAudio");
                initAudio.invoke(delegateClass);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }


    private static boolean setMaxAmplitude(int max) {
        try {
            if (!delegated) {
                DovilaApi.setMaxAmplitude(max);
                return true;
            } else if (delegated) {
                Method setMax = delegateClass.getDeclaredMethod("setMaxAmplitude", int.class);
                setMax.invoke(delegateClass, max);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    private static boolean setPreLength(int preLength) {
        try {
            if (!delegated) {
                DovilaApi.setPreLength(preLength);
                return true;
            } else if (delegated) {
                Method setPreLength = delegateClass.getDeclaredMethod("setPreLength", int.class);
                setPreLength.invoke(delegateClass, preLength);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    private static boolean setEndLength(int endLength) {
        try {
            if (!delegated) {
                DovilaApi.setEndLength(endLength);
                return true;
            } else if (delegated) {
                Method setPreLength = delegateClass.getDeclaredMethod("setEndLength", int.class);
                setPreLength.invoke(delegateClass, endLength);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Builds its frame with buildResponsePreLengthCommand and, like setResponseDelay2, counts a
     * positive transCommand return as success.
     */
    private static boolean setResponsePreLength2(int l) {
        System.out.println("call setResponsePreLength(" + l + ")");
        int res = 0;

        // The reply buffer here is 260 bytes, larger than the 7 bytes setResponseDelay2 passes.
        byte[] result = new byte[260];
        byte[] command = buildResponsePreLengthCommand(l);

        try {
            if (!delegated) {
                res = DovilaApi.transCommand(command, command.length, result);
            } else if (delegated) {
                Method transCommand = delegateClass.getDeclaredMethod("transCommand", byte[].class, int.class, byte[].class);
                res = (int) transCommand.invoke(delegateClass, command, command.length, result);
            }
            return res > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }
}
