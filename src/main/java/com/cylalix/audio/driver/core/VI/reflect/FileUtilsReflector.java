/*
 * Calls, by reflection, methods on a class that is either loaded from an installed package by
 * install or supplied through register. Every call looks its method up by name on that class and
 * returns or does nothing while the class is null. Any reflection failure is caught and printed,
 * never thrown.
 */
package com.cylalix.audio.driver.core.VI.reflect;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.VI.util.AudioUtils;
import com.cylalix.audio.driver.core.VI.util.Logger;

import java.lang.reflect.InvocationTargetException;

public class FileUtilsReflector {
    public static Class fileUtilsClass;
    public static final int STATE_NONE = -1;
    public static final int STATE_READY = 1;
    /**
     * Set to STATE_READY only by a successful install or by register. The methods here test
     * fileUtilsClass, not this value.
     */
    public static int state = STATE_NONE;
    private static ApkClassLoader loader;

    private static synchronized Object getFileUtilsInstance() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // getDeclaredMethod finds only methods declared on that class itself, not inherited ones.
        return fileUtilsClass.getDeclaredMethod("getInstance").invoke(fileUtilsClass);
    }

    public static synchronized Object createFileUtils(int width, int height) {
        if (fileUtilsClass == null) {
            return null;
        }
        try {
            // Returns null when no class is set or when the lookup or the call fails.
            return fileUtilsClass.getDeclaredMethod("createInstance", int.class, int.class).invoke(fileUtilsClass, width, height);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public static void saveData(int id, String key) {
        if (fileUtilsClass == null) {
            return;
        }
        try {
            fileUtilsClass.getDeclaredMethod("saveDate", int.class, String.class).invoke(fileUtilsClass, id, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void install(PackageManager packageManager) {
        loader = new ApkClassLoader(packageManager);
        try {
            // If either lookup fails, the class and state keep whatever values they had before.
            fileUtilsClass = loader.loadClassFromPackage("com.cylalix.dovila.filetool", "com.cylalix.dovila.filetool.FileUtils");
            state = STATE_READY;
            Logger.debug("FileUtilsReflect", "fileUtils installed");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts the given class as is, replacing any class that install loaded.
     */
    public static void register(Class clazz) {
        Logger.debug("FileUtilsReflect", "fileUtils registered!");
        fileUtilsClass = clazz;
        state = STATE_READY;
    }

    public static void setIpAddress(String ip) {
        if (fileUtilsClass == null) {
            Logger.error("FileUtilsReflect", "fileUtilsClass is null!");
            return;
        }
        try {
            fileUtilsClass.getDeclaredMethod("setIp", String.class).invoke(fileUtilsClass, ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void appendData(short[] data) {
        if (fileUtilsClass == null) {
            return;
        }
        try {
            // Smooths the caller's array in place before the array is handed on, so the caller
            // sees the changed samples.
            AudioUtils.smooth(data, 0, data.length);
            Object obj = getFileUtilsInstance();
            // Unlike the other calls, this one goes to the object returned by getInstance rather
            // than to the class.
            fileUtilsClass.getDeclaredMethod("appendDate", short[].class).invoke(obj, (Object) data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
