/*
 * Calls a method through reflection on an object, a class, or a class named by a string, and loads
 * a class from another installed package's code. callMethod finds the class, looks up the method,
 * makes it accessible and invokes it. Any reflection failure is logged and gives a null result.
 * getTargetClass builds a class loader over the package's source file.
 */
package com.cylalix.bluetooth.manage.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {

	private static String TAG = "ReflectUtils";

	public static Object callMethod(String methodName, Object instance, Object[] args, Class<?>... parameterTypes) {
		// A missing instance or name returns null, so callers cannot tell this case from a failed
		// call or a method that returns null.
		if ((instance == null) || (methodName == null) || methodName.equals("")) {
			return null;
		}

		Class classz = null;
		try
		{
			// For a Class or a name, the Class or String itself is passed to invoke as the
			// receiver. Static methods ignore the receiver. An instance method makes invoke throw
			// IllegalArgumentException, which is logged below.
			if ((instance instanceof Class))
				classz = (Class)instance;
			else if ((instance instanceof String))
				classz = Class.forName((String)instance);
			else {
				classz = instance.getClass();
			}
			// getDeclaredMethod finds only methods declared by this exact class, not inherited
			// ones, and the parameter types must match exactly.
			Method method = classz.getDeclaredMethod(methodName, parameterTypes);
			method.setAccessible(true);
			if (method != null)
				return method.invoke(instance, args);
		}
		catch (NoSuchMethodException e)
		{
			Log.e(TAG, "class " + classz.getName() + " has no method <" + methodName + ">(" + parameterTypes + ")");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			Log.e(TAG, "class " + classz.getName() + " call method <" + methodName + ">(" + parameterTypes + ") cause IllegalAccessException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "class " + classz.getName() + " call method <" + methodName + ">(" + parameterTypes + ") cause IllegalArgumentException");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			Log.e(TAG, "class " + classz.getName() + " call method <" + methodName + ">(" + parameterTypes + ") cause InvocationTargetException");
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "class " + instance + " not found!");
			e.printStackTrace();
		}
		return null;
	}

	public static Class<?> getTargetClass(PackageManager pm, String pkgName, String className) throws PackageManager.NameNotFoundException, ClassNotFoundException {
		ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
		String dexPath = appInfo.sourceDir;
		// The parent is the system class loader, so the calling app's own classes are not visible
		// to this loader. Passing true to forName runs the class's static initializers.
		ClassLoader loader = new PathClassLoader(dexPath, ClassLoader.getSystemClassLoader());
		return Class.forName(className, true, loader);
	}
}
