/*
 * Loads a named class out of the APK of an installed package, using a class loader whose parent is
 * the system loader. Each call builds a new PathClassLoader, so loading the same class twice gives
 * two distinct Class objects.
 */
package com.cylalix.audio.driver.core.VI.reflect;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.PathClassLoader;

public class ApkClassLoader {

    // 外部传进来的包管理器.
    private PackageManager packageManager = null;

    public ApkClassLoader(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    /**
     * 功能：根据给定apk的包名，以及希望加载的类名。加载类进来。
     *
     * @param pkgName 已安装apk的包名
     * @param clsName 要加载的类的完整名称
     * @return 加载到的类。
     * @throws PackageManager.NameNotFoundException 指定包名的应用未安装。
     * @throws ClassNotFoundException    加载的目标类信息未找到。
     */
    public Class loadClassFromPackage(String pkgName, String clsName) throws PackageManager.NameNotFoundException,
            ClassNotFoundException {

        // 查询指定包名的app完整信息。app需要安装，才可以查询到。
        ApplicationInfo info = packageManager.getApplicationInfo(pkgName, 0);

        // 安装后的路径.
        String dex = info.sourceDir;

        // pathclassloader构造方法，其一第二参父加载器.
        PathClassLoader loader = new PathClassLoader(dex, ClassLoader.getSystemClassLoader());

        // Passing true runs the class's static initialisers as it loads.
        Class target = Class.forName(clsName, true, loader);

        // 返回已经加载的类。
        return target;
    }
}
