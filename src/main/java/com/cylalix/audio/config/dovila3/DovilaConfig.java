/*
 * Loads per-device settings from XML assets or from an XML string, then pushes each setting into
 * the audio driver. Each setting goes through DovilaApi, or, after setReflectionTarget, through
 * same-named static methods on another class found by reflection. configureDevice and autoConfig
 * get a MobileConfig, then doConfig walks its fields in a fixed order, skipping any whose value is
 * "n" and stopping with ERROR at the first setter that fails. Parsed configs are cached in static
 * fields, and deviceType, activeDevice, flag and targetClass are static too, so every caller
 * shares them. activeDevice names the configured device only after a doConfig run succeeds, and
 * getConfigValues returns values only while it is set.
 */
package com.cylalix.audio.config.dovila3;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.config.II.MobileConfig;
import com.cylalix.audio.config.II.MobileConfigHandler;
import com.cylalix.audio.config.II.VersionInfo;
import com.cylalix.audio.driver.core.III.DovilaApi;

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
 * Every member is static and nothing reads instance state, so the methods are called on the class
 * itself.
 */
public class DovilaConfig extends Activity {
    public static final int SUCCESS = 1;
    /**
     * Returned by validateConfig and doConfig when a checked setter reports failure;
     * configureDevice, autoConfig and autoValidate pass it straight back to their caller.
     */
    private static final int ERROR = -1; //错误
    private static final int ERROR_INVALID_DEVICE = -2; //错误的设备
    /**
     * Returned when nothing was applied: a null config, an exception caught during apply, or no
     * device whose baud rate change succeeded.
     */
    private static final int RESULT_FAILED = 2; //Result failed
    
    private static final boolean FLAG_ON = true; 
    private static final boolean FLAG_OFF = false;
    
    /**
     * Chooses how each apply helper reaches the driver: FLAG_OFF calls DovilaApi directly, FLAG_ON
     * invokes methods on targetClass. Only setReflectionTarget and resetReflection change it.
     */
    private static boolean flag = FLAG_OFF;
    private static Class targetClass;
    /**
     * Device ids are compared against these values everywhere; getConfigValues tests deviceType
     * against a literal 0, which matches DEVICE_3675.
     */
    private static final int DEVICE_3675 = 0;  //设备3675
    private static final int DEVICE_14700 = 3; //设备14700
    
    /**
     * -1 means no device is configured. Only doConfig sets it to a device, copying deviceType
     * after every checked setter passed; the failure paths of configureDevice, autoConfig and
     * autoValidate put it back to -1.
     */
    private static int activeDevice = -1; //active device
    /**
     * Caches filled by loadConfig and applyConfigXml; autoConfig and autoValidate reuse them
     * instead of re-reading the assets, so a config pushed through applyConfigXml replaces the
     * asset version for later calls.
     */
    private static MobileConfig config3675;
    private static MobileConfig config14700;
    private static final String CONFIG_3675_PATH = "III/mobileConfig3675.xml";
    private static final String CONFIG_14700_PATH = "III/mobileConfig14700.xml";
    /**
     * Device targeted by the current or last configuration attempt; doConfig copies it into
     * activeDevice, so callers set it before doConfig runs.
     */
    private static int deviceType = 0;
    
    /**
     * Tries the 14700 config first and falls back to 3675 only when the 14700 file's support flag
     * reads "s" in any case. A device counts as found when changeBaudrate returns true after
     * initSDK; its config is then applied by doConfig and that result is returned. If the 14700
     * config is null the flag stays false, so the 3675 branch is never taken. A non-numeric sample
     * rate throws NumberFormatException out of this method.
     */
    public static int configureDevice(Context context) throws IOException, ParserConfigurationException, SAXException {	
    	String model = Build.MODEL;
    	boolean support_3675_only = false;
    	
    	MobileConfig config_14700 = loadConfig(DEVICE_14700, context); //load 14700 first.
    	if (config_14700 != null){
    		support_3675_only = "s".equals(config_14700.get_support_3675_only().toLowerCase()) ? true : false;
    		// "n" leaves the rate unset, so 44100 is used: "n" gives 44100, "48000" gives 48000.
    		int sampleRate = "n".equals(config_14700.getSampleRate()) ? 44100 : Integer.valueOf(config_14700.getSampleRate());
    		DovilaApi.initSDK(DEVICE_14700, sampleRate);
    		
    		if (DovilaApi.changeBaudrate(DEVICE_14700)){
    			deviceType = DEVICE_14700;
    			return doConfig(config_14700);
    		}
    	}
    	// loadConfig also refreshes config3675 as a side effect, even when the condition below
    	// then rejects it.
    	MobileConfig config_3675 = loadConfig(DEVICE_3675, context); //load 3675 if failed loading 14700.
    	// Unlike the 14700 path there is no 44100 default here: a 3675 sample rate of "n" skips
    	// this device entirely.
    	if (support_3675_only == true && config_3675 != null 
    			&& !"n".equals(config_3675.getSampleRate())){
    			int sample_rate = Integer.valueOf(config_3675.getSampleRate());
    			DovilaApi.initSDK(DEVICE_3675, sample_rate);
    			if (DovilaApi.changeBaudrate(DEVICE_3675)){
    				deviceType = DEVICE_3675;
    				return doConfig(config_3675);
    			}
    	}
    	// No device was configured, so the SDK is re-initialised with the 14700 id and 44100
    	// before failure is reported.
    	DovilaApi.initSDK(DEVICE_14700, 44100);
    	activeDevice = -1;
		return RESULT_FAILED;
    }
    
    /**
     * Applies the cached config for device, loading it from assets on first use, under a 1000
     * driver timeout. Returns ERROR_INVALID_DEVICE for any id other than the two known ones,
     * doConfig's own result when a config exists, and RESULT_FAILED when the config is null or
     * doConfig throws. Exceptions from loadConfig itself are not caught and reach the caller.
     */
    public static int autoConfig(int device, Context context) throws IOException, ParserConfigurationException, SAXException {
    	MobileConfig config = null;
    	
    	if (device == DEVICE_3675){
    		Log.d("DovilaConfig", "autoConfig 3675!");
    		if (config3675 != null){
    			config = config3675;
    		}else{
    			config = loadConfig(device, context);
    		}
    	}else if (device == DEVICE_14700){
    		Log.d("DovilaConfig", "autoConfig 14700!");
    		
    		if (config14700 != null){
    			config = config14700;
    		}else{
    			config = loadConfig(device, context);
    		}
    	}else{
    		activeDevice = -1;
    		return ERROR_INVALID_DEVICE;
    	}
    	deviceType = device;
    	// The short timeout lasts only while the setters run; the finally block restores 3000.
    	DovilaApi.setTimeOut(1000);
    	int result = RESULT_FAILED;
    	try{

    		if (config != null){
    			// Assigning result before returning lets the finally block see whether doConfig
    			// succeeded.
    			return result = doConfig(config);
    		}
    	}catch(Exception e){
        	e.printStackTrace();
        }finally{
        	DovilaApi.setTimeOut(3000);
        	// Runs after the 3000 reset, so on success the config's own timeout wins: with timeout
        	// "1500" the driver ends at 1500, not 3000. When config is null, result is still
        	// RESULT_FAILED and the short-circuit keeps getTimeout from being called.
        	if (result == SUCCESS && !config.getTimeout().equals("n")) applyTimeout(Integer.valueOf(config.getTimeout()));
        }	
        // Reached only when config was null or doConfig threw; an ERROR from doConfig was already
        // returned above and leaves activeDevice as it was.
        activeDevice = -1;
        return RESULT_FAILED; //failed
    }
    
    /**
     * Same lookup, timeout handling and return codes as autoConfig, but runs validateConfig, which
     * never sets activeDevice. A success leaves activeDevice unchanged, while a null config or
     * exception resets it to -1.
     */
    public static int autoValidate(int device, Context context)
            throws IOException, ParserConfigurationException, SAXException {
        MobileConfig config = null;

        if (device == DEVICE_3675) {
            Log.d("DovilaConfig", "autoConfig 3675!");

            if (config3675 != null) {
                config = config3675;
            } else {
                config = loadConfig(device, context);
            }
        } else if (device == DEVICE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");

            if (config14700 != null) {
                config = config14700;
            } else {
                config = loadConfig(device, context);
            }
        } else {
            activeDevice = -1;

            return ERROR_INVALID_DEVICE;
        }

        deviceType = device;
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
            if (result == SUCCESS && !config.getTimeout().equals("n")) applyTimeout(Integer.valueOf(config.getTimeout()));
        }

        activeDevice = -1;

        return RESULT_FAILED; //failed
    }
    
    /**
     * Returns eight strings in a fixed order (min amplitude, PCM buffer, sample rate, response
     * delay fir, timeout, play delay, init track args, max amplitude), or null while activeDevice
     * is -1. Values come from the asset file, not from a config set through applyConfigXml, and
     * loading them overwrites that device's cached config.
     */
    public static String[] getConfigValues(Context context) throws IOException, ParserConfigurationException, SAXException{
    	if (activeDevice != -1){
    		if (deviceType == 0){
    			MobileConfig config = loadConfig(DEVICE_3675, context);
    			return new String[] {config.getMinAmplitude(), config.getPCMBuffer(), config.getSampleRate(), config.getResponseDelayFir(), config.getTimeout(),
    					config.getPlayDelay(), config.getInitTrackArgs(), config.getMaxAmplitude()};
    		}else{
    			MobileConfig config = loadConfig(DEVICE_14700, context);
    			return new String[] {config.getMinAmplitude(), config.getPCMBuffer(), config.getSampleRate(), config.getResponseDelayFir(), config.getTimeout(),
    					config.getPlayDelay(), config.getInitTrackArgs(), config.getMaxAmplitude()};
    		}
    	}
    	
    	return null;
    }

    /**
     * Applies the same settings as doConfig in the same order, minus ResponseDelayFir and the
     * repeated response commands. It returns ERROR at the first setter that fails, SUCCESS
     * otherwise, and leaves activeDevice alone. A field of "n" is skipped; other non-numeric text
     * makes Integer.valueOf throw NumberFormatException to the caller.
     */
    protected static int validateConfig(MobileConfig config) {
        if (!config.getMinAmplitude().equals("n")) {
            if (!applyMinAmplitude(Integer.valueOf(config.getMinAmplitude()))) {
                return ERROR;
            }
        }

        if (!config.getPCMBuffer().equals("n")) {
            if (!applyInitBuffer(Integer.valueOf(config.getPCMBuffer()))) {
                return ERROR;
            }
        }

        if (!config.getSampleRate().equals("n")) {
            if (!applySampleRate(Integer.valueOf(config.getSampleRate()))) {
                return ERROR;
            }
        }

        if (!config.getTimeout().equals("n")) {
            if (!applyTimeout(Integer.valueOf(config.getTimeout()))) {
                return ERROR;
            }
        }

        if (!config.getPlayDelay().equals("n")) {
            if (!applyPlayDelay(Integer.valueOf(config.getPlayDelay()))) {
                return ERROR;
            }
        }

        if (!config.getInitTrackArgs().equals("n")) {
            if (!applyInitTrackBuffer(Integer.valueOf(config.getInitTrackArgs()))) {
                return ERROR;
            }
        }

        if (!config.getMaxAmplitude().equals("n")) {
            if (!applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude()))) {
                return ERROR;
            }
        }

        if (!config.getPreLength().equals("n")) {
            if (!applyPreLength(Integer.valueOf(config.getPreLength()))) {
                return ERROR;
            }
        }

        if (!config.getEndLength().equals("n")) {
            if (!applyEndLength(Integer.valueOf(config.getEndLength()))) {
                return ERROR;
            }
        }

        return SUCCESS;
    }
    
    /**
     * Pushes each field of config into the driver in a fixed order, skipping "n" fields. It
     * returns ERROR at the first setter that reports failure, so later fields keep their previous
     * driver values. applyInitBuffer and applyInitTrackBuffer each restart audio at their point in
     * this sequence.
     */
    protected static int doConfig(MobileConfig config){
    	
    	if (!config.getMinAmplitude().equals("n")){
	    	if (!applyMinAmplitude(Integer.valueOf(config.getMinAmplitude())))
	    		return ERROR;
    	}
    	
    	if (!config.getPCMBuffer().equals("n")){
	    	if (!applyInitBuffer(Integer.valueOf(config.getPCMBuffer())))
	    		return ERROR;
    	}
    	
    	if (!config.getSampleRate().equals("n")){
	    	if (!applySampleRate(Integer.valueOf(config.getSampleRate())))
	    		return ERROR;
    	}
    	
    	
    	// ResponseDelayFir is sent as a driver command through transCommand, and the ResponseDelay
    	// field uses the same command again in the loop below.
    	if (!config.getResponseDelayFir().equals("n")){
	    	if (!applyResponseDelay(Integer.valueOf(config.getResponseDelayFir())))
	    		return ERROR;
    	}
    	
    	if (!config.getTimeout().equals("n")){
	    	if (!applyTimeout(Integer.valueOf(config.getTimeout())))
	    		return ERROR;
    	}
    	
    	if (!config.getPlayDelay().equals("n")){
	    	if (!applyPlayDelay(Integer.valueOf(config.getPlayDelay())))
	    		return ERROR;
    	}
    	
    	if (!config.getInitTrackArgs().equals("n")){
	    	if (!applyInitTrackBuffer(Integer.valueOf(config.getInitTrackArgs())))
	    		return ERROR;
    	}

    	if (!config.getMaxAmplitude().equals("n")){
	    	if (!applyMaxAmplitude(Integer.valueOf(config.getMaxAmplitude())))
	    		return ERROR;
    	}
    	
    	//PreLength, EndLength
    	if (!config.getPreLength().equals("n")){
	    	if (!applyPreLength(Integer.valueOf(config.getPreLength())))
	    		return ERROR;
    	}
    	if (!config.getEndLength().equals("n")){
	    	if (!applyEndLength(Integer.valueOf(config.getEndLength())))
	    		return ERROR;
    	}
    	
    	byte out[] = new byte[0];
        out = wrapPayload(out);

        // Both commands are sent twice, alternating; their results are not checked, so a failure
        // here still ends in SUCCESS.
        for (int i = 0; i < 2; i++) { //apply 2 times.
            if (!config.getResponseDelay().equals("n")) {
                applyResponseDelay(Integer.valueOf(config.getResponseDelay()));
            }

            if (!config.getResponsePreLength().equals("n")) {
                applyResponsePreLength(Integer.valueOf(config.getResponsePreLength()));
            }
        }
        // Marks the device active only after every checked setter passed; getConfigValues depends
        // on this.
        activeDevice = deviceType;
    	
    	
    	return SUCCESS;
        
    }
    
    /**
     * Parses the 3675 asset regardless of the active device and returns the handler's version
     * converted to text by string concatenation.
     */
    public static String readConfigVersion(Context context) throws IOException, ParserConfigurationException, SAXException{
    	AssetManager assetsManager = context.getAssets();
       	SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        MobileConfigHandler handler = new MobileConfigHandler();
        xr.setContentHandler(handler);
        xr.parse(new InputSource(assetsManager.open(CONFIG_3675_PATH))); //always read from 3675.
        String sVersion = handler.getVersion() + "";
        return sVersion;
    }
            
    /**
     * Returns the handler's full list of parsed configs for the device's asset file without
     * touching the caches; null for any other device id.
     */
    public static List getAllConfigInfo(int device, Context context) throws IOException, ParserConfigurationException, SAXException{	
      	AssetManager assetsManager = context.getAssets();
      	
    	if (device == DEVICE_3675){
	       	SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        MobileConfigHandler handler = new MobileConfigHandler();
	        xr.setContentHandler(handler);
	        xr.parse(new InputSource(assetsManager.open(CONFIG_3675_PATH)));
	        return handler.getConfigList();
    	}else if (device == DEVICE_14700){
    		SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        MobileConfigHandler handler = new MobileConfigHandler();
	        xr.setContentHandler(handler);
	        xr.parse(new InputSource(assetsManager.open(CONFIG_14700_PATH)));
	        return handler.getConfigList();
    	}
    	Log.d("DovilaConfig", "getConfigInfo finish...");
    	return null;
    }
    
    
    /**
     * Parses the asset file for device and stores the handler's config in the matching cache
     * field, overwriting any earlier value, including one set by applyConfigXml. Returns null for
     * an unknown device; an asset that cannot be opened makes AssetManager.open throw IOException.
     */
    public static MobileConfig loadConfig(int device, Context context) 
    throws IOException, ParserConfigurationException, SAXException{	
      	AssetManager assetsManager = context.getAssets();
      	
    	if (device == DEVICE_3675){
	       	SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        MobileConfigHandler handler = new MobileConfigHandler();
	        xr.setContentHandler(handler);
	        xr.parse(new InputSource(assetsManager.open(CONFIG_3675_PATH)));
	        config3675 = handler.getConfig();
	        return config3675;
    	}else if (device == DEVICE_14700){
    		SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        MobileConfigHandler handler = new MobileConfigHandler();
	        xr.setContentHandler(handler);
	        xr.parse(new InputSource(assetsManager.open(CONFIG_14700_PATH)));
	        config14700 = handler.getConfig();
	        return config14700;
    	}
    	Log.d("DovilaConfig", "getConfigInfo finish...");
    	return null;
    }
    
    /**
     * 
     * @param cls 要调用sdk的反射机制类
     */
    public static void setReflectionTarget(Class cls){
    	// From now on each apply helper calls static methods by name on cls, which must declare
    	// them itself, since getDeclaredMethod does not search superclasses.
    	flag = FLAG_ON;
    	targetClass = cls;
    }
    
    /**
     * Returns every apply helper to direct DovilaApi calls.
     */
    public static void resetReflection(){
    	flag = FLAG_OFF;
    	targetClass = null;
    }
    
    /**
     * Parses an XML string and replaces the cached config for device, so later autoConfig or
     * autoValidate calls use it. deviceType is updated before the device id is checked, so an
     * unknown id still changes it and then returns without applying anything. When the parsed
     * config's immediate field is "true", autoConfig applies it at once and its return code is
     * discarded.
     */
    public static void applyConfigXml(String config, int device, Context context) 
    throws IOException, ParserConfigurationException, SAXException{
    	SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        MobileConfigHandler handler = new MobileConfigHandler();
        xr.setContentHandler(handler);
        StringReader sr=new StringReader(config);
        xr.parse(new InputSource(sr));
        deviceType = device;
        MobileConfig mbConfig;
        
        if (device == DEVICE_3675){
        	config3675 = handler.getConfig();
        	mbConfig = config3675;
        }else if (device == DEVICE_14700){
        	config14700 = handler.getConfig();
        	mbConfig = config14700;
        }
        else return;
        
        if (mbConfig == null) return;
        if (mbConfig.getImmediate().equals("true")){
        	//apply the command.
        	autoConfig(device, context);
        }
    }
    
    //对设置类型的命令进行填充
    private static void fillSetCommand(byte[] cmd, int fileId, int value){
    	// cmd must hold at least 7 bytes. Bytes 0-2 and 4 are fixed, byte 3 is fileId cut to its
    	// low 8 bits, and bytes 5-6 carry value, high byte first.
    	cmd[0] = (byte)0xf0;
    	cmd[1] = (byte)0xc6;
    	cmd[2] = 0;
    	
    	cmd[3] = (byte)fileId;
    	cmd[4] = 2;
    	
    	// For 0 to 0xffff both branches give the same two bytes: 200 gives 00 C8, 255 takes the
    	// else branch and gives 00 FF, 300 gives 01 2C. Bits above 16 are dropped (70000 gives 11
    	// 70), and a negative value stays in this branch, so -1 gives 00 FF.
    	if (value < 0xff){
    		cmd[5] = 0;
    		cmd[6] = (byte)value;
    	}else{
    		cmd[5] = (byte)((value >> 8) & 0xff);
    		cmd[6] = (byte)(value & 0xff);
    	}
    }
    
    /**
     * Prints 0 and touches none of the static state.
     */
    public static void main(String args[]){
    	System.out.print(0);
    }  
    
    /**
     * Builds a 7-byte command with fillSetCommand's layout and file id 0 but a different second
     * byte; applyResponsePreLength sends it.
     */
    public static byte[] buildPreLengthCommand(int timesX){
    	byte outBytes[] = new byte[7];
    	outBytes[0] = (byte) 0xf0;
    	outBytes[1] = (byte) 0xc7;
    	outBytes[2] = (byte) 0x00;
    	outBytes[3] = (byte) 0x00;
    	
    	outBytes[4] = (byte) 0x02;
    	if (timesX < 0xff){
    		outBytes[5] = 0;
    		outBytes[6] = (byte)timesX;
    	}else{
    		outBytes[5] = (byte) ((timesX >> 8) & 0xff);
    		outBytes[6] = (byte) (timesX & 0xff);
    	}
    	
    	return outBytes;
    }
    
    //set command for file id 0 (response delay)
    public static byte[] buildResponseDelayCommand(int timesX){
    	// Produces the same bytes as fillSetCommand(out, 0x00, timesX).
    	byte outBytes[] = new byte[7];
    	outBytes[0] = (byte) 0xf0;
    	outBytes[1] = (byte) 0xc6;
    	outBytes[2] = (byte) 0x00;
    	outBytes[3] = (byte) 0x00;
    	
    	outBytes[4] = (byte) 0x02;
    	if (timesX < 0xff){
    		outBytes[5] = 0;
    		outBytes[6] = (byte)timesX;
    	}else{
    		outBytes[5] = (byte) ((timesX >> 8) & 0xff);
    		outBytes[6] = (byte) (timesX & 0xff);
    	}
    	
    	return outBytes;
    }
    
    /**
     * Returns a new array of five fixed prefix bytes followed by a copy of payload. Byte 4 holds
     * the length cast to a byte, so an empty payload gives 5 bytes ending in 0, and a 256-byte
     * payload also records 0.
     */
    public static byte[] wrapPayload(byte[] payload){
    	byte outBytes[] = new byte[5 + payload.length];
    	outBytes[0] = (byte)0xf0;
    	outBytes[1] = (byte)0xc3;
    	outBytes[2] = 0;
    	outBytes[3] = (byte)0;
    	outBytes[4] = (byte)payload.length;
    	
    	for (int i = 0; i < payload.length; i ++){
    		outBytes[5 + i] = payload[i];
    	}
    	return outBytes;
    }
    
    //response delay
    private static boolean applyResponseDelay(int timesX){
    	System.out.println("call setResponseDelay(" + timesX + ")");
    	try
    	{
    		//初始化变量
    		byte[] out = new byte[7];
    		byte[] in = new byte[7];
    		int ret = 0;
    		
	    	//填充数据
	        fillSetCommand(out, 0x00, timesX);
	
	        //调用驱动进行填充
	        if (flag == FLAG_OFF){
	        	ret = DovilaApi.transCommand(out, out.length, in);
	        }else if (flag == FLAG_ON){
	        	Object r = targetClass.getDeclaredMethod("transCommand", new Class[]{byte[].class, int.class, byte[].class}).
	        	invoke(targetClass, new Object[]{out, out.length, in});
	        	// Unboxing expects the reflected transCommand to return an int; any other result
	        	// throws and is caught, giving false.
	        	ret = (Integer) r;
	        }
	        if (ret <= 0) {
	            return false;
	        }
	        return true;
    	}
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    //设置 response pre length.
    private static boolean applyResponsePreLength(int timesX){
    	// Same send-and-check pattern as applyResponseDelay, using buildPreLengthCommand and a
    	// 260-byte reply buffer; doConfig does not check the boolean it returns.
    	System.out.println("call setResponsePreLength(" + timesX + ")");
    	
    	byte[] inBytes = new byte[260];
        byte[] outBytes = buildPreLengthCommand(timesX);

        int ret = 0;
        try
    	{
	        if (flag == FLAG_OFF){
	        	ret = DovilaApi.transCommand(outBytes, outBytes.length, inBytes);
	        }else if (flag == FLAG_ON){
	        	Object r = targetClass.getDeclaredMethod("transCommand", new Class[]{byte[].class, int.class, byte[].class}).
	        	invoke(targetClass, new Object[]{outBytes, outBytes.length, inBytes});
	        	ret = (Integer) r;
	        }
	        if (ret <= 0) {
	        	return false;
	        }
	        return true;
    	}
    	catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    //设置MinAmplitude
    private static boolean applyMinAmplitude(int timesX){
		// Every setter helper from here down follows this pattern. With FLAG_OFF it calls
		// DovilaApi directly; with FLAG_ON it invokes the same-named static method on targetClass.
		// It returns true whenever nothing throws; any exception, including a method not declared
		// on targetClass, is printed and gives false.
		String methodName = "setMinAvailableAmplitude";
    	try{
            if (flag == FLAG_OFF){
            	DovilaApi.setMinAvailableAmplitude(timesX);
            	return true;
            }else if (flag == FLAG_ON){
            	Method method = targetClass.getDeclaredMethod(methodName, new Class[]{int.class});
            	method.invoke(targetClass, new Object[]{timesX});
            }
            return true;
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }
    
    //设置 MaxAmplitude
    private static boolean applyMaxAmplitude(int timesX){
		String methodName = "setMaxAmplitude";
    	try{
            if (flag == FLAG_OFF){
            	DovilaApi.setMaxAmplitude(timesX);
            	return true;
            }else if (flag == FLAG_ON){
            	Method method = targetClass.getDeclaredMethod(methodName, new Class[]{int.class});
            	method.invoke(targetClass, new Object[]{timesX});
            }
            return true;
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }
    
    //设置PreLength
    private static boolean applyPreLength(int timesX){
		// In doConfig and validateConfig this runs after both amplitude settings and just before
		// applyEndLength.
		String methodName = "setPreLength";
    	try{
            if (flag == FLAG_OFF){
            	DovilaApi.setPreLength(timesX);
            	return true;
            }else if (flag == FLAG_ON){
            	Method method = targetClass.getDeclaredMethod(methodName, new Class[]{int.class});
            	method.invoke(targetClass, new Object[]{timesX});
            }
            return true;
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }
    
    //设置EndLength
    private static boolean applyEndLength(int timesX){
		String methodName = "setEndLength";
    	try{
            if (flag == FLAG_OFF){
            	DovilaApi.setEndLength(timesX);
            	return true;
            }else if (flag == FLAG_ON){
            	Method method = targetClass.getDeclaredMethod(methodName, new Class[]{int.class});
            	method.invoke(targetClass, new Object[]{timesX});
            }
            return true;
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }
    
    //设置Sample Rate
    private static boolean applySampleRate(int timesX){
		// In doConfig's sequence this follows the audio restart from applyInitBuffer and precedes
		// the one from applyInitTrackBuffer.
		String methodName = "changeSampleRate";
    	try{
            if (flag == FLAG_OFF){
            	DovilaApi.changeSampleRate(timesX);
            	return true;
            }else if (flag == FLAG_ON){
            	Method method = targetClass.getDeclaredMethod(methodName, new Class[]{int.class});
            	method.invoke(targetClass, new Object[]{timesX});
            }
            return true;
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }
    
    //设置Timeout
    private static boolean applyTimeout(int timesX){
		// Also called from the finally blocks of autoConfig and autoValidate, after their reset to
		// 3000.
		String methodName = "setTimeOut";
    	try{
            if (flag == FLAG_OFF){
            	DovilaApi.setTimeOut(timesX);
            	return true;
            }else if (flag == FLAG_ON){
            	Method method = targetClass.getDeclaredMethod(methodName, new Class[]{int.class});
            	method.invoke(targetClass, new Object[]{timesX});
            }
            return true;
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }
    
    //设置PlayDelay
    private static boolean applyPlayDelay(int playDelay){
		String methodName = "setPlayDelay";
    	try{
            if (flag == FLAG_OFF){
            	DovilaApi.setPlayDelay(playDelay);
            	return true;
            }else if (flag == FLAG_ON){
            	Method method = targetClass.getDeclaredMethod(methodName, new Class[]{int.class});
            	method.invoke(targetClass, new Object[]{playDelay});
            }
            return true;
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }
    
    //Initbuffer
    private static boolean applyInitBuffer(int initBufferSize){
		// Sets the buffer argument, then uninitialises and reinitialises audio in that order, so
		// initialisation runs after the new value is stored. With reflection all three methods
		// must be declared on targetClass, and the restart is skipped if the first invoke throws.
		String methodName = "setInitBufferArgs";
    	try{
            if (flag == FLAG_OFF){
            	DovilaApi.setInitBufferArgs(initBufferSize);
            	DovilaApi.uninitAudio();
            	DovilaApi.initAudio();
            	return true;
            }else if (flag == FLAG_ON){
            	Method method = targetClass.getDeclaredMethod(methodName, new Class[]{int.class});
            	method.invoke(targetClass, new Object[]{initBufferSize});
            	
            	targetClass.getDeclaredMethod("uninitAudio", new Class[]{}).
            	invoke(targetClass, new Object[]{});
            	
            	targetClass.getDeclaredMethod("initAudio", new Class[]{}).
            	invoke(targetClass, new Object[]{});

            }
            return true;
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }
    
    //Init Track Buffer
    private static boolean applyInitTrackBuffer(int initTrackBufferSize){
		// Same set-then-restart sequence as applyInitBuffer for the track buffer argument, so
		// doConfig restarts audio twice when both buffer fields are set.
		String methodName = "setInitTrackBufferArgs";
    	try{
            if (flag == FLAG_OFF){
            	DovilaApi.setInitTrackBufferArgs(initTrackBufferSize);
            	DovilaApi.uninitAudio();
            	DovilaApi.initAudio();
            	return true;
            }else if (flag == FLAG_ON){
            	Method method = targetClass.getDeclaredMethod(methodName, new Class[]{int.class});
            	method.invoke(targetClass, new Object[]{initTrackBufferSize});
            	
            	targetClass.getDeclaredMethod("uninitAudio", new Class[]{}).
            	invoke(targetClass, new Object[]{});
            	
            	targetClass.getDeclaredMethod("initAudio", new Class[]{}).
            	invoke(targetClass, new Object[]{});
            }
            return true;
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
    }
    
    /**
     * Prefixes VersionInfo.VERSION_CODE with fixed text; it is separate from the version that
     * readConfigVersion reads from the XML.
     */
    public static String getVersion(){
    	return  "V1.00.00." + VersionInfo.VERSION_CODE;
    }

}
