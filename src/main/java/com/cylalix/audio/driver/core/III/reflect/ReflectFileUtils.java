/*
 * Bridges to a helper class that is reached only through reflection. init loads that class from
 * another installed package, and register takes it directly; both store it in fileUtilsClass and
 * set state to INSTALLED. Each operation looks up its method by name on every call. While no class
 * is held, it returns at once, and setIp also logs an error. Any lookup or invocation failure is
 * printed and swallowed.
 */
package com.cylalix.audio.driver.core.III.reflect;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.III.util.ByteUtils;
import com.cylalix.audio.driver.core.III.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectFileUtils {
	public static final int INSTALLED = 1;
	public static final int NOT_INSTALLED = -1;
	private static PackageClassLoader packageLoader;
	public static Class fileUtilsClass;
	public static int state = NOT_INSTALLED;

	private static synchronized Object getFileUtilsInstance()
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// getDeclaredMethod finds only methods declared on that class itself, not inherited ones.
		// The static getInstance supplies the receiver that appendData invokes on.
		Method method = fileUtilsClass.getDeclaredMethod("getInstance");
		return (Object) method.invoke(fileUtilsClass);
	}

	// 创建一个保存文件的类
	public static synchronized Object createInstance(int sampleRate, int sampleCount) {
		if (fileUtilsClass == null) {
			return null;
		}
		try {
			Method method = fileUtilsClass.getDeclaredMethod("createInstance", new Class[] { int.class, int.class });
			// Null is returned both when no class is held and when the lookup or the call fails,
			// so callers cannot tell these cases apart.
			return (Object) method.invoke(fileUtilsClass, sampleRate, sampleCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 保存文件
	 */
	public static void saveData(int type, String filePath) {
		if (fileUtilsClass == null) {
			return;
		}
		try {
			Method method = fileUtilsClass.getDeclaredMethod("saveDate", new Class[] { int.class, String.class });
			method.invoke(fileUtilsClass, type, filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void init(PackageManager packageManager) {
		packageLoader = new PackageClassLoader(packageManager);
		try {
			// If the package or the class is missing, the exception is printed and state and
			// fileUtilsClass keep their previous values. Before any success those values are
			// NOT_INSTALLED and null.
			fileUtilsClass = packageLoader.loadClassFromPackage("com.cylalix.dovila.filetool",
					"com.cylalix.dovila.filetool.FileUtils");
			state = INSTALLED;
			Logger.logDebug("FileUtilsReflect", "fileUtils installed");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void register(Class clazz) {
		Logger.logDebug("FileUtilsReflect", "fileUtils registered!");
		fileUtilsClass = clazz;
		state = INSTALLED;
	}

	public static void setIp(String ip) {
		if (fileUtilsClass == null) {
			Logger.logError("FileUtilsReflect", "fileUtilsClass is null!");
			return;
		}
		try {
			Method method = fileUtilsClass.getDeclaredMethod("setIp", new Class[] { String.class });
			method.invoke(fileUtilsClass, ip);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加数据
	 */
	public static void appendData(short[] data) {
		if (fileUtilsClass == null) {
			return;
		}
		try {
			// Smoothing changes the caller's array in place before it is passed on. A null array
			// throws inside the try and is only printed.
			ByteUtils.smooth(data, 0, data.length);
			Object obj = getFileUtilsInstance();
			Method method = fileUtilsClass.getDeclaredMethod("appendDate", new Class[] { short[].class });
			method.invoke(obj, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
