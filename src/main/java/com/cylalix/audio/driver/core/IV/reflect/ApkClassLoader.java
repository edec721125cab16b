/*
 * Loads and initializes a named class from another installed package by pointing a new
 * PathClassLoader, parented by the system class loader, at that package's APK.
 */
package com.cylalix.audio.driver.core.IV.reflect;

import android.content.pm.PackageManager;

import dalvik.system.PathClassLoader;

public class ApkClassLoader {
    private PackageManager packageManager = null;

    public ApkClassLoader(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    /**
     * Throws NameNotFoundException when the package is not installed; forName's true argument runs
     * the class's static initializers.
     */
    public Class loadClassFromApk(String packageName, String className) throws PackageManager.NameNotFoundException, ClassNotFoundException {
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        return Class.forName(className, true, new PathClassLoader(packageManager.getApplicationInfo(packageName, 0).sourceDir, classLoader));
    }
}
