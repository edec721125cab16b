/*
 * Loads a class by name from another installed package's APK, using the package manager given at
 * construction.
 */
package com.cylalix.audio.driver.core.III.reflect;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.PathClassLoader;

public class PackageClassLoader {
	private PackageManager packageManager = null;
	
	public PackageClassLoader(PackageManager packageManager) {
		this.packageManager = packageManager;
	}

	public Class loadClassFromPackage(String packageName, String classPath)
			throws PackageManager.NameNotFoundException, ClassNotFoundException {
		 ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
		 // A new loader is built on each call over the package's sourceDir. Passing true to
		 // forName runs the class's static initializers.
		 PathClassLoader loader = new PathClassLoader(appInfo.sourceDir,
		 ClassLoader.getSystemClassLoader());
		 Class clazz = Class.forName(classPath, true, loader);
		 return clazz;
	}
}
