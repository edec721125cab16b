package com.cylalix.audio.manage.util;

import android.content.Context;
import android.util.Log;

import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.model.SdkBean;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 音频参数配置工具
 */
public class XmlUtil {

    public static final String TAG = "XmlUtil";

    /**
     * 获取SDK配置：构建的只有D版驱动，即标准库
     */
    public static List<SdkBean> getSDKConfig(Context context) {
        List<SdkBean> list = new ArrayList<SdkBean>();
        SdkBean bean = new SdkBean("D", "com.cylalix.audio.driver.D.DovilaSDKInterface",
                "com.cylalix.audio.config.D.DovilaConfig", "com.cylalix.audio.config.D.MobileConfig");
        bean.setDefaultSDK(true);
        list.add(bean);
        return list;
    }

    /**
     * 解析各SDK的 assets/<pack>/mobileConfig3675.xml、mobileConfig14700.xml 中本机型的参数
     */
    public static List<MobileConfig> getMobileConfigs(Context context, List<SdkBean> sdkBeans) {
        List<MobileConfig> mobiles = new ArrayList<MobileConfig>();
        if (sdkBeans == null) {
            return mobiles;
        }
        for (SdkBean bean : sdkBeans) {
            loadFile(context, bean, bean.getPackName() + "/mobileConfig3675.xml", 0, mobiles);
            loadFile(context, bean, bean.getPackName() + "/mobileConfig14700.xml", 3, mobiles);
        }
        return mobiles;
    }

    private static void loadFile(Context context, SdkBean bean, String file, int baudrate, List<MobileConfig> mobiles) {
        InputStream in = null;
        try {
            in = context.getAssets().open(file);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            XMLReader xr = spf.newSAXParser().getXMLReader();
            MobileCfgHandler handler = new MobileCfgHandler();
            xr.setContentHandler(handler);
            xr.parse(new InputSource(in));
            for (MobileConfig mobile : handler.getConfigList()) {
                mobile.setBaudrate(baudrate);
                mobile.setTargetClass(bean.getTarget());
                mobile.setConfigClass(bean.getConfig());
                mobile.setMobileConfigClass(bean.getMobileConfig());
                mobiles.add(mobile);
            }
        } catch (Exception e) {
            Log.d(TAG, "加载" + file + "失败:" + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 在列表末尾添加标准库的默认配置
     */
    public static void addDefaultConfig(Context context, List<SdkBean> sdkBeans, List<MobileConfig> mobiles) {
        if (sdkBeans == null || mobiles == null) {
            return;
        }
        for (SdkBean bean : sdkBeans) {
            if (bean.isDefaultSDK()) {
                MobileConfig defaultConfig = new MobileConfig();
                defaultConfig.setTargetClass(bean.getTarget());
                defaultConfig.setConfigClass(bean.getConfig());
                defaultConfig.setMobileConfigClass(bean.getMobileConfig());
                defaultConfig.setDefaultSDK(true);
                mobiles.add(defaultConfig);
            }
        }
    }

    /**
     * 本机型指定PN的参数（非标准库），没有时为null
     */
    public static MobileConfig getCurrentDeviceConfig(List<MobileConfig> list, String pn) {
        if (list == null || pn == null) {
            return null;
        }
        for (MobileConfig mobile : list) {
            if (mobile != null && !mobile.isDefaultSDK() && pn.equalsIgnoreCase(mobile.getDeviceType())) {
                return mobile;
            }
        }
        return null;
    }

    /**
     * 标准库配置：优先指定PN的，否则通用的默认配置
     */
    public static MobileConfig getDefaultDeviceConfig(List<MobileConfig> list, String pn) {
        MobileConfig result = null;
        if (list == null) {
            return null;
        }
        for (MobileConfig mobile : list) {
            if (mobile != null && mobile.isDefaultSDK()) {
                if (pn != null && pn.equalsIgnoreCase(mobile.getDeviceType())) {
                    return mobile;
                }
                if (result == null) {
                    result = mobile;
                }
            }
        }
        return result;
    }
}
