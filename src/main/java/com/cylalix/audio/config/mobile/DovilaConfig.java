/*
 * Reads audio tuning settings from XML, either from bundled assets or from a string, and pushes
 * each value to the native audio driver. Values go straight to DovilaApi, or by reflection to a
 * static class registered with setDelegate. configureDevice tries the 14700 asset first, then the
 * 3675 one, and otherwise initializes SDK defaults. All state is static and shared: the cached
 * config per mode, currentMode, the delegate choice, and state, which stays -1 until doConfig
 * completes. getConfigValues returns values only after a successful doConfig, and a field equal to
 * "n" is always skipped when applying.
 */
package com.cylalix.audio.config.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.cylalix.audio.driver.core.IV.DovilaApi;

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

public class DovilaConfig extends Activity
{
	public static final int RESULT_OK = 1;
	private static final int ERR_UNSUPPORTED_MODE = -2;
	private static final int ERR_CONFIG = -1;
	private static final int RESULT_NO_CONFIG = 2;
	private static final boolean FLAG_FALSE = false;
	private static final boolean FLAG_TRUE = true;
	/**
	 * Selects the path in every apply method: false calls DovilaApi directly, true invokes
	 * same-named methods on delegateClass reflectively.
	 */
	private static boolean hasDelegate = FLAG_FALSE;
	/**
	 * The two supported mode codes, 0 and 3, are also the values passed to initSDK and
	 * changeBaudrate for each mode.
	 */
	private static final int MODE_3675 = 0;
	private static final int MODE_14700 = 3;
	private static Class delegateClass;
	/**
	 * -1 means no configuration has been applied. It becomes RESULT_OK (1) only at the end of
	 * doConfig and is reset to -1 on the failure paths of configureDevice, autoConfig and
	 * autoValidate.
	 */
	private static int state = -1;
	/**
	 * Decides which asset getConfigValues reloads: MODE_3675 reloads the 3675 file, and any other
	 * value reloads the 14700 file.
	 */
	private static int currentMode;
	/**
	 * Per-mode cache filled by loadConfig or loadConfigFromString. autoConfig and autoValidate
	 * reuse it before reading assets, so the last parse wins.
	 */
	private static MobileConfig config3675 = null;
	private static MobileConfig config14700 = null;
	private static final String config3675Path = "IV/mobileConfig3675.xml";
	private static final String config14700Path = "IV/mobileConfig14700.xml";

	/**
	 * Runs the same setter sequence as doConfig but skips both response-delay fields and the
	 * command phase, and leaves state untouched. It stops at the first setter that returns false
	 * and returns -1, leaving earlier settings applied. A non-numeric field throws
	 * NumberFormatException out of this method.
	 */
	protected static int validateConfig(MobileConfig cfg){
		if(!cfg.getMinAmplitude().equals("n")){
			if(!applyMinAmplitude(Integer.valueOf(cfg.getMinAmplitude()).intValue()))return ERR_CONFIG;
		}
		if(!cfg.getPCMBuffer().equals("n")){
			if(!applyPcmBuffer(Integer.valueOf(cfg.getPCMBuffer())))return ERR_CONFIG;
		}
		if(!cfg.getSampleRate().equals("n")){
			if(!applySampleRate(Integer.valueOf(cfg.getSampleRate())))return ERR_CONFIG;
		}
		if(!cfg.getTimeout().equals("n")){
			if(!applyTimeout(Integer.valueOf(cfg.getTimeout())))return ERR_CONFIG;
		}
		if(!cfg.getPlayDelay().equals("n")){
			if(!applyPlayDelay(Integer.valueOf(cfg.getPlayDelay())))return ERR_CONFIG;
		}
		if(!cfg.getInitTrackArgs().equals("n")){
			if(!applyInitTrackArgs(Integer.valueOf(cfg.getInitTrackArgs())))return ERR_CONFIG;
		}
		if(!cfg.getMaxAmplitude().equals("n")){
			if(!applyMaxAmplitude(Integer.valueOf(cfg.getMaxAmplitude())))return ERR_CONFIG;
		}
		if(!cfg.getPreLength().equals("n")){
			if(!applyPreLength(Integer.valueOf(cfg.getPreLength())))return ERR_CONFIG;
		}
		if(!cfg.getEndLength().equals("n")){
			if(!applyEndLength(Integer.valueOf(cfg.getEndLength())))return ERR_CONFIG;
		}
		return RESULT_OK;
	}
	/**
	 * Parses the mode's asset with a fresh SAX handler and overwrites that mode's cache, including
	 * one set from a string. An unsupported mode only logs and returns null, and a missing asset
	 * throws IOException from am.open.
	 */
	public static MobileConfig loadConfig(int mode,Context ctx) throws IOException, ParserConfigurationException, SAXException{
		AssetManager am = ctx.getAssets();
		if(mode == MODE_3675){
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			MobileConfigHandler devHandler = new MobileConfigHandler();
			xr.setContentHandler(devHandler);
			InputSource source = new InputSource(am.open(config3675Path));
			xr.parse(source);
			config3675 = devHandler.getConfig();
			return config3675;
		}else if(mode == MODE_14700){
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			MobileConfigHandler devHandler = new MobileConfigHandler();
			xr.setContentHandler(devHandler);
			InputSource source = new InputSource(am.open(config14700Path));
			xr.parse(source);
			config14700 = devHandler.getConfig();
			return config14700;
		}else{
			Log.d("DovilaConfig", "getConfigInfo finish...");
		}
		return null;
	}
	/**
	 * Reverts to direct DovilaApi calls for all later apply methods.
	 */
	public static void clearDelegate(){
		hasDelegate = FLAG_FALSE;
		delegateClass = null;
	}
	/**
	 * The class must itself declare static methods with the DovilaApi names and signatures,
	 * because getDeclaredMethod does not search superclasses. The Class object is passed as the
	 * invoke receiver, which reflection ignores for static methods.
	 */
	public static void setDelegate(Class cls){
		hasDelegate = FLAG_TRUE;
		delegateClass = cls;
	}
	private static boolean applySampleRate(int val) {
		// Any exception, including NoSuchMethodException or one thrown inside the delegate, is
		// printed and turns into false, which makes doConfig return -1.
		try {
			if(hasDelegate == FLAG_FALSE)DovilaApi.changeSampleRate(val);
			else if(hasDelegate == FLAG_TRUE){
				Method method = delegateClass.getDeclaredMethod("changeSampleRate",int.class);
				method.invoke(delegateClass, val);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Builds a 7-byte set command with item byte 0 and sends it through transCommand. Success
	 * means transCommand reported more than zero bytes; a non-Integer delegate result fails the
	 * cast and returns false.
	 */
	private static boolean applyResponseDelay(int val) {
		System.out.println("call setResponseDelay("+val+")");
		byte[] src = new byte[7];
		byte[] dst = new byte[7];
		fillSetCommand(src,0x00,val);
		int i = 0;
		try {
			if(hasDelegate == FLAG_FALSE)i = DovilaApi.transCommand(src, src.length, dst);
			else if(hasDelegate == FLAG_TRUE){
				Method method = delegateClass.getDeclaredMethod("transCommand", byte[].class,int.class,byte[].class);
				Object ret = method.invoke(delegateClass, src,src.length,dst);
				i = (Integer)ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return i>0?FLAG_TRUE:FLAG_FALSE;
	}
	/**
	 * Same as applyResponseDelay, but the command comes from buildCommand, which differs in the
	 * second header byte, and the reply buffer holds 260 bytes.
	 */
	private static boolean applyResponsePreLength(int val) {
		System.out.println("call setResponsePreLength("+val+")");
		byte[] dst = new byte[260];
		byte[] src = buildCommand(val);
		int i = 0;
		try {
			if(hasDelegate == FLAG_FALSE)i = DovilaApi.transCommand(src, src.length, dst);
			else if(hasDelegate == FLAG_TRUE){
				Method method = delegateClass.getDeclaredMethod("transCommand", byte[].class,int.class,byte[].class);
				Object ret = method.invoke(delegateClass, src,src.length,dst);
				i = (Integer)ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return i>0?FLAG_TRUE:FLAG_FALSE;
	}
	/**
	 * Sets the buffer argument and then calls uninitAudio followed by initAudio, in that order on
	 * both paths. Reordering would restart audio before the argument is set.
	 */
	private static boolean applyPcmBuffer(int val) {
		try {
			if(hasDelegate == FLAG_FALSE){
				DovilaApi.setInitBufferArgs(val);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			}
			else if(hasDelegate == FLAG_TRUE){
				Method method = delegateClass.getDeclaredMethod("setInitBufferArgs",int.class);
				method.invoke(delegateClass, val);
				method = delegateClass.getDeclaredMethod("uninitAudio");
				method.invoke(delegateClass);
				method = delegateClass.getDeclaredMethod("initAudio");
				method.invoke(delegateClass);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	private static boolean applyTimeout(int val) {
		try {
			if(hasDelegate == FLAG_FALSE)DovilaApi.setTimeOut(val);
			else if(hasDelegate == FLAG_TRUE){
				Method method = delegateClass.getDeclaredMethod("setTimeOut",int.class);
				method.invoke(delegateClass, val);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	private static boolean applyPlayDelay(int val) {
		try {
			if(hasDelegate == FLAG_FALSE)DovilaApi.setPlayDelay(val);
			else if(hasDelegate == FLAG_TRUE){
				Method method = delegateClass.getDeclaredMethod("setPlayDelay",int.class);
				method.invoke(delegateClass, val);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Follows the same set-then-restart sequence as applyPcmBuffer, but for the track buffer
	 * argument.
	 */
	private static boolean applyInitTrackArgs(int val) {
		try {
			if(hasDelegate == FLAG_FALSE)
			{
				DovilaApi.setInitTrackBufferArgs(val);
				DovilaApi.uninitAudio();
				DovilaApi.initAudio();
			}
			else if(hasDelegate == FLAG_TRUE){
				Method method = delegateClass.getDeclaredMethod("setInitTrackBufferArgs",int.class);
				method.invoke(delegateClass, val);
				method = delegateClass.getDeclaredMethod("uninitAudio");
				method.invoke(delegateClass);
				method = delegateClass.getDeclaredMethod("initAudio");
				method.invoke(delegateClass);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	private static boolean applyMinAmplitude(int val) {
		try {
			if(hasDelegate == FLAG_FALSE)DovilaApi.setMinAvailableAmplitude(val);
			else if(hasDelegate == FLAG_TRUE){
				Method method = delegateClass.getDeclaredMethod("setMinAvailableAmplitude",int.class);
				method.invoke(delegateClass, val);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	private static boolean applyMaxAmplitude(int val) {
		try {
			if(hasDelegate == FLAG_FALSE)DovilaApi.setMaxAmplitude(val);
			else if(hasDelegate == FLAG_TRUE){
				Method method = delegateClass.getDeclaredMethod("setMaxAmplitude",int.class);
				method.invoke(delegateClass, val);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	private static boolean applyPreLength(int val) {
		try {
			if(hasDelegate == FLAG_FALSE)DovilaApi.setPreLength(val);
			else if(hasDelegate == FLAG_TRUE){
				Method method = delegateClass.getDeclaredMethod("setPreLength",int.class);
				method.invoke(delegateClass, val);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	private static boolean applyEndLength(int val) {
		try {
			if(hasDelegate == FLAG_FALSE)DovilaApi.setEndLength(val);
			else if(hasDelegate == FLAG_TRUE){
				Method method = delegateClass.getDeclaredMethod("setEndLength",int.class);
				method.invoke(delegateClass, val);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Parses the XML text, records mode in currentMode even when it is unsupported, and replaces
	 * that mode's cache. autoConfig runs only when the immediate field is exactly "true"
	 * (case-sensitive). Otherwise the parsed config just waits in the cache for a later autoConfig
	 * or autoValidate.
	 */
	public static void loadConfigFromString(String xml,int mode,Context ctx) throws IOException, ParserConfigurationException, SAXException{
		//get config information by xml from string!
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		MobileConfigHandler devHandler = new MobileConfigHandler();
		xr.setContentHandler(devHandler);
		StringReader sr = new StringReader(xml);
		InputSource source = new InputSource(sr);
		xr.parse(source);
		currentMode = mode;
		if(mode == MODE_3675){
			config3675 = devHandler.getConfig();
			if(config3675 == null)return;
			else if(config3675.getImmediate().equals("true"))autoConfig(mode,ctx);
			else return;
			return;
		}else if(mode == MODE_14700){
			config14700 = devHandler.getConfig();
			if(config14700 == null)return;
			else if(config14700.getImmediate().equals("true"))autoConfig(mode,ctx);
			else return;
			return;
		}else return;
	}
	/**
	 * Layout is five fixed bytes, then the value big-endian in bytes 5 and 6. For example, val 300
	 * gives 0x01, 0x2C and val 40 gives 0x00, 0x28. Values of 255 or more use the shift branch,
	 * and anything above 65535 loses its high bits.
	 */
	private static void fillSetCommand(byte[] s,int item,int val){
		s[0] = (byte)0xF0;
		s[1] = (byte)0xc6;
		s[2] = (byte)0x00;
		s[3] = (byte)(item);
		s[4] = (byte)0x02;
		if(val < 255){
			s[5] = (byte)0;
			s[6] = (byte)val;
		}else{
			s[5] = (byte)((val >> 8)&0xFF);
			s[6] = (byte)(val&0xFF);
		}
	}
	/**
	 * Produces the same bytes as fillSetCommand with item 0. For example, len 512 gives 0x02, 0x00
	 * in the last two bytes.
	 */
	public static byte[] buildHeaderCommand(int len) {
		byte[] cmd = new byte[7];
		cmd[0] = (byte)0xF0;
		cmd[1] = (byte)0xc6;
		cmd[2] = (byte)0x00;
		cmd[3] = (byte)0x00;
		cmd[4] = (byte)0x02;
		if(len < 255){
			cmd[5] = (byte)0;
			cmd[6] = (byte)len;
		}else{
			cmd[5] = (byte)((len >> 8)&0xFF);
			cmd[6] = (byte)(len&0xFF);
		}
		return cmd;
	}
	/**
	 * Returns null until a configuration has succeeded. After that it re-parses the asset for
	 * currentMode, so a string-loaded config is not reflected and the cache is overwritten. The
	 * eight values come in fixed order, and "n" entries are returned unchanged.
	 */
	public static String[] getConfigValues(Context ctx) throws IOException, ParserConfigurationException, SAXException{
		if(state != -1){
			if(currentMode == MODE_3675){
				MobileConfig cfg = loadConfig(0,ctx);
				String[] values = {cfg.getMinAmplitude(),cfg.getPCMBuffer(),cfg.getSampleRate(),cfg.getResponseDelayFir(),cfg.getTimeout(),cfg.getPlayDelay(),cfg.getInitTrackArgs(),cfg.getMaxAmplitude()};
				return values;
			}else{
				MobileConfig cfg = loadConfig(3,ctx);
				String[] values = {cfg.getMinAmplitude(),cfg.getPCMBuffer(),cfg.getSampleRate(),cfg.getResponseDelayFir(),cfg.getTimeout(),cfg.getPlayDelay(),cfg.getInitTrackArgs(),cfg.getMaxAmplitude()};
				return values;
			}
		}else{
			return null;
		}
	}
	public static void main(String[] args){
		System.out.print(0);
	}
	/**
	 * Same 7-byte length layout as buildHeaderCommand, with 0xC7 as the second byte instead of
	 * 0xc6.
	 */
	public static byte[] buildCommand(int len) {
		byte[] cmd = new byte[7];
		cmd[0] = (byte)0xF0;
		cmd[1] = (byte)0xC7;
		cmd[2] = (byte)0x00;
		cmd[3] = (byte)0x00;
		cmd[4] = (byte)0x02;
		if(len < 255){
			cmd[5] = (byte)0;
			cmd[6] = (byte)len;
		}else{
			cmd[5] = (byte)((len >> 8)&0xFF);
			cmd[6] = (byte)(len&0xFF);
		}
		return cmd;
	}
	/**
	 * Prefixes the payload with a 5-byte header whose last byte is the payload length truncated to
	 * 8 bits. A 300-byte payload records 44, and an empty payload yields just the 5 header bytes
	 * with length 0.
	 */
	public static byte[] wrapPayload(byte[] pload){
		byte[] rel = new byte[5+pload.length];
		rel[0] = (byte)0xF0;
		rel[1] = (byte)0xC3;
		rel[2] = (byte)0x00;
		rel[3] = (byte)0x00;
		rel[4] = (byte)pload.length;
		for(int i = 0;i < pload.length;i++){
			rel[5+i] = pload[i];
		}
		return rel;
	}
	/**
	 * Tries the 14700 asset first. It initializes the SDK with mode 3 and the configured sample
	 * rate, or 44100 when the field is "n", then applies the config if changeBaudrate(3) succeeds.
	 * Otherwise it applies the 3675 config only if the 14700 file marked 3675 support as "s" (any
	 * case) and the 3675 file names a sample rate. If neither path applies, it falls back to
	 * initSDK(3,44100), clears state and returns 2.
	 */
	public static int configureDevice(Context ctx) throws IOException, ParserConfigurationException, SAXException{
		String model = Build.MODEL;
		MobileConfig cfg = DovilaConfig.loadConfig(MODE_14700,ctx);//preferred config!
		boolean bOnly3675 = FLAG_FALSE;
		if(cfg != null){
			// bOnly3675 stays false when the 14700 config is null, so the 3675 branch below is
			// then never taken.
			bOnly3675 = "s".equals(cfg.get_support_3675_only().toLowerCase())?FLAG_TRUE:FLAG_FALSE;
			DovilaApi.initSDK(3,!"n".equals(cfg.getSampleRate())?Integer.valueOf(cfg.getSampleRate()):44100);
			if(FLAG_TRUE == DovilaApi.changeBaudrate(3)){
				currentMode = MODE_14700;
				return DovilaConfig.doConfig(cfg);
			}
		}
		cfg = DovilaConfig.loadConfig(MODE_3675,ctx);
		if(bOnly3675 && cfg != null && !"n".equals(cfg.getSampleRate())){
			DovilaApi.initSDK(0,Integer.valueOf(cfg.getSampleRate()));
			if(FLAG_TRUE == DovilaApi.changeBaudrate(MODE_3675)){
				currentMode = MODE_3675;
				return DovilaConfig.doConfig(cfg);
			}
		}
		// Reached when neither baud-rate change succeeded or the 3675 conditions failed, so the
		// SDK is left initialized with defaults rather than with whichever init ran last.
		DovilaApi.initSDK(3,44100);
		state = -1;
		return RESULT_NO_CONFIG;
	}
	/**
	 * Uses the cached config for the mode, or reads the asset when nothing is cached. An
	 * unsupported mode returns -2 with state cleared. Returns 1 on success, -1 if a setter fails,
	 * or 2 when there is no config or doConfig throws.
	 */
	public static int autoConfig(int mode,Context ctx) throws IOException, ParserConfigurationException, SAXException{
		MobileConfig cfg;
		if(mode == MODE_3675){
			Log.d("DovilaConfig", "autoConfig 3675!");
			if(config3675!=null){
				cfg = config3675;
			}else cfg = loadConfig(mode,ctx);
		}else if(mode == MODE_14700){
			Log.d("DovilaConfig", "autoConfig 14700!");
			if(config14700!=null){
				cfg = config14700;
			}else cfg = loadConfig(mode,ctx);
		}else{
			state = -1;
			return ERR_UNSUPPORTED_MODE;
		}
		currentMode = mode;
		int ret = RESULT_NO_CONFIG;
		// The 1000 timeout is set directly on DovilaApi even when a delegate is registered, and
		// only lasts while the settings are pushed.
		DovilaApi.setTimeOut(1000);
		try{
			if(cfg != null){
				ret = DovilaConfig.doConfig(cfg);
				return ret;
			}
			state = -1;
			return ret;
		}catch(Exception err){
			ThrowableExtension.printStackTrace(err);
		}finally{
			DovilaApi.setTimeOut(3000);
			if(ret == RESULT_OK && !cfg.getTimeout().equals("n"))applyTimeout(Integer.valueOf(cfg.getTimeout()));
		}
		state = -1;
		return ret;
	}
	/**
	 * Mirrors autoConfig but calls validateConfig, so a successful run leaves state as it was. The
	 * log lines still read "autoConfig".
	 */
	public static int autoValidate(int mode,Context ctx) throws IOException, ParserConfigurationException, SAXException{
		MobileConfig cfg;
		if(mode == MODE_3675){
			Log.d("DovilaConfig", "autoConfig 3675!");
			if(config3675!=null){
				cfg = config3675;
			}else cfg = loadConfig(mode,ctx);
		}else if(mode == MODE_14700){
			Log.d("DovilaConfig", "autoConfig 14700!");
			if(config14700!=null){
				cfg = config14700;
			}else cfg = loadConfig(mode,ctx);
		}else{
			state = -1;
			return ERR_UNSUPPORTED_MODE;
		}
		currentMode = mode;
		int ret = RESULT_NO_CONFIG;
		DovilaApi.setTimeOut(1000);
		try{
			if(cfg != null){
				ret = DovilaConfig.validateConfig(cfg);
				return ret;
			}
			state = -1;
			return ret;
		}catch(Exception err){
			ThrowableExtension.printStackTrace(err);
		}finally{
			DovilaApi.setTimeOut(3000);
			if(ret == RESULT_OK && !cfg.getTimeout().equals("n"))applyTimeout(Integer.valueOf(cfg.getTimeout()));
		}
		state = -1;
		return ret;
	}
	/**
	 * Parses the mode's asset and returns every entry the handler collected rather than a single
	 * config. It does not touch the caches, and unsupported modes return null.
	 */
	public static List getAllConfigInfo(int mode,Context ctx) throws IOException, ParserConfigurationException, SAXException{
		AssetManager am = ctx.getAssets();
		if(mode == MODE_3675){
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			MobileConfigHandler devHandler = new MobileConfigHandler();
			xr.setContentHandler(devHandler);
			InputSource source = new InputSource(am.open(config3675Path));
			xr.parse(source);
			return devHandler.getConfigs();
		}else if(mode == MODE_14700){
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			MobileConfigHandler devHandler = new MobileConfigHandler();
			xr.setContentHandler(devHandler);
			InputSource source = new InputSource(am.open(config14700Path));
			xr.parse(source);
			return devHandler.getConfigs();
		}else{
			Log.d("DovilaConfig", "getConfigInfo finish...");
		}
		return null;
	}
	public static String getVersion(){
		return "V1.00.00.B1172";
	}
	/**
	 * Always reads the 3675 asset regardless of currentMode and returns the handler's version as a
	 * string.
	 */
	public static String getConfigSummary(Context ctx) throws IOException, ParserConfigurationException, SAXException{
		AssetManager am = ctx.getAssets();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		MobileConfigHandler devHandler = new MobileConfigHandler();
		xr.setContentHandler(devHandler);
		InputSource source = new InputSource(am.open(config3675Path));
		xr.parse(source);
		return "" + devHandler.getVersion();
	}
	/**
	 * Applies each non-"n" field in a fixed order, returning -1 at the first failure with earlier
	 * settings kept. The first-phase response delay comes from getResponseDelayFir;
	 * getResponseDelay is used separately in the second phase.
	 */
	protected static int doConfig(MobileConfig cfg){
		if(!cfg.getMinAmplitude().equals("n")){
			if(!applyMinAmplitude(Integer.valueOf(cfg.getMinAmplitude()).intValue()))return ERR_CONFIG;
		}
		if(!cfg.getPCMBuffer().equals("n")){
			if(!applyPcmBuffer(Integer.valueOf(cfg.getPCMBuffer())))return ERR_CONFIG;
		}
		if(!cfg.getSampleRate().equals("n")){
			if(!applySampleRate(Integer.valueOf(cfg.getSampleRate())))return ERR_CONFIG;
		}
		if(!cfg.getResponseDelayFir().equals("n")){
			if(!applyResponseDelay(Integer.valueOf(cfg.getResponseDelayFir())))return ERR_CONFIG;
		}
		if(!cfg.getTimeout().equals("n")){
			if(!applyTimeout(Integer.valueOf(cfg.getTimeout())))return ERR_CONFIG;
		}
		if(!cfg.getPlayDelay().equals("n")){
			if(!applyPlayDelay(Integer.valueOf(cfg.getPlayDelay())))return ERR_CONFIG;
		}
		if(!cfg.getInitTrackArgs().equals("n")){
			if(!applyInitTrackArgs(Integer.valueOf(cfg.getInitTrackArgs())))return ERR_CONFIG;
		}
		if(!cfg.getMaxAmplitude().equals("n")){
			if(!applyMaxAmplitude(Integer.valueOf(cfg.getMaxAmplitude())))return ERR_CONFIG;
		}
		if(!cfg.getPreLength().equals("n")){
			if(!applyPreLength(Integer.valueOf(cfg.getPreLength())))return ERR_CONFIG;
		}
		if(!cfg.getEndLength().equals("n")){
			if(!applyEndLength(Integer.valueOf(cfg.getEndLength())))return ERR_CONFIG;
		}
		byte[] empty = new byte[0];
		byte[] payload = wrapPayload(empty);
		// Sends the response-delay and response-pre-length commands twice each. Their results are
		// not checked, so a failed send here still ends with RESULT_OK.
		for(int i =0;i < 2;i++){
			if(!cfg.getResponseDelay().equals("n")){
				applyResponseDelay(Integer.valueOf(cfg.getResponseDelay()));
			}
			if(!cfg.getResponsePreLength().equals("n")){
				applyResponsePreLength(Integer.valueOf(cfg.getResponsePreLength()));
			}
		}
		// The only place state becomes RESULT_OK, which unlocks getConfigValues.
		state = RESULT_OK;
		return RESULT_OK;
	}
}
