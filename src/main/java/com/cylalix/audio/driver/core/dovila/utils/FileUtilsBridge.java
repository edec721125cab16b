package com.cylalix.audio.driver.core.dovila.utils;

import android.content.pm.PackageManager;

import com.cylalix.audio.driver.core.util.DataUtils;
import com.cylalix.audio.driver.core.util.Logger;

import java.lang.reflect.InvocationTargetException;

/**
 * Every call is a no-op or returns null until loadUtils or register sets utilsClass. All access to
 * that class goes through reflection.
 */
public class FileUtilsBridge {
	public static Class utilsClass=null;
	public final static int STATUS_NONE=-1;
	public final static int STATUS_READY=1;
	public static int status=STATUS_NONE;
	private static PackageClassLoader loader= null;
	
	private static synchronized Object fetchInstance() throws IllegalAccessException,NoSuchMethodException,
	InvocationTargetException{
		// getInstance is invoked as a static method. invoke ignores the receiver argument for
		// static methods.
		Object utilsInstance=utilsClass.getDeclaredMethod("getInstance").invoke(utilsClass);
		return utilsInstance;
	} 
	
	public synchronized static Object createInstance(int rate,int period){
		if(utilsClass==null)
			return null;
		try{
			// Any reflection failure, including a missing method or a thrown target exception, is
			// printed and returned as null.
			Object result = utilsClass.getDeclaredMethod("createInstance", int.class,int.class).invoke(utilsClass,rate,period);
			return result;
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public static void saveData(int id,String filename){
		if(utilsClass==null)
			return;
		try{
			utilsClass.getDeclaredMethod("saveDate", int.class,String.class).invoke(utilsClass,id,filename);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void loadUtils(PackageManager pm) {
	    loader = new PackageClassLoader(pm);
        try {
            // If the package or the class can't be found, status stays STATUS_NONE and utilsClass
            // keeps its old value.
            utilsClass = loader.loadClassFromPackage("com.cylalix.dovila.filetool","com.cylalix.dovila.filetool.FileUtils");
            status=STATUS_READY;
			Logger.logDebug("FileUtilsReflect", "fileUtils installed");
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            e.printStackTrace();
        }
	}
	
	public static void register(Class clazz){
	    Logger.logDebug("FileUtilsReflect", "fileUtils registered!");
		utilsClass=clazz;
		status=STATUS_READY;
	}
	
	public static void applyIp(String ip){
		if(utilsClass==null) {
			Logger.logError("FileUtilsReflect", "fileUtilsClass is null!");
			return;
		}
		try{
			utilsClass.getDeclaredMethod("setIp", String.class).invoke(utilsClass,ip);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void appendAudio(short[] data){
		if(utilsClass==null)
			return;
		try{
			// Filters the caller's array in place, so the caller also sees the smoothed samples
			// after this returns.
			DataUtils.lowPassFilter(data,0,data.length);
			Object utilsInstance = fetchInstance();
			// appendDate is called on the getInstance result. The other calls pass the class
			// itself as the receiver.
			utilsClass.getDeclaredMethod("appendDate", short[].class).invoke(utilsInstance,data);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
