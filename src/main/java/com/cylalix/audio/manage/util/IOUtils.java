package com.cylalix.audio.manage.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    // 读取 assets 目录下的文件
    public static StringBuffer getAssetsFileContent(AssetManager asset,
                                                    String filename,
                                                    String charset) {
        InputStream in = null;
        StringBuffer strBuffer = new StringBuffer();
        try {
            in = asset.open(filename);

            byte[] buf = new byte[1024];
            int len = 0;

            String strBuf = "";

            while ((len = in.read(buf)) != -1) {
                if (len < buf.length) {
                    byte[] buf2 = new byte[len];
                    System.arraycopy(buf, 0, buf2, 0, buf2.length);
                    strBuf = new String(buf2, charset);
                } else {
                    strBuf = new String(buf, charset);
                }
                strBuffer.append(strBuf);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return strBuffer;
    }

    public static InputStream getAssetsFileInputStream(AssetManager asset,
                                                    String filename) {
        InputStream in = null;
        try {
            in = asset.open(filename);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return in;
    }
}
