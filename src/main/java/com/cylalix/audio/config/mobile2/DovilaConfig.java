/*
 * Loads per-mode audio tuning settings from XML (app assets or a caller string) into MobileConfig
 * objects and pushes each value that is not "n" into the audio driver. autoConfig, applyConfig and
 * checkConfig pick a mode, get a cached or freshly parsed config, and pass it to doConfig or
 * validateConfig. Those call the apply* setters in a fixed order and stop at the first failure.
 * Each setter calls DovilaApi directly, or, after setTargetClass, looks up the same-named method
 * on targetClass by reflection. All state is static: the two config caches, currentMode and
 * lastResult are shared by every caller, and getConfigValues reads the latter two.
 */
package com.cylalix.audio.config.mobile2;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.cylalix.audio.driver.core.VI.DovilaApi;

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

public class DovilaConfig extends Activity {
   private static final boolean DEBUG_MODE = false;
   private static final int ERR_INVALID_MODE = -2;
   private static final int ERROR = -1;
   /**
    * Starts at ERROR, so getConfigValues returns null until doConfig succeeds; every failing path
    * of applyConfig, checkConfig and autoConfig sets it back to ERROR.
    */
   private static int lastResult = ERROR;
   /**
    * The two accepted mode values; any other int gives ERR_INVALID_MODE from applyConfig and
    * checkConfig and null from loadConfig.
    */
   private static final int MODE_14700 = 3;
   private static final int MODE_3675 = 0;
   private static final boolean STRICT_MODE = true;
   public static final int SUCCESS = 1;
   /**
    * Set together with useReflection by setTargetClass and cleared by clearTargetClass; the apply*
    * methods only read it when useReflection is true.
    */
   private static Class targetClass;
   private static boolean useReflection;
   private static int currentMode;
   /**
    * Per-mode caches written by loadConfig and loadConfigFromString and preferred by applyConfig
    * and checkConfig over re-reading the asset.
    */
   private static MobileConfig config3675;
   private static MobileConfig config14700;
   private static final String CONFIG_3675_PATH = "VI/mobileConfig3675.xml";
   private static final String CONFIG_14700_PATH = "VI/mobileConfig14700.xml";

   /**
    * Writes a 7-byte command into the caller's buffer, so b needs at least 7 elements. The value
    * goes big-endian into b[5..6]: 300 gives b[5]=300>>8=1 and b[6]=300&255=44, while 200 takes
    * the first branch and gives b[5]=0, b[6]=(byte)200. Bits above 16 are dropped.
    */
   private static void fillSetCommand(final byte[] b, final int noOfBlock, final int value) {
      b[0] = (byte) 240;
      b[1] = (byte) 198;
      b[2] = 0;
      b[3] = (byte) noOfBlock;
      b[4] = 2;
      if (value < 255) {
         b[5] = 0;
         b[6] = (byte) value;
      } else {
         b[5] = (byte) (value >> 8 & 255);
         b[6] = (byte) (value & 255);
      }
   }

   /**
    * Reports true whenever the call returns without throwing; the setter's own result is not
    * inspected. With reflection the method is looked up by name with one int parameter and invoked
    * with targetClass as receiver, so it must be static. A missing method or any thrown exception
    * is printed and yields false.
    */
   private static boolean applyPlayDelay(final int noOfBlock) {
      boolean rtn = false;
      try {
         if (!useReflection) {
            DovilaApi.setPlayDelay(noOfBlock);
            rtn = true;
         } else if (useReflection) {
            Method method = targetClass.getDeclaredMethod("setPlayDelay",
                  new Class[] { int.class });
            method.invoke(targetClass, new Object[] { new Integer(noOfBlock) });
            rtn = true;
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
      return rtn;
   }

   /**
    * Sets the argument and then runs uninitAudio followed by initAudio. If one of the three calls
    * throws, false is returned, and the calls before it stay applied.
    */
   private static boolean applyInitTrackArgs(final int noOfBlock) {
      boolean rtn = false;
      try {
         if (!useReflection) {
            DovilaApi.setInitTrackBufferArgs(noOfBlock);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
            rtn = true;
         } else if (useReflection) {
            Method method = targetClass.getDeclaredMethod("setInitTrackBufferArgs",
                  new Class[] { int.class });
            method.invoke(targetClass, new Object[] { new Integer(noOfBlock) });
            method = targetClass.getDeclaredMethod("uninitAudio", new Class[0]);
            method.invoke(targetClass, new Object[0]);
            method = targetClass.getDeclaredMethod("initAudio", new Class[0]);
            method.invoke(targetClass, new Object[0]);
            rtn = true;
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
      return rtn;
   }

   /**
    * Same direct-or-reflective pattern as applyPlayDelay, for setMaxAmplitude.
    */
   private static boolean applyMaxAmplitude(final int noOfBlock) {
      boolean rtn = false;
      try {
         if (!useReflection) {
            DovilaApi.setMaxAmplitude(noOfBlock);
            rtn = true;
         } else if (useReflection) {
            Method method = targetClass.getDeclaredMethod("setMaxAmplitude",
                  new Class[] { int.class });
            method.invoke(targetClass, new Object[] { new Integer(noOfBlock) });
            rtn = true;
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
      return rtn;
   }

   /**
    * Same pattern, for setMinAvailableAmplitude; doConfig runs it first.
    */
   private static boolean applyMinAmplitude(final int noOfBlock) {
      boolean rtn = false;
      try {
         if (!useReflection) {
            DovilaApi.setMinAvailableAmplitude(noOfBlock);
            rtn = true;
         } else if (useReflection) {
            Method method = targetClass.getDeclaredMethod("setMinAvailableAmplitude",
                  new Class[] { int.class });
            method.invoke(targetClass, new Object[] { new Integer(noOfBlock) });
            rtn = true;
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
      return rtn;
   }

   /**
    * Sends a command built by fillSetCommand with block 0 through transCommand, with a 7-byte
    * reply buffer, and succeeds only when transCommand returns a positive count. Zero or a
    * negative result gives false without an exception.
    */
   private static boolean applyResponseDelay(final int noOfBlock) {
      System.out.println("call setResponseDelay(" + noOfBlock + ")");
      boolean rtn = false;
      try {
         byte[] b = new byte[7];
         byte[] rb = new byte[7];
         // Block number 0 makes the frame byte-for-byte the same as buildResponseFrame(noOfBlock).
         fillSetCommand(b, 0, noOfBlock);
         int result = 0;
         if (!useReflection) {
            result = DovilaApi.transCommand(b, b.length, rb);
         } else if (useReflection) {
            Method method = targetClass.getDeclaredMethod("transCommand",
                  new Class[] { byte[].class, int.class, byte[].class });
            result = ((Integer) method.invoke(targetClass, new Object[] { b,
                  new Integer(b.length), rb })).intValue();
         }
         if (result > 0) {
            rtn = true;
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
      return rtn;
   }

   /**
    * Sends the frame from buildRequestFrame and allows up to 260 reply bytes; success again means
    * transCommand returned more than 0.
    */
   private static boolean applyResponsePreLength(final int noOfBlock) {
      System.out.println("call setResponsePreLength(" + noOfBlock + ")");
      boolean rtn = false;
      int result;
      byte[] rb = new byte[260];
      // Built outside the try block; buildRequestFrame cannot throw for any int.
      byte[] b = buildRequestFrame(noOfBlock);
      result = 0;
      try {
         if (!useReflection) {
            result = DovilaApi.transCommand(b, b.length, rb);
         } else if (useReflection) {
            Method method = targetClass.getDeclaredMethod("transCommand",
                  new Class[] { byte[].class, int.class, byte[].class });
            result = ((Integer) method.invoke(targetClass, new Object[] { b,
                  new Integer(b.length), rb })).intValue();
         }
         if (result > 0) {
            rtn = true;
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
      return rtn;
   }

   /**
    * Same pattern, for setPreLength.
    */
   private static boolean applyPreLength(final int noOfBlock) {
      boolean rtn = false;
      try {
         if (!useReflection) {
            DovilaApi.setPreLength(noOfBlock);
            rtn = true;
         } else if (useReflection) {
            Method method = targetClass.getDeclaredMethod("setPreLength",
                  new Class[] { int.class });
            method.invoke(targetClass, new Object[] { new Integer(noOfBlock) });
            rtn = true;
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
      return rtn;
   }

   /**
    * Same pattern, for setEndLength.
    */
   private static boolean applyEndLength(final int noOfBlock) {
      boolean rtn = false;
      try {
         if (!useReflection) {
            DovilaApi.setEndLength(noOfBlock);
            rtn = true;
         } else if (useReflection) {
            Method method = targetClass.getDeclaredMethod("setEndLength",
                  new Class[] { int.class });
            method.invoke(targetClass, new Object[] { new Integer(noOfBlock) });
            rtn = true;
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
      return rtn;
   }

   /**
    * Same pattern, for changeSampleRate; the value is passed through unchanged, for example 44100.
    */
   private static boolean applySampleRate(final int noOfBlock) {
      boolean rtn = false;
      try {
         if (!useReflection) {
            DovilaApi.changeSampleRate(noOfBlock);
            rtn = true;
         } else if (useReflection) {
            Method method = targetClass.getDeclaredMethod("changeSampleRate",
                  new Class[] { int.class });
            method.invoke(targetClass, new Object[] { new Integer(noOfBlock) });
            rtn = true;
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
      return rtn;
   }

   /**
    * Same pattern, for setTimeOut. applyConfig and checkConfig also call it from their finally
    * blocks to restore the configured timeout.
    */
   private static boolean applyTimeout(final int noOfBlock) {
      boolean rtn = false;

      try {
         if (!useReflection) {
            DovilaApi.setTimeOut(noOfBlock);
            rtn = true;
         } else if (useReflection) {
            Method method = targetClass.getDeclaredMethod("setTimeOut", new Class[] { int.class });
            method.invoke(targetClass, new Object[] { new Integer(noOfBlock) });
            rtn = true;
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
      return rtn;
   }

   /**
    * Returns SUCCESS or ERROR from doConfig, NO_CONFIG when no config is available or doConfig
    * throws, and ERR_INVALID_MODE for an unknown mode. Exceptions from loadConfig (a missing
    * asset, bad XML) are thrown outside the try block and reach the caller.
    */
   public static int applyConfig(int mode, Context context)
         throws IOException, ParserConfigurationException, SAXException {
      // Takes the cached config when present; otherwise loadConfig parses the mode's asset and
      // fills the cache.
      MobileConfig properties = null;
      //通过传入的模式来加载相应的配置文件
      if (mode == MODE_3675) {
         Log.d("DovilaConfig", "autoConfig 3675!");
         if (config3675 != null) {
            properties = config3675;
         } else {
            properties = DovilaConfig.loadConfig(mode, context);
         }
      } else if (mode == MODE_14700) {
         Log.d("DovilaConfig", "autoConfig 14700!");
         if (config14700 != null) {
            properties = config14700;
         } else {
            properties = DovilaConfig.loadConfig(mode, context);
         }
      } else {
         lastResult = ERROR;
         return ERR_INVALID_MODE;
      }

      // Recorded before configuring, so currentMode changes even when configuration later fails.
      currentMode = mode;
      //设置读超时时间
      DovilaApi.setTimeOut(1000);
      // The return inside the try assigns result before the finally block runs, so the finally
      // sees SUCCESS and can reapply the config's timeout. If doConfig throws, for example a
      // NumberFormatException from a non-numeric value, result stays ERROR and only the 3000
      // timeout is set.
      int result = ERROR;
      try {
         if (properties != null) {
            //根据配置文件内容进行配置
            return result = doConfig(properties);
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      } finally {
         DovilaApi.setTimeOut(3000);
         //配置成功时保留配置的超时时间
         if (result == SUCCESS && !properties.getTimeout().equals("n")) applyTimeout(Integer.valueOf(properties.getTimeout()).intValue());
      }
      // Reached only when properties is null or doConfig threw.
      lastResult = ERROR;
      return NO_CONFIG;
   }

   /**
    * Each key equal to "n" is skipped; any other value must parse as an int, or Integer.valueOf
    * throws out of this method. Steps run in this order and return ERROR at the first failed
    * setter, leaving earlier settings in place. Only a full pass sets lastResult to SUCCESS.
    */
   protected static int doConfig(MobileConfig info) {
      if (!info.getMinAmplitude().equals("n")) {
         //最小音量限制
         if (!applyMinAmplitude(Integer.valueOf(info.getMinAmplitude()).intValue())) {
            return ERROR;
         }
      }
      if (!info.getPCMBuffer().equals("n")) {
         //系统初始化时，传入的大小
         if (!applyPcmBuffer(Integer.valueOf(info.getPCMBuffer()).intValue())) {
            return ERROR;
         }
      }
      if (!info.getSampleRate().equals("n")) {
         //采样率
         if (!applySampleRate(Integer.valueOf(info.getSampleRate()).intValue())) {
            return ERROR;
         }
      }
      // The first response-delay value goes through the transCommand frame path, and a failed send
      // aborts the whole config.
      if (!info.getResponseDelayFir().equals("n")) {
         //接收模块第一个block传入的大小
         if (!applyResponseDelay(Integer.valueOf(info.getResponseDelayFir()).intValue())) {
            return ERROR;
         }
      }
      if (!info.getTimeout().equals("n")) {
         //超时时间
         if (!applyTimeout(Integer.valueOf(info.getTimeout()).intValue())) {
            return ERROR;
         }
      }
      if (!info.getPlayDelay().equals("n")) {
         if (!applyPlayDelay(Integer.valueOf(info.getPlayDelay()).intValue())) {
            return ERROR;
         }
      }
      if (!info.getInitTrackArgs().equals("n")) {
         if (!applyInitTrackArgs(Integer.valueOf(info.getInitTrackArgs()).intValue())) {
            return ERROR;
         }
      }
      if (!info.getMaxAmplitude().equals("n")) {
         //最大的音量限制
         if (!applyMaxAmplitude(Integer.valueOf(info.getMaxAmplitude()).intValue())) {
            return ERROR;
         }
      }
      if (!info.getPreLength().equals("n")) {
         //发送前导字符的长度
         if (!applyPreLength(Integer.valueOf(info.getPreLength()).intValue())) {
            return ERROR;
         }
      }
      if (!info.getEndLength().equals("n")) {
         //结束符长度
         if (!applyEndLength(Integer.valueOf(info.getEndLength()).intValue())) {
            return ERROR;
         }
      }
      // The frame from an empty payload is built and its result is not used.
      byte[] rb = new byte[0];
      wrapPayload(rb);
      int i = 0;
      // Runs the response delay and response pre-length sends twice each; unlike the earlier
      // steps, their boolean results are ignored and cannot fail the config.
      while (i < 2) {
         if (!info.getResponseDelay().equals("n")) {
            //传入第一个block之后，mcu什么时候开始发后续的block
            applyResponseDelay(Integer.valueOf(info.getResponseDelay()).intValue());
         }
         if (!info.getResponsePreLength().equals("n")) {
            //每次前面要发多少个连续的重复数据
            applyResponsePreLength(Integer.valueOf(info.getResponsePreLength()).intValue());
         }
         i++;
      }
      lastResult = SUCCESS;
      return SUCCESS;
   }

   /**
    * Same shape as applyInitTrackArgs, but for setInitBufferArgs; any throw among its three calls
    * returns false.
    */
   private static boolean applyPcmBuffer(int noOfBlock) {
      boolean rtn = false;
      try {
         if (!useReflection) {
            DovilaApi.setInitBufferArgs(noOfBlock);
            DovilaApi.uninitAudio();
            DovilaApi.initAudio();
            rtn = true;
         } else if (useReflection) {
            Method method = targetClass.getDeclaredMethod("setInitBufferArgs",
                  new Class[] { int.class });
            method.invoke(targetClass, new Object[] { new Integer(noOfBlock) });
            method = targetClass.getDeclaredMethod("uninitAudio", new Class[0]);
            method.invoke(targetClass, new Object[0]);
            method = targetClass.getDeclaredMethod("initAudio", new Class[0]);
            method.invoke(targetClass, new Object[0]);
            rtn = true;
         }
      } catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
      return rtn;
   }

   /**
    * Builds a new 7-byte frame with the same layout as fillSetCommand, but a different second byte
    * and block byte fixed at 0. The count is big-endian in b[5..6]: 1000 gives b[5]=1000>>8=3 and
    * b[6]=1000&255=232.
    */
   public static byte[] buildRequestFrame(final int byteCount) {
       byte[] b = new byte[7];
       b[0] = (byte) 240;
       b[1] = (byte) 199;
       b[2] = 0;
       b[3] = 0;
       b[4] = 2;
       if (byteCount < 255) {
          b[5] = 0;
          b[6] = (byte) byteCount;
       } else {
          b[5] = (byte) (byteCount >> 8 & 255);
          b[6] = (byte) (byteCount & 255);
       }
       return b;
   }

   /**
    * Prepends a 5-byte header to a copy of tb. The payload length is stored in one byte, so
    * lengths above 255 wrap in b[4]; an empty tb yields just the 5 header bytes with b[4]=0. For
    * example, 3 payload bytes produce an 8-byte array.
    */
   public static byte[] wrapPayload(final byte[] tb) {
      int totalCount = tb.length + 5;
      byte[] b = new byte[totalCount];
      b[0] = (byte) 240;
      b[1] = (byte) 195;
      b[2] = 0;
      b[3] = 0;
      b[4] = (byte) tb.length;
      for (int i = 0; i < tb.length; i++) {
         b[i + 5] = tb[i];
      }
      return b;
   }

   public static void main(String[] args) {
      System.out.print(0);
   }

   /**
    * Same bytes as fillSetCommand(b, 0, noOfBlock), but in a freshly allocated array that is
    * returned.
    */
   public static byte[] buildResponseFrame(final int noOfBlock) {
      byte[] b = new byte[7];
      b[0] = (byte) 240;
      b[1] = (byte) 198;
      b[2] = 0;
      b[3] = 0;
      b[4] = 2;
      if (noOfBlock < 255) {
         b[5] = 0;
         b[6] = (byte) noOfBlock;
      } else {
         b[5] = (byte) (noOfBlock >> 8 & 255);
         b[6] = (byte) (noOfBlock & 255);
      }
      return b;
   }

   /**
    * Tries the 14700 asset first. When changeBaudrate accepts that mode, returns doConfig's result
    * without the 1000/3000 timeout wrapping that applyConfig does. Otherwise it uses the 3675
    * asset only if the 14700 config enabled it. If neither baud change succeeds, it reinitialises
    * 14700 at 44100 and returns NO_CONFIG.
    */
   public static int autoConfig(Context ctx)
         throws IOException, ParserConfigurationException, SAXException {
      String model = Build.MODEL;
      boolean is3675Only = false;
      //读取指定文件中的配置覆盖
      MobileConfig properties14700 = loadConfig(MODE_14700, ctx);
      if (properties14700 != null) {
          // Case-insensitive: "S" or "s" enables the 3675 fallback; any other value disables it.
          is3675Only = "s".equals(properties14700.get_support_3675_only().toLowerCase());
          // A sample rate of "n" falls back to 44100 for initSDK; the same config's values are
          // then applied by doConfig.
          DovilaApi.initSDK(MODE_14700, "n".equals(properties14700.getSampleRate()) ? 44100
                : Integer.valueOf(properties14700.getSampleRate()).intValue());
          //更改波特率, 配置与14700匹配
          if (DovilaApi.changeBaudrate(MODE_14700)) {
              currentMode = MODE_14700;
              //传入指定的配置进行配置, 但是注意，只配置了指定的一些选项
              return doConfig(properties14700);
          }
      }
      //加载配置覆盖
      MobileConfig properties3675 = loadConfig(MODE_3675, ctx);
      // Requires the flag, a parsed config and an explicit sample rate, because here initSDK has
      // no default rate to fall back on. The 3675 asset is parsed on the line above even when the
      // flag is off.
      if (is3675Only && properties3675 != null && !"n".equals(properties3675.getSampleRate())) {
          DovilaApi.initSDK(MODE_3675, Integer.valueOf(properties3675.getSampleRate()).intValue());
          if (DovilaApi.changeBaudrate(MODE_3675)) {
              currentMode = MODE_3675;
              return doConfig(properties3675);
          }
      }
      //如果上面的覆盖配置没有生效, 重置默认波特率
      DovilaApi.initSDK(MODE_14700, 44100);
      lastResult = ERROR;
      return NO_CONFIG;
   }

   /**
    * Always re-reads and re-parses the mode's asset and overwrites that mode's cache, discarding
    * anything stored by loadConfigFromString. Returns null for an unknown mode.
    */
   public static MobileConfig loadConfig(int mode, Context context) throws IOException, ParserConfigurationException, SAXException {
      AssetManager asset = context.getAssets();
      if (mode == MODE_3675) {
         SAXParserFactory spf = SAXParserFactory.newInstance();
         SAXParser sp = spf.newSAXParser();
         XMLReader reader = sp.getXMLReader();
         MobileConfigHandler handler = new MobileConfigHandler();
         reader.setContentHandler(handler);
         reader.parse(new InputSource(asset.open(CONFIG_3675_PATH)));
         config3675 = handler.getMobileConfig();
         return config3675;
      } else if (mode == MODE_14700) {
         SAXParserFactory spf = SAXParserFactory.newInstance();
         SAXParser sp = spf.newSAXParser();
         XMLReader reader = sp.getXMLReader();
         MobileConfigHandler handler = new MobileConfigHandler();
         reader.setContentHandler(handler);
         reader.parse(new InputSource(asset.open(CONFIG_14700_PATH)));
         config14700 = handler.getMobileConfig();
         return config14700;
      } else {
         Log.d("DovilaConfig", "getConfigInfo finish...");
         return null;
      }
   }

   public static String getVersion() {
       return "V1.00.00.B1172";
   }

    /**
     * Distinct from SUCCESS (1), ERROR (-1) and ERR_INVALID_MODE (-2); returned when a mode was
     * valid but nothing was applied.
     */
    private static final int NO_CONFIG = 2;

   /**
    * Returns null while lastResult is ERROR. Otherwise it returns eight raw strings ("n" included)
    * in the order doConfig applies them: min amplitude, PCM buffer, sample rate, first response
    * delay, timeout, play delay, init track args, max amplitude. Values come from a fresh asset
    * parse, not the cache, and that parse overwrites the cache for the mode.
    */
   public static String[] getConfigValues(Context context) throws IOException, ParserConfigurationException, SAXException {
      String[] rtnValues = (String[]) null;
      if (lastResult == ERROR) {
         return rtnValues;
      }
      if (currentMode == MODE_3675) {
         MobileConfig info = null;
         info = loadConfig(MODE_3675, context);
         rtnValues = new String[8];
         rtnValues[0] = info.getMinAmplitude();
         rtnValues[1] = info.getPCMBuffer();
         rtnValues[2] = info.getSampleRate();
         rtnValues[3] = info.getResponseDelayFir();
         rtnValues[4] = info.getTimeout();
         rtnValues[5] = info.getPlayDelay();
         rtnValues[6] = info.getInitTrackArgs();
         rtnValues[7] = info.getMaxAmplitude();
      } else {
         MobileConfig info = null;
         info = loadConfig(MODE_14700, context);
         rtnValues = new String[8];
         rtnValues[0] = info.getMinAmplitude();
         rtnValues[1] = info.getPCMBuffer();
         rtnValues[2] = info.getSampleRate();
         rtnValues[3] = info.getResponseDelayFir();
         rtnValues[4] = info.getTimeout();
         rtnValues[5] = info.getPlayDelay();
         rtnValues[6] = info.getInitTrackArgs();
         rtnValues[7] = info.getMaxAmplitude();
      }
      return rtnValues;
   }

   /**
    * Parses the mode's asset with a new handler and returns the handler's list as is, leaving both
    * caches untouched; an unknown mode gives null.
    */
   public static List getAllConfigInfo(int mode, Context context) throws IOException, ParserConfigurationException, SAXException {
      AssetManager asset = context.getAssets();
      if (mode == MODE_3675) {
         SAXParserFactory spf = SAXParserFactory.newInstance();
         SAXParser sp = spf.newSAXParser();
         XMLReader reader = sp.getXMLReader();
         MobileConfigHandler speedXMLHandler = new MobileConfigHandler();
         reader.setContentHandler(speedXMLHandler);
         reader.parse(new InputSource(asset.open(CONFIG_3675_PATH)));
         return speedXMLHandler.getConfigs();
      } else if (mode == MODE_14700) {
         SAXParserFactory spf = SAXParserFactory.newInstance();
         SAXParser sp = spf.newSAXParser();
         XMLReader reader = sp.getXMLReader();
         MobileConfigHandler speedXMLHandler = new MobileConfigHandler();
         reader.setContentHandler(speedXMLHandler);
         reader.parse(new InputSource(asset.open(CONFIG_14700_PATH)));
         return speedXMLHandler.getConfigs();
      } else {
         Log.d("DovilaConfig", "getConfigInfo finish...");
         return null;
      }
   }

   /**
    * Switches every apply* method back to direct DovilaApi calls.
    */
   public static void clearTargetClass() {
      useReflection = false;
      targetClass = null;
   }

   /**
    * From here on, every apply* method resolves its DovilaApi-named method on arg by reflection,
    * including transCommand, which must return an Integer.
    */
   public static void setTargetClass(Class arg) {
      useReflection = true;
      targetClass = arg;
   }

   /**
    * Parses caller-supplied XML into the mode's cache, replacing any earlier value. It applies the
    * config at once only when its immediate field is exactly "true". applyConfig's result is
    * discarded, and its exceptions propagate.
    */
   public static void loadConfigFromString(String str, int mode, Context context) throws IOException, ParserConfigurationException, SAXException {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      SAXParser sp = spf.newSAXParser();
      XMLReader reader = sp.getXMLReader();
      // 外部传入的XML不解析外部实体
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      MobileConfigHandler handler = new MobileConfigHandler();
      reader.setContentHandler(handler);
      StringReader stringReader = new StringReader(str);
      reader.parse(new InputSource(stringReader));
      MobileConfig properties = null;
      // Set before the mode is checked, so even an unknown mode changes currentMode, which
      // getConfigValues later reads.
      currentMode = mode;
      if (mode == MODE_3675) {
         properties = config3675 = handler.getMobileConfig();
         if (properties == null || !properties.getImmediate().equals("true")) {
            return;
         }
      } else if (mode == MODE_14700) {
         properties = config14700 = handler.getMobileConfig();
         if (properties == null || !properties.getImmediate().equals("true")) {
            return;
         }
      } else {
         return;
      }
      // applyConfig finds the config just cached, so the string's values are what get applied, not
      // the asset's.
      applyConfig(mode, context);
   }

   /**
    * Parses only the 3675 asset and returns the handler's content. StringBuilder.append turns a
    * null content into the text "null".
    */
   public static String readConfigString(Context ctx) throws IOException, ParserConfigurationException, SAXException {
      AssetManager asset = ctx.getAssets();
      SAXParserFactory spf = SAXParserFactory.newInstance();
      SAXParser sp = spf.newSAXParser();
      XMLReader reader = sp.getXMLReader();
      MobileConfigHandler handler = new MobileConfigHandler();
      reader.setContentHandler(handler);
      reader.parse(
            new InputSource(asset.open(CONFIG_3675_PATH)));
      StringBuilder sb = new StringBuilder();
      sb.append(handler.getContent());
      return sb.toString();
   }

    /**
     * Mirrors applyConfig, including the 1000 ms timeout during the run, the reset to 3000 and the
     * restored config timeout on success. The difference is that it runs validateConfig, which
     * leaves lastResult unchanged on success.
     */
    public static int checkConfig(int mode, Context context)
          throws IOException, ParserConfigurationException, SAXException {
        MobileConfig properties;
        if (mode == MODE_3675) {
            Log.d("DovilaConfig", "autoConfig 3675!");
            if (config3675 != null) {
                properties = config3675;
            } else {
                properties = DovilaConfig.loadConfig(mode, context);
            }
        } else if (mode == MODE_14700) {
            Log.d("DovilaConfig", "autoConfig 14700!");
            if (config14700 != null) {
                properties = config14700;
            } else {
                properties = DovilaConfig.loadConfig(mode, context);
            }
        } else {
            lastResult = ERROR;
            return ERR_INVALID_MODE;
        }
        currentMode = mode;
        DovilaApi.setTimeOut(1000);
        int result = ERROR;
        try {
            if (properties != null) {
                // As in applyConfig, result is assigned before the finally block reads it.
                return result = validateConfig(properties);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            DovilaApi.setTimeOut(3000);
            //校验成功时保留配置的超时时间
            if (result == SUCCESS && !properties.getTimeout().equals("n")) applyTimeout(Integer.valueOf(properties.getTimeout()).intValue());
        }
        lastResult = ERROR;
        return NO_CONFIG;
    }

    /**
     * Applies the same setters as doConfig in the same order and stops at the first failure. It
     * skips both transCommand-based response settings and the two-pass loop, and it does not set
     * lastResult to SUCCESS.
     */
    protected static int validateConfig(MobileConfig info) {
        if (!info.getMinAmplitude().equals("n")) {
           if (!applyMinAmplitude(Integer.valueOf(info.getMinAmplitude()).intValue())) {
              return ERROR;
           }
        }
        if (!info.getPCMBuffer().equals("n")) {
           if (!applyPcmBuffer(Integer.valueOf(info.getPCMBuffer()).intValue())) {
              return ERROR;
           }
        }
        if (!info.getSampleRate().equals("n")) {
           if (!applySampleRate(Integer.valueOf(info.getSampleRate()).intValue())) {
              return ERROR;
           }
        }
        if (!info.getTimeout().equals("n")) {
           if (!applyTimeout(Integer.valueOf(info.getTimeout()).intValue())) {
              return ERROR;
           }
        }
        if (!info.getPlayDelay().equals("n")) {
           if (!applyPlayDelay(Integer.valueOf(info.getPlayDelay()).intValue())) {
              return ERROR;
           }
        }
        if (!info.getInitTrackArgs().equals("n")) {
           if (!applyInitTrackArgs(Integer.valueOf(info.getInitTrackArgs()).intValue())) {
              return ERROR;
           }
        }
        if (!info.getMaxAmplitude().equals("n")) {
           if (!applyMaxAmplitude(Integer.valueOf(info.getMaxAmplitude()).intValue())) {
              return ERROR;
           }
        }
          //检查前导符长度
        if (!info.getPreLength().equals("n")) {
            if (!applyPreLength(Integer.valueOf(info.getPreLength()).intValue())) {
                return ERROR;
            }
        }
        //结束符长度
        if (!info.getEndLength().equals("n")) {
            if (!applyEndLength(Integer.valueOf(info.getEndLength()).intValue())) {
                return ERROR;
            }
        }
        return SUCCESS;
    }

}
