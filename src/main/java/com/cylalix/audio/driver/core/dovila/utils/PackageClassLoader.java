package com.cylalix.audio.driver.core.dovila.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.PathClassLoader;

/**
 * Loads a class straight from another installed package's APK.
 */
public class PackageClassLoader {
    private PackageManager packageManager = null;

    public PackageClassLoader(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    public Class loadClassFromPackage(String targetPackage, String targetClass)
            throws PackageManager.NameNotFoundException, ClassNotFoundException {
        // Throws NameNotFoundException when the target package isn't installed.
        ApplicationInfo appInfo = packageManager.getApplicationInfo(targetPackage, 0);
        // Parent lookups go to the system class loader, not to this app's loader.
        PathClassLoader classLoader =
                new PathClassLoader(appInfo.sourceDir, ClassLoader.getSystemClassLoader());
        // Passing true runs the class's static initializers as part of loading.
        return Class.forName(targetClass, true, classLoader);
    }
}
