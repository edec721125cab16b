/*
 * Saves and reads Java-serialized objects as files named by key in the app's private directory
 * BT_SDK_CONFIGS. cacheConfig replaces the file, readConfig deserializes it, and clearCache
 * deletes it, all using the path from getDirPath. I/O errors are printed and swallowed, so a
 * failed read returns null.
 */
package com.cylalix.bluetooth.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ConfigUtils {
	public static final String MOBILECONFIGS = "mobileConfigs";

	private static final String RECORDER = "BT_SDK_CONFIGS";

	public static void cacheConfig(Context context, Object t, String key) {
		if (t == null || key == null || key.equals(""))
			return;
		File file = new File(getDirPath(context) + "/" + key);
		if (file.exists()) {
			// The old file is deleted first, so a write that then fails leaves no cached value.
			file.delete();
		}
		ObjectOutputStream oos = null;
		try {
			file.createNewFile();
			oos = new ObjectOutputStream(new FileOutputStream(file));
			// An object that is not serializable raises NotSerializableException, an IOException
			// that is caught below.
			oos.writeObject(t);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oos != null)
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public static void clearCache(Context context, String key) {
		if (key == null || key.equals(""))
			return;
		File file = new File(getDirPath(context) + "/" + key);
		if (!file.exists())
			return;
		file.delete();
	}

	public static String getDirPath(Context context) {
		// Context.getDir creates the directory when it is missing. Mode 0 is private to the app.
		File dir = context.getDir(RECORDER, 0);
		if (dir != null && dir.exists() && dir.isDirectory()) {
			return dir.getPath();
		} else {
			return null;
		}
	}

	public static Object readConfig(Context context, String key) {
		if (key == null || key.equals(""))
			return null;
		File file = new File(getDirPath(context) + "/" + key);
		if (!file.exists()) {
			System.out.println("本地配置文件不存在");
			return null;
		} else {
			System.out.println("发现本地配置");
		}
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(file));
			// Returns whatever object was stored under the key; the caller must cast it to the
			// expected type.
			Object t = ois.readObject();
			if (t != null) {
				return t;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (ois != null)
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return null;
	}
	/**
	 * Applies the same checks as getDirPath, so it is true exactly when getDirPath returns a
	 * non-null path.
	 */
	public static boolean isCheckedDir(Context context) {
		File dir = context.getDir(RECORDER, 0);
		if (dir != null && dir.exists() && dir.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}
}
