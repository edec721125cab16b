/*
 * Loads and initializes a class from the APK of another installed package, found through
 * PackageManager. Each call builds a new PathClassLoader on that package's sourceDir, with the
 * system class loader as parent. An uninstalled package throws NameNotFoundException and a missing
 * class throws ClassNotFoundException.
 */
package com.cylalix.audio.driver.core.reflect2;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import dalvik.system.PathClassLoader;

public class PackageClassLoader {
	private PackageManager packageManager = null;

	public PackageClassLoader(PackageManager packageManager) {
		this.packageManager = packageManager;
	}

	public Class loadClass(String packageName, String fullClassName) throws NameNotFoundException, ClassNotFoundException {
		ApplicationInfo applicationInfo;
		PathClassLoader pathClassLoader = null;
		applicationInfo = packageManager.getApplicationInfo(packageName, 0);
		pathClassLoader = new PathClassLoader(applicationInfo.sourceDir, ClassLoader.getSystemClassLoader());
		return Class.forName(fullClassName, true, pathClassLoader);
	}
}
