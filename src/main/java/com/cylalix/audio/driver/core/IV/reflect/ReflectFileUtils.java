/*
 * Bridges to an external file-utility class that install loads from another installed package or
 * that register hands in; both set fileUtilsClass and set state to 1. Every call goes through
 * reflection by method name, and each does nothing, or returns null, while no class is set.
 * Exceptions from lookup or invocation are caught and printed, so callers never see them.
 */
package com.cylalix.audio.driver.core.IV.reflect;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.IV.common.ByteUtils;
import com.cylalix.audio.driver.core.IV.common.Logger;

import java.lang.reflect.InvocationTargetException;

public class ReflectFileUtils {
    public static final int STATE_NONE = -1;
    public static final int STATE_READY = 1;
    public static Class fileUtilsClass = null;
    public static int state = -1;
    private static ApkClassLoader loader;

    /**
     * Calls the target's static no-argument getInstance; being static synchronized, it shares the
     * class lock with createInstance.
     */
    private static synchronized Object getInstance() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return fileUtilsClass.getDeclaredMethod("getInstance", new Class[0]).invoke(fileUtilsClass, new Object[0]);
    }

    /**
     * Invokes the static createInstance(int, int) with the sequence and rate, returning null when
     * no class is set or the call fails.
     */
    public static synchronized Object createInstance(int headSeq, int sampleRate) {
        Object invoke;
        synchronized (ReflectFileUtils.class) {
            if (fileUtilsClass == null) {
                invoke = null;
            } else {
                try {
                    invoke = fileUtilsClass.getDeclaredMethod("createInstance", new Class[]{Integer.TYPE, Integer.TYPE}).invoke(fileUtilsClass, new Object[]{Integer.valueOf(headSeq), Integer.valueOf(sampleRate)});
                } catch (Exception e) {
                    e.printStackTrace();
                    invoke = null;
                }
            }
        }
        return invoke;
    }

    /**
     * Looks up saveDate by that exact name with int and String parameters; getDeclaredMethod finds
     * only methods declared on the class itself, not inherited ones.
     */
    public static void saveData(int type, String filePath) {
        if (fileUtilsClass != null) {
            try {
                fileUtilsClass.getDeclaredMethod("saveDate", new Class[]{Integer.TYPE, String.class}).invoke(fileUtilsClass, new Object[]{Integer.valueOf(type), filePath});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the lookup fails, fileUtilsClass and state keep their previous values.
     */
    public static void install(PackageManager packageManager) {
        loader = new ApkClassLoader(packageManager);
        try {
            fileUtilsClass = loader.loadClassFromApk("com.cylalix.dovila.filetool", "com.cylalix.dovila.filetool.FileUtils");
            state = 1;
            Logger.debug("FileUtilsReflect", "fileUtils installed");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e2) {
            e2.printStackTrace();
        }
    }

    public static void register(Class clazz) {
        Logger.debug("FileUtilsReflect", "fileUtils registered!");
        fileUtilsClass = clazz;
        state = 1;
    }

    public static void setIp(String ip) {
        if (fileUtilsClass == null) {
            Logger.error("FileUtilsReflect", "fileUtilsClass is null!");
            return;
        }
        try {
            fileUtilsClass.getDeclaredMethod("setIp", new Class[]{String.class}).invoke(fileUtilsClass, new Object[]{ip});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Smooths the caller's array in place before passing it to appendDate on the shared instance,
     * so the caller afterwards holds the averaged samples.
     */
    public static void appendData(short[] buffer) {
        if (fileUtilsClass != null) {
            try {
                ByteUtils.smooth(buffer, 0, buffer.length);
                Object instance = getInstance();
                fileUtilsClass.getDeclaredMethod("appendDate", new Class[]{short[].class}).invoke(instance, new Object[]{buffer});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
