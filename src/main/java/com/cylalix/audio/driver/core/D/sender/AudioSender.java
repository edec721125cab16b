package com.cylalix.audio.driver.core.D.sender;

import com.cylalix.audio.driver.core.D.util.BufferUtil;
import com.cylalix.audio.driver.core.D.util.Log2;

/**
 * 把录到的音频交给调试用的文件工具类（registerFileUtils 注册，反射调用）：
 * 静态 createInstance(int,int)、getInstance()，实例方法 appendDate(short[])。
 */
public class AudioSender {
    private static final String TAG = "AudioSender";
    private static Class utilsClass = null;

    public static void register(Class clazz) {
        Log2.debug(TAG, "fileUtils registered!");
        utilsClass = clazz;
    }

    /** 每条命令开始时新建一份记录 */
    public static synchronized void onCommand(int length, int codecType) {
        if (utilsClass == null) {
            return;
        }
        try {
            utilsClass.getDeclaredMethod("createInstance", int.class, int.class).invoke(utilsClass, length, codecType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void send(short[] data) throws Exception {
        if (utilsClass == null) {
            return;
        }
        BufferUtil.normalize(data, 0, data.length);
        Object instance = utilsClass.getDeclaredMethod("getInstance").invoke(utilsClass);
        utilsClass.getDeclaredMethod("appendDate", short[].class).invoke(instance, data);
    }
}
