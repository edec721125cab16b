package com.cylalix.audio.driver.core.reflect;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.util2.ByteUtils;
import com.cylalix.audio.driver.core.util2.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtilsReflector {
    public static int state = FileUtilsReflector.STATE_UNSET;
    public static final int STATE_UNSET = -1;
    public static final int STATE_READY = 1;
    private static ApkClassLoader reflector;
    public static Class utilsClass = null;

    private static synchronized Object fetchInstance() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = utilsClass.getDeclaredMethod("getInstance");
        return method.invoke(utilsClass);
    }

    public static synchronized Object newInstance(int width, int height) {
        if(utilsClass == null)return null;
        Object ret = null;
        try {
            Method method = utilsClass.getDeclaredMethod("createInstance",int.class,int.class);
            ret = method.invoke(utilsClass,width,height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    public static void saveData(int fd,String ip){
        if(utilsClass == null)return;
        try{
            Method method = utilsClass.getDeclaredMethod("saveDate",int.class,String.class);
            method.invoke(utilsClass,fd,ip);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public static void install(PackageManager pm){
        reflector = new ApkClassLoader(pm);
        try{
            utilsClass = reflector.loadClass("com.cylalix.dovila.filetool","com.cylalix.dovila.filetool.FileUtils");
            state = STATE_READY;
            Logger.debug("FileUtilsReflect","fileUtils installed");
        }catch(PackageManager.NameNotFoundException|ClassNotFoundException e){
            e.printStackTrace();
        }
    }
    public static void register(Class fileUtils){
        Logger.debug("FileUtilsReflect","fileUtils registered!");
        utilsClass = fileUtils;
        state = STATE_READY;
    }
    public static void setIp(String ip){
        if(utilsClass == null) {
            Logger.error("FileUtilsReflect","fileUtilsClass is null!");
            return;
        }
        try{
            Method method = utilsClass.getDeclaredMethod("setIp",String.class);
            method.invoke(utilsClass,ip);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public static void appendData(short[] audioData){
        if(utilsClass == null)return;
        try{
            ByteUtils.smooth(audioData,0,audioData.length);
            Object fileUtils = fetchInstance();
            Method method = utilsClass.getDeclaredMethod("appendDate",short[].class);
            method.invoke(fileUtils,audioData);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
