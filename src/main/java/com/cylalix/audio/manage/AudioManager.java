/*
 * Manages one shared audio link to an external device. It loads per-phone audio configurations
 * from a local cache, or else from the SDK config files. It probes the device through the standard
 * SDK at two baud codes to read its PN, then picks or builds a MobileConfig from which AgentUtil
 * creates the AudioAgent. The agent, the config list and the Context are static fields, so every
 * instance shares them. init must run first to set the Context and the list; connect or
 * audioAutoFit then choose the agent, transCommand and cancel forward to it, and disConnect
 * releases it.
 */
package com.cylalix.audio.manage;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.cylalix.audio.driver.D.DovilaSDKInterface;
import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.model.SdkBean;
import com.cylalix.audio.manage.util.AgentUtil;
import com.cylalix.audio.manage.util.ConfigUtils;
import com.cylalix.audio.manage.util.MobileCfgHandler;
import com.cylalix.bluetooth.manage.util.ReflectUtils;
import com.cylalix.audio.manage.util.Utils;
import com.cylalix.audio.manage.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;

public class AudioManager<T,V,D> implements AudioManageInterface<Boolean,Context,Object> {

    private static String TAG = AudioManager.class.getSimpleName();
    /**
     * The agent chosen by the last successful connect or audioAutoFit; null means not connected,
     * and transCommand, cancel, setCmdPrefix and the file helpers check it before use.
     */
    protected static AudioAgent agent = null;

    /**
     * Filled by init through scanConfigs, replaced by downloadNetParams, and appended to by
     * audioAutoFit; lookups by device PN go through XmlUtil.
     */
    protected static List<MobileConfig> configList = null;   //配置列表

    /**
     * Minimum available amplitude set on the standard SDK before each probe, and passed to
     * AgentUtil.initDriver whenever a PN is already known.
     */
    protected static final int defaultAmp = 3000;

    //环境变量
    protected static Context ctx = null;

    /**
     * Receives the non-default driver that doConnect reset and released after that driver read a
     * PN needing a different config; it is only assigned in the shown code.
     */
    private static AudioAgent becomeAgent = null;

    /**
     * Key under which ConfigUtils reads and caches the config list; scanConfigs, downloadNetParams
     * and audioAutoFit all use the same key.
     */
    private static String MOBILECONFIGS = "mobileConfigs";
    private static String XMLCONFIGS = "config.xml";



    /**
     * Device type strings compared case-insensitively in generateMobileConfig and getAllConfigs.
     */
    protected static final String TY71623 = "A10071623";
    protected static final String TY71142 = "A100071142";

    /**
     *
     * 方法说明： 音频资源初始化方法
     *
     * 参数说明：
     *                 Context ctx
     *                 Object... params
     * 返回值说明：
     *              boolean 初始化是否成功
     *
     */
    @Override
    public Boolean init(Context context,Object... params) {
        // ctx is static, so the Context set here is shared by every instance and read by connect,
        // scanConfigs and the other methods; calling them before init leaves it null.
        this.ctx = context;

        // scanConfigs prefers the cached list and falls back to the SDK config files, caching that
        // result when the directory check passes.
        configList = scanConfigs(context);

        if (configList != null) {
            Log.d(TAG,"总共有"+configList.size()+"个配置");
            for (int i=0;i<configList.size();i++) {
                Log.d(TAG, "配置" + i + ":" + configList.get(i));
            }
        }

        // Returns true even when scanConfigs yields null, so the result does not show whether any
        // config loaded.
        return true;
    }

    /**
     *
     * 方法说明： 音频连接方法
     *
     * 参数说明：
     *                 Object params
     *
     * 返回值说明：
     *              boolean 连接是否成功
     *
     */
    @Override
    public synchronized boolean connect(Object params) {
        Log.d(TAG, "STEP connect");
        // The music stream is raised to maximum, any existing agent is torn down and device params
        // are reset, so every connect starts from the same state.
        Utils.setStreamMusicToMax(ctx);
        disConnect();
        AgentUtil.resetDeviceParams(null);

        // An empty string counts as no PN, and doConnect then probes the device for one. Any other
        // object is turned into text with toString; for example, a PN passed as a String goes
        // straight to tryToConnect.
        if (params != null && !params.equals("")) {
            String foundPN = params.toString();
            return doConnect(foundPN);
        } else {
            return doConnect(null);
        }
    }

    /**
     *
     * 方法说明： 音频断开方法
     *
     * 返回值说明：
     *              boolean 断开是否成功
     *
     */
    @Override
    public synchronized boolean disConnect() {

        // With no agent there is nothing to release, and the call counts as success.
        if (agent == null) {
            return true;
        }
        // Parameters are reset and auto-check is enabled before the agent is asked to disconnect.
        agent.resetParams();
        agent.setAutoCheck(true);

        // The field is cleared only after a successful agent disconnect, following a 10 ms pause.
        // On failure the agent stays set and false is returned, so a later call tries again.
        if (agent.disConnect(ctx)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            agent = null;
            return true;
        }
        return false;
    }

    /**
     * 方法说明： 音频连接基本方法
     *
     * 参数说明：
     *                 String foundPN 设备PN，为空时通过通讯查询
     *
     * 返回值说明：
     *              boolean 连接是否成功
     *
     */
    protected boolean doConnect(String foundPN) {
        Log.d(TAG, "STEP doConnect");
        // Null PN: probe through the standard SDK at baud code 3, then code 0 (14700 and 3675 per
        // the inline notes), then try a non-default driver from the list. Each probe reads the PN,
        // releases audio and asks tryToConnect for a tested agent. If that fails but a PN was
        // read, XmlUtil's default config for that PN is used instead.
        if (foundPN == null) {
            try {
                Log.d(TAG, "STEP 标准库查询");


                // Probing uses defaultAmp, but tryToConnect is later given whatever minimum
                // amplitude the SDK then reports.
                DovilaSDKInterface.setMinAvailableAmplitude(defaultAmp);

                //首先尝试用14700波特率去查询设备

                boolean b14700 = DovilaSDKInterface.changeBaudrate(3);

                if(b14700)
                {
                    String foundSn = null;
                    Log.e(TAG,"STEP 14700:");
                    foundSn = AgentUtil.queryDeviceInfo();

                    //释放音频后尝试连接
                    DovilaSDKInterface.uninitAudio();

                    // Audio is released before this call because tryToConnect builds its own
                    // driver through AgentUtil.initDriver.
                    boolean rest = tryToConnect(foundSn,DovilaSDKInterface.getMinAmplitude());
                    if(rest)
                    {
                        return true;
                    }else if (foundSn != null && !foundSn.equals("")) {
                        // Fallback path: the default config for this PN is initialised directly,
                        // with no comm test and no setUpMobileConfig, unlike tryToConnect.
                        MobileConfig mobile = XmlUtil.getDefaultDeviceConfig(configList, foundSn);
                        if (mobile != null) {//使用默认配置
                            AudioAgent ag = new AudioAgent(mobile);
                            ag.initDovilaSDK();
                            ag.initAudio();
                            agent = ag;
                            return true;
                        }
                    }
                }



                //再尝试用3675波特率去查询设备
                boolean b3675 = DovilaSDKInterface.changeBaudrate(0);
                // Reached when switching to code 3 failed or that attempt found nothing usable;
                // the same steps repeat at code 0.
                if(b3675)
                {
                    Log.e(TAG,"STEP 3675:");
                    String foundSn = null;
                    foundSn = AgentUtil.queryDeviceInfo();


                    //释放音频后尝试连接
                    DovilaSDKInterface.uninitAudio();
                    boolean rest = tryToConnect(foundSn,DovilaSDKInterface.getMinAmplitude());
                    if(rest){
                        return true;
                    }else if (foundSn != null && !foundSn.equals("")) {
                        MobileConfig mobile = XmlUtil.getDefaultDeviceConfig(configList, foundSn);
                        if (mobile != null) {//使用默认配置
                            AudioAgent ag = new AudioAgent(mobile);
                            ag.initDovilaSDK();
                            ag.initAudio();
                            agent = ag;
                            return true;
                        }
                    }
                }






                // Both standard-SDK probes failed to give an agent, so audio is released before
                // another driver is loaded.
                Log.d(TAG, "STEP 其他库查询");
                //标准库试用失败
                DovilaSDKInterface.uninitAudio();
                Log.d(TAG, "采用其他驱动..");
                // Only the first entry is tried, and only when the list holds at least two
                // configs. A first entry marked default-SDK ends the attempt with false.
                if(configList!=null && configList.size()>=2){
                    MobileConfig mobile = configList.get(0);
                    if(mobile!=null) {
                        if (!mobile.isDefaultSDK()) {
                            AudioAgent tempAgent = AgentUtil.initDriver(mobile, defaultAmp);
                            String queriedPN = AgentUtil.queryDeviceInfo(tempAgent);
                            Log.d(TAG, "其他驱动查询设备信息:" + queriedPN);
                            Log.d(TAG, "当前驱动的设备信息:" + mobile.getDeviceType());
                            // The driver is kept when its configured device type equals the
                            // queried PN, or when a non-empty PN has no config in the list.
                            // Otherwise its params are reset and audio released, and tryToConnect
                            // looks up the config matching the queried PN, using defaultAmp.
                            if (mobile.getDeviceType().equals(queriedPN) || (queriedPN != null && !queriedPN.equals("")
                                    && XmlUtil.getCurrentDeviceConfig(configList, queriedPN) == null)) {
                                //与本驱动匹配，或查询到的设备没有对应参数时，直接采用本驱动
                                agent = tempAgent;
                                return true;
                            } else {//需要转换驱动，所以要先恢复默认参数
                                AgentUtil.resetDeviceParams(tempAgent);
                                tempAgent.uninitAudio();
                                becomeAgent = tempAgent;
                                return tryToConnect(queriedPN, defaultAmp);
                            }
                        } else {
                            //默认驱动的情况，连接失败
                            return false;
                        }
                    }
                }


            }catch (Exception e){
                // Any exception during probing is printed, and control falls through to false.
                e.printStackTrace();
            }
            return false;
        } else {
            // With a known PN no probing happens; the link goes straight to tryToConnect with
            // defaultAmp.
            Utils.setStreamMusicToMax(ctx);
            return tryToConnect(foundPN, defaultAmp);

        }
    }


    /**
     * 方法说明： 发送指令方法
     *
     * 参数说明：
     *                 byte[] command
     *                 int offset
     *                 byte[] responseBuffer
     *                 long timeOut
     * 返回值说明：
     *              int 返回响应长度
     *
     */

    @Override
    public synchronized int transCommand(byte[] command, int offset, byte[] responseBuffer, long timeOut) {
        // Shares the instance lock with connect and disConnect, so it cannot run alongside them on
        // the same instance. Without an agent it returns -11 instead of a response length.
        if (agent != null) {
            return agent.transCommand(command, offset, responseBuffer, timeOut);
        } else {
            Log.d(TAG, "音频未初始化");
        }
        return -11;
    }

    /**
     *
     * 方法说明： 获取供调用的资源方法
     *
     * 参数说明：
     *              params[]
     *
     * 返回值说明：
     *              Object 操作结果
     *
     */
    @Override
    public Object callMethod(Object[] params) {

        // Expects exactly four entries: a class name, a target object, an argument array and a
        // parameter-type array, all passed to ReflectUtils.callMethod. A null array, any other
        // length, a failed cast or a thrown call yields null.
        if (params != null) {
            if (params.length != 4) {
                return null;
            }
            try {
                String className = (String) params[0];
                Object object = params[1];
                Object[] ojs = (Object[]) params[2];
                Class[] cls = (Class[]) params[3];
                Object result = ReflectUtils.callMethod(className, object, ojs, cls);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     *
     * 检查本地配置中是否存在指定设备的音频参数
     *
     */
    public boolean checkAudioParamsExistingState(String pn) {
        try {
            if (ctx == null) {
                Log.d(TAG, "音频未初始化");
                return false;
            }
            // Rescans configs rather than reading configList, so the answer comes from the cache
            // or the SDK files.
            List<MobileConfig> list = scanConfigs(ctx);
            if (list == null) {
                return false;
            }
            if (list.size() == 0) {
                return false;
            }
            for (int i = 0; i < list.size(); i++) {
                MobileConfig mobile = list.get(i);
                // A null entry ends the search with false, even when a later entry would have
                // matched.
                if (mobile == null) {
                    Log.d(TAG, "当前配置项为空");
                    return false;
                }
                String deviceType = mobile.getDeviceType();
                // The comparison ignores case, so a PN of "abc" matches a config whose type is
                // "ABC".
                if (deviceType != null && deviceType.equalsIgnoreCase(pn)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected boolean tryToConnect(String pn,int minAmp)
    {
        Log.d(TAG, "STEP tryToConnect");
        // A null or empty PN fails at once. Otherwise the PN must match a config through
        // XmlUtil.getCurrentDeviceConfig, and the driver is built from that config with minAmp.
        if(pn!=null){
            if(pn.equals("")){
                return false;
            }
            AudioAgent ag = null;
            if(configList!=null){
                MobileConfig mobile = XmlUtil.getCurrentDeviceConfig(configList,pn);

                if(mobile==null){
                    Log.d(TAG, "没有找到本机参数");
                    return false;
                }else {
                    ag = AgentUtil.initDriver(mobile, minAmp);
                }
            }

            // A null configList leaves ag null and returns false. A built driver becomes the agent
            // only if AgentUtil.doCommTest passes, and setUpMobileConfig then applies its
            // settings.
            if(ag!=null){

                boolean result = AgentUtil.doCommTest(ag);
                Log.d(TAG,"连接结果:"+result);
                if(result){
                    agent = ag;
                    AgentUtil.setUpMobileConfig(ag);
                }

                return result;

            }
        }
        return false;
    }



    /**
     * 方法说明： 扫描配置信息
     *
     * 参数说明：
     *                 Context ctx
     *
     * 返回值说明：
     *              List<MobileConfig> 配置信息
     *
     */
    private List<MobileConfig> scanConfigs(Context ctx) {
        // The entry stored under MOBILECONFIGS is the list that cacheConfig writes in this class;
        // it is cast to the list type without a check.
        Object obj = ConfigUtils.readConfig(ctx, MOBILECONFIGS);
        if (obj != null) {
            List<MobileConfig> configs = (List<MobileConfig>) obj;
            Log.d(TAG, "已从本地库读取参数配置列表");
            return configs;
        } else {
            Log.d(TAG, "从sdk配置文件加载配置参数列表");
            // On a cache miss, configs are built from the SDK beans and the default config is
            // added. The list is cached only when ConfigUtils.isCheckedDir passes, so the next
            // scan can read it back.
            List<SdkBean> sdkBeans = XmlUtil.getSDKConfig(ctx);
            List<MobileConfig> mobiles = XmlUtil.getMobileConfigs(ctx, sdkBeans);

            XmlUtil.addDefaultConfig(ctx, sdkBeans, mobiles);

            if (ConfigUtils.isCheckedDir(ctx)) {
                ConfigUtils.cacheConfig(ctx, mobiles, MOBILECONFIGS);
            }

            return mobiles;
        }
    }

    /**
     *
     * 设置指令是否加前缀
     *
     */
    public static void setCmdPrefix(boolean prefix) {
        // Affects only the agent that is current now; with none connected the call does nothing.
        if (agent != null) {
            agent.setCmdPrefix(prefix);
        }
    }

    /**
     *
     * 使用配置文件初始化资源
     *
     */
    public boolean initAudioResource() {

        try {
            Log.d(TAG, "准备初始化音频资源");
            Utils.setStreamMusicToMax(ctx);
            //首先执行断开操作，然后重置标准库参数并释放音频
            disConnect();
            // After disconnecting, the standard SDK is put back in a known state: amplitude
            // decoding off, 3000 ms timeout, prefix on, audio released. Any exception along the
            // way gives false.
            DovilaSDKInterface.setEnableAmpDecode(false);
            DovilaSDKInterface.setTimeOut(3000);
            DovilaSDKInterface.setCmdPrefix(true);
            DovilaSDKInterface.uninitAudio();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     *
     * 使用网络下载的参数更新配置
     *
     * @param configXml
     * 							配置信息文件
     *
     */
    public boolean downloadNetParams(String configXml) {

        try {
            if (ctx == null) {
                Log.d(TAG, "音频SDK未初始化");
                return false;
            }

            if (configList != null && configList.size() != 0) {
                Log.d(TAG, "当前已有配置信息,准备更新成网络下载的参数");
            } else {
                Log.d(TAG, "当前无配置信息,准备保存网络下载的参数");
            }

            // Blank input is rejected before any parsing, and configList stays as it was.
            if (configXml == null || configXml.trim().length() == 0) {
                Log.d(TAG, "网络下载的参数为空，更新配置失败");
                return false;
            }

            // The fragment is wrapped in one root element so that several mobile entries parse as
            // one document; getBytes uses the platform default charset.
            configXml = "<allConfigs>" + configXml + "</allConfigs>";
            Log.d(TAG, "准备获取所有参数数据");
            List<MobileConfig> list = getAllConfigs(new ByteArrayInputStream(configXml.getBytes()));

            // getAllConfigs returns null when parsing throws, and that case leaves configList
            // unchanged.
            if (list != null) {
                Log.d(TAG, "总共有" + list.size() + "个配置");
                for (int i = 0; i < list.size(); i++) {
                    Log.d(TAG, "配置" + i + ":" + list.get(i));
                }
                // The in-memory list is replaced before caching. It therefore stays updated even
                // when the directory check fails and the method returns false.
                configList = list;
            } else {
                Log.d(TAG, "网络下载的参数解析失败，更新配置失败");
                return false;
            }

            if (ConfigUtils.isCheckedDir(ctx)) {
                ConfigUtils.cacheConfig(ctx, list, MOBILECONFIGS);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     *
     * 初始化时匹配音频参数
     *
     * @param objects 可选，第一个元素为设备PN
     * @return 是否匹配成功
     */
    public boolean audioAutoFit(Object... objects) {

        try {
            disConnect();
            String foundPN = null;
            String[] scanResult = null;


            // With no arguments, the device is probed for its PN, which must be non-blank.
            // Otherwise objects[0] is cast to String; a non-String makes the cast throw and the
            // method return false.
            if (objects == null || objects.length < 1) {

                Log.d(TAG, "未指定设备PN,准备尝试发送指令获取设备PN");

                scanResult = doQueryDevicePN();
                if (scanResult == null || scanResult.length != 2) {
                    Log.d(TAG, "获取设备PN失败，连接失败");
                    return false;
                }

                if(scanResult[0]==null || scanResult[0].trim().length()<=0){
                    Log.d(TAG, "获取设备PN失败，连接失败");
                    return false;

                }
                foundPN = scanResult[0];
            } else {

                if (objects.length < 1) {
                    Log.d(TAG, "接口调用入参不正确,连接失败");
                    return false;
                } else {
                    foundPN = (String) objects[0];
                    Log.d(TAG, "传入的PN:" + foundPN);
                }
            }
            // Configs are rescanned from the cache or SDK files before matching the PN.
            configList = scanConfigs(ctx);
            if (configList != null) {
                MobileConfig currentMobile = XmlUtil.getCurrentDeviceConfig(configList, foundPN);
                if (currentMobile == null) {

                    Log.d(TAG, "没有找到本机参数");

                    String deviceName = null;
                    int baudrate = 0;

                    // scanResult is null only when the caller supplied the PN. A probe is then
                    // still needed for the baud code, and the config saved later takes the probed
                    // PN, not the passed one.
                    if (scanResult == null) {
                        //PN由调用方传入，需要通讯查询设备信息和波特率
                        Log.d(TAG, "准备通讯获取设备参数");
                        scanResult = doQueryDevicePN();
                        if(scanResult==null || scanResult.length != 2 || scanResult[0]==null || scanResult[0].trim().length()<=0){
                            Log.d(TAG, "查询设备信息失败");
                            return false;
                        }else{
                            Log.d(TAG, "查询设备信息成功");
                            deviceName = scanResult[0];
                            // scanResult[1] is the baud code text, "3" or "0", recorded by
                            // doQueryDevicePN and parsed back to an int here.
                            baudrate = Integer.valueOf(scanResult[1]);

                        }
                    } else {
                        Log.d(TAG, "准备设置查询PN成功时的参数");
                        deviceName = scanResult[0];
                        baudrate = Integer.valueOf(scanResult[1]);
                    }

                    // Audio used by the probe is released before a driver is built from the new
                    // config.
                    DovilaSDKInterface.uninitAudio();
                    if (deviceName != null && !deviceName.equals("")) {
                        Log.d(TAG, "准备保存配置");
                        MobileConfig newConfig = generateMobileConfig(deviceName, baudrate);
                        if (newConfig != null) {
                            // The generated config is appended and the whole list cached. The
                            // connection goes ahead even when caching is skipped.
                            configList.add(newConfig);
                            if (ConfigUtils.isCheckedDir(ctx)) {
                                ConfigUtils.cacheConfig(ctx, configList, MOBILECONFIGS);
                                Log.d(TAG, "配置保存成功");
                            } else {
                                Log.d(TAG, "配置保存失败");
                            }

                            // No comm test runs here; the agent is accepted as soon as initDriver
                            // returns it, as on the matched path below.
                            AudioAgent ag = AgentUtil.initDriver(newConfig, defaultAmp);
                            agent = ag;
                            AgentUtil.setUpMobileConfig(ag);

                            return true;

                        } else {
                            Log.d(TAG, "配置信息生成失败");
                            return false;
                        }
                    } else {
                        return false;
                    }

                } else {
                    DovilaSDKInterface.uninitAudio();
                    AudioAgent ag = AgentUtil.initDriver(currentMobile, defaultAmp);
                    agent = ag;
                    AgentUtil.setUpMobileConfig(ag);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a config for an unlisted phone from the probed device name, the Build manufacturer
     * and model, and the baud code. Every tunable field is set to the string "n". Returns null
     * when configList is null.
     */
    private MobileConfig generateMobileConfig(String deviceName, int baudrate) {
        if (configList != null) {
            MobileConfig newConfig = new MobileConfig();
            newConfig.deviceType = deviceName;
            newConfig.factory = Build.MANUFACTURER;
            newConfig.model = Build.MODEL;
            newConfig.MinAmplitude = "n";
            newConfig.PCMBuffer = "n";
            newConfig.SampleRate = "n";
            newConfig.ResponseDelayFir = "n";
            newConfig.Timeout = "n";
            newConfig.PlayDelay = "n";
            newConfig.InitTrackArgs = "n";
            newConfig._support_3675_only = "n";
            newConfig.MaxAmplitude = "n";
            newConfig.ResponseDelay = "n";
            newConfig.ResponsePreLength = "n";
            newConfig.PreLength = "n";
            newConfig.EndLength = "n";
            newConfig.immediate = "n";
            newConfig.setBaudrate(baudrate);
            boolean defaultSDK;

            // Every branch sets the same driver and config classes. The name only decides
            // defaultSDK: false for the six listed names, true for any other.
            if (deviceName.equalsIgnoreCase("D20063240")) {
                newConfig.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                newConfig.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                newConfig.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                defaultSDK = false;
            } else if (deviceName.equalsIgnoreCase(TY71623)) {
                newConfig.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                newConfig.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                newConfig.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                defaultSDK = false;
            } else if (deviceName.equalsIgnoreCase("P20071220")) {
                newConfig.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                newConfig.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                newConfig.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                defaultSDK = false;
            } else if (deviceName.equalsIgnoreCase(TY71142)) {
                newConfig.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                newConfig.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                newConfig.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                defaultSDK = false;
            } else if (deviceName.equalsIgnoreCase("D60063314")) {
                newConfig.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                newConfig.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                newConfig.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                defaultSDK = false;
            } else if (deviceName.equalsIgnoreCase("D100")) {
                newConfig.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                newConfig.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                newConfig.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                defaultSDK = false;
            } else {
                newConfig.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                newConfig.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                newConfig.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");



                defaultSDK = true; // 标准库
            }
            newConfig.setDefaultSDK(defaultSDK);
            return newConfig;
        } else {
            return null;
        }
    }

    /**
     * Returns a two-element array: the PN, and the baud code text ("3" or "0") under which it was
     * read. When neither probe gives a non-blank PN, the array still has length 2 but holds nulls,
     * so callers must check element 0.
     */
    private String[] doQueryDevicePN() {

        //发送指令前先设置最小可用振幅
        DovilaSDKInterface.setMinAvailableAmplitude(defaultAmp);

        String[] result = new String[2];

        //首先尝试用14700波特率去查询设备

        boolean b14700 = DovilaSDKInterface.changeBaudrate(3);

        // Code 3 is tried first; code 0 runs only if that switch failed or its PN was blank.
        if(b14700)
        {
            Log.e(TAG,"准备进行14700通讯:");
            String foundPN = AgentUtil.queryDeviceInfo();

            if(foundPN!=null && foundPN.trim().length()!=0){

                result[0] = foundPN;
                result[1] = "3";

                return result;
            }else{
                Log.d(TAG, "14700查询设备PN失败，准备进行3675波特率查询");
            }
        }

        //再尝试用3675波特率去查询设备
        boolean b3675 = DovilaSDKInterface.changeBaudrate(0);
        if(b3675)
        {
            Log.e(TAG,"准备进行3675通讯:");
            String foundPN = AgentUtil.queryDeviceInfo();
            if(foundPN!=null && foundPN.trim().length()!=0){

                result[0] = foundPN;
                result[1] = "0";

                return result;
            }else {
                Log.d(TAG, "3675查询设备PN失败");
            }
        }

        return result;
    }

    /**
     * Forwards to the current agent and does nothing when none is connected; setFileSaveMode below
     * works the same way.
     */
    private static void registerFileUtils(Class<?> clz) {
        if (agent != null) {
            agent.registerFileUtils(clz);
        }
    }

    //=======================================================

    //设置缓存文件的模式
    private static void setFileSaveMode(int mode) {
        if (agent != null) {
            agent.setFileSaveMode(mode);
        }
    }


    /**
     *
     * 尝试通讯取消
     *
     */
    @Override
    public boolean cancel() {
        if (agent == null) {
            Log.d(TAG, "音频未初始化");
            return false;
        }

        try {

            // Decoding, its time limit and the timeout are set to zero. Audio is then released and
            // reinitialised, with pauses of 200, 500 and 300 ms around the restart.
            agent.setEnableAmpDecode(false);
            agent.setMaxAmpDecodeTime(0L);
            agent.setTimeOut(0);

            Thread.sleep(200);
            agent.uninitAudio();
            Thread.sleep(500);
            agent.initAudio();
            Thread.sleep(300);
            // A 300-byte reply buffer for the fixed cancel frame; a reply of at least 2 bytes
            // counts as success.
            byte[] buffer = new byte[300];
            byte cancel[] = new byte[]{(byte) 0xf0, (byte) 0xbf, 0x00, 0x00,
                    0x00};

            // retry_count starts at 1, so the loop sends the frame once with a 300 ms timeout.
            int retry_count = 1;

            while (retry_count-- > 0) {
                int res = agent.transCommand(cancel, cancel.length, buffer, 300);
                if (res >= 2) {
                    return true;
                }
            }

            // Second attempt sends the same frame without the command prefix, with a 1000 ms
            // timeout.
            agent.setCmdPrefix(false);
            int res = agent.transCommand(cancel, cancel.length, buffer, 1000);
            if (res >= 2) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Restores the command prefix on every path, including the successful returns and the
            // exception path.
            agent.setCmdPrefix(true);
        }

    }

    /**
     * Reads the stream as UTF-8 with Android's pull parser. It opens a map at each "mobile" start
     * tag and stores the text of Name and PhoneNo tags read while a map is open.
     */
    public static List<MobileConfig> pullParse(InputStream xml) throws Exception {
        List<Map<String,String>> list = new ArrayList<Map<String,String>>();
        //创建pull解析器对象
        XmlPullParser parser = Xml.newPullParser();
        //设置解析的数据源,和字符编码格式
        parser.setInput(xml, "utf-8");
        //触发第一个事件
        int eventcode = parser.getEventType();//有可能是START_DOCUMENT事件
        Map<String,String> files = null;
        while(eventcode!= XmlPullParser.END_DOCUMENT){//只要不是解析到文档的结尾，就继续解析
            switch (eventcode) {
                case XmlPullParser.START_DOCUMENT://0
                    //打印一句代码
                    Log.d("pullParse", "开始解析文件");
                    break;
                case XmlPullParser.START_TAG: //2
                    if("mobile".equals(parser.getName())){
                        //解析到mobile标签，创建一个key-value对象
                        files = new HashMap<String, String>();
                    }
                    if(files!=null){
                        if("Name".equals(parser.getName())){//获取的文本
                            files.put("Name", parser.nextText());
                        }
                        if("PhoneNo".equals(parser.getName())){
                            files.put("PhoneNo", parser.nextText());
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if("Person".equals(parser.getName())){
                        list.add(files);//添加到集合
                        files = null;
                    }
                    break;

                default:
                    break;
                }
            eventcode = parser.next();//指向下一个触发的事件
        }
        //打印一句结束代码
        Log.d("pullParse", "文件解析完毕");
        return null;
    }

    /**
     * SAX-parses the stream with MobileCfgHandler and sets driver classes for the six listed
     * device names, then appends one default-SDK config. A parse error, or an entry whose device
     * type is null, ends in a caught exception and null.
     */
    public List<MobileConfig> getAllConfigs(InputStream inputStream) {

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = null;
            sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // 禁止解析外部实体，解析器不支持时忽略
            try {
                // External general and parameter entities are turned off so the parser does not
                // load outside resources named in the XML. A reader that rejects either feature
                // still parses.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            MobileCfgHandler handler = new MobileCfgHandler();
            // 将MyHandler交给XMLReader,便于调度
            xr.setContentHandler(handler);
            InputSource is = new InputSource(inputStream);
            // 调用parser(InputSource)()方法对xml进行解析
            xr.parse(is);

            List<MobileConfig> mobiles = handler.getConfigList();

            if(mobiles!=null)
            {
                for (int i = 0; i < mobiles.size(); i++) {
                    String deviceName = mobiles.get(i).getDeviceType();
                    if (deviceName.equalsIgnoreCase("D20063240")) {
                        mobiles.get(i).setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                        mobiles.get(i).setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                        mobiles.get(i).setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                    }else if(deviceName.equalsIgnoreCase(TY71623))
                    {
                        mobiles.get(i).setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                        mobiles.get(i).setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                        mobiles.get(i).setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                    }else if(deviceName.equalsIgnoreCase("P20071220"))
                    {
                        mobiles.get(i).setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                        mobiles.get(i).setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                        mobiles.get(i).setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                    }else if(deviceName.equalsIgnoreCase(TY71142))
                    {
                        mobiles.get(i).setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                        mobiles.get(i).setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                        mobiles.get(i).setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                    }else if(deviceName.equalsIgnoreCase("D60063314"))
                    {
                        mobiles.get(i).setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                        mobiles.get(i).setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                        mobiles.get(i).setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                    }else if (deviceName.equalsIgnoreCase("D100")) {
                        mobiles.get(i).setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                        mobiles.get(i).setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                        mobiles.get(i).setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
                    }
                }

                MobileConfig defaultConfig = new MobileConfig();
                defaultConfig.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
                defaultConfig.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
                defaultConfig.setDefaultSDK(true);
                defaultConfig.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");

                // The appended default entry has no device type and always comes last in a
                // non-null result.
                mobiles.add(defaultConfig);
            }
            return mobiles;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
