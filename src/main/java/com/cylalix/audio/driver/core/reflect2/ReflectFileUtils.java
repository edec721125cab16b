/*
 * Holds a class in utilsClass, set either by loading it from another installed package or by
 * register, and calls its methods by name through reflection. loadState becomes RESULT_SUCCESS
 * only once a class is set, and nothing here sets it back to failure. Every call looks its method
 * up again; when utilsClass is null the calls do nothing or return null, and reflective exceptions
 * are printed and swallowed.
 */
package com.cylalix.audio.driver.core.reflect2;

import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.cylalix.audio.driver.core.util3.Logger;
import com.cylalix.audio.driver.core.util3.ByteUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectFileUtils{
	public static final int RESULT_FAILURE = -1;
	public static final int RESULT_SUCCESS = 1;
	
	private static PackageClassLoader classLoader;
	public static int loadState = RESULT_FAILURE;

	public static Class utilsClass;

	/**
	 * Static synchronized, so it takes the same ReflectFileUtils.class lock as
	 * createUtilsInstance; the instance comes from a no-argument getInstance on utilsClass.
	 */
	private synchronized static Object fetchInstance() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Method getInstaceMethod = utilsClass.getDeclaredMethod("getInstance");
		return getInstaceMethod.invoke(utilsClass);
	}
	
	public static synchronized Object createUtilsInstance(int typeID, int speakerNum) {
		if (utilsClass == null) {
			return null;
		}
		try {
			Method createInstaceMethod = utilsClass.getDeclaredMethod("createInstance", int.class, int.class);
			// The Class object is passed as receiver, which reflection ignores when the target
			// method is static; any failure gives null.
			return createInstaceMethod.invoke(utilsClass, typeID, speakerNum);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
	}
	
	public static void saveData(int speakerNum, String params) {
		if (utilsClass == null) {
			return;
		}
		
		try {
			Method saveDataMethod =  utilsClass.getDeclaredMethod("saveDate", int.class, String.class);
			saveDataMethod.invoke(utilsClass, speakerNum, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void loadFromPackage(PackageManager manager) {
		classLoader = new PackageClassLoader(manager);
		try {
			utilsClass = classLoader.loadClass("com.cylalix.dovila.filetool", "com.cylalix.dovila.filetool.FileUtils");
			loadState = RESULT_SUCCESS;
			Logger.logDebug("FileUtilsReflect", "fileUtils installed");
		} catch (NameNotFoundException | ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void register(Class clazz) {
		Logger.logDebug("FileUtilsReflect", "fileUtils registered!");
		utilsClass = clazz;
		loadState = RESULT_SUCCESS;
	}
	
	public static void setIp(String ip) {
		if (utilsClass == null) {
			Logger.logError("FileUtilsReflect", "fileUtilsClass is null!");
			return;
		}
		try {
			Method setIpMethod = utilsClass.getDeclaredMethod("setIp", String.class);
			setIpMethod.invoke(utilsClass, ip);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void appendData(short[] data) {
		if (utilsClass == null) {
			return;
		}
		
		try {
			// Filters the caller's array in place before passing it on, so the caller sees the
			// smoothed samples afterwards.
			ByteUtils.lowPassFilter(data, 0, data.length);
			
			Object fileUtilsInstance = fetchInstance();
			Method appendDataMethod = utilsClass.getDeclaredMethod("appendDate", short[].class);
			appendDataMethod.invoke(fileUtilsInstance, (Object)data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
