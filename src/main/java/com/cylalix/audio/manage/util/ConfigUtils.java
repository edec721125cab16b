/*
 * Stores and loads configuration objects with Java serialization, one file per name, inside the
 * app-private directory that Context.getDir returns for AUDIO_SDK_CONFIGS. cacheConfig writes,
 * readConfig reads back and clearCache deletes. All three build the file path from getDirPath.
 */
package com.cylalix.audio.manage.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ConfigUtils {
    private static final String RECORDER = "AUDIO_SDK_CONFIGS";

    // 缓存配置文件
    public static void cacheConfig(Context context, Object configObject, String cfgName) {
        // A null object or a null or empty name is ignored. configObject must be Serializable;
        // otherwise writeObject throws NotSerializableException, an IOException, which is only
        // printed.
        if (configObject == null || cfgName == null || cfgName.equals("")) {
            return;
        }

        String dirPath = getDirPath(context);
        File file = new File(dirPath + "/" + cfgName);

        // Any existing file is removed first, so each call leaves at most the newly written object
        // in it.
        if (file.exists()) {
            file.delete();
        }

        ObjectOutputStream os = null;
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            // 创建对象输出流，并封装字节流
            os = new ObjectOutputStream(fos);

            // 将对象写入字节流
            os.writeObject(configObject);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 将对象的信息保存为字节写入文件
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null or empty name does nothing, and a missing file is ignored.
     */
    public static void clearCache(Context context, String cfgName) {
        if (cfgName == null || cfgName.equals("")) {

        } else {
            String dirPath = getDirPath(context);
            File file = new File(dirPath + "/" + cfgName);

            if (!file.exists()) {
                return;
            }

            file.delete();
        }
    }

    /**
     * Context.getDir creates the directory if needed; the path is null when the result is still
     * not an existing directory.
     */
    public static String getDirPath(Context context) {
        File dir = context.getDir(RECORDER, Context.MODE_PRIVATE);
        String path = null;
        if (dir != null && dir.exists() && dir.isDirectory()) {
            path = dir.getPath();
        }
        return path;
    }

    /**
     * Reports whether that private directory exists and is a directory.
     */
    public static boolean isCheckedDir(Context context) {
        File dir = context.getDir(RECORDER, Context.MODE_PRIVATE);
        return dir != null && dir.exists() && dir.isDirectory();
    }

    // 读取配置文件
    public static Object readConfig(Context context, String cfgName) {
        // Returns null for an empty name, a missing file, an I/O error or a class that cannot be
        // resolved. Callers must cast the result to the type that was cached.
        if (cfgName == null || cfgName.equals("")) {
            return null;
        }

        String dirPath = getDirPath(context);
        File file = new File(dirPath + "/" + cfgName);

        if (!file.exists()) {
            return null;
        }

        ObjectInputStream ois = null;
        try {
            FileInputStream fis = new FileInputStream(file);

            // 创建对象输入流，封装字节流
            ois = new ObjectInputStream(fis);

            // 从字节流读取对象并读取
            Object object = ois.readObject();

            return object;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
