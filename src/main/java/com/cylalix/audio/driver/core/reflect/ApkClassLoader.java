package com.cylalix.audio.driver.core.reflect;

import android.content.pm.PackageManager;

import dalvik.system.PathClassLoader;

public class ApkClassLoader {
    private PackageManager packageManager = null;
    public ApkClassLoader(PackageManager pm){
        packageManager = pm;
    }
    @SuppressWarnings("rawtypes")
    public Class loadClass(String packageName,String className) throws PackageManager.NameNotFoundException, ClassNotFoundException{
        String path = packageManager.getApplicationInfo(packageName,0).sourceDir;
        PathClassLoader pathClassLoader = new PathClassLoader(path,ClassLoader.getSystemClassLoader());
        Class clazz = Class.forName(className,true,pathClassLoader);
        return clazz;
    }
}
