/*
 * Reads files from the app's assets: one method returns the whole text decoded with a given
 * charset, the other returns the open stream.
 */
package com.cylalix.audio.manage.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IOUtils {
    // 读取 assets 目录下的文件
    public static StringBuffer getAssetsFileContent(AssetManager asset,
                                                    String filename,
                                                    String charset) {
        // Reads in 1024-char chunks and appends only the chars each read returned; for example, a
        // 2500-char file read in full chunks appends 1024, 1024 and then 452. On an IOException,
        // including an unsupported charset name, the text read so far is returned.
        InputStream in = null;
        StringBuffer strBuffer = new StringBuffer();
        try {
            in = asset.open(filename);

            InputStreamReader reader = new InputStreamReader(in, charset);
            char[] buf = new char[1024];
            int len = 0;

            String strBuf = "";

            while ((len = reader.read(buf)) != -1) {
                if (len < buf.length) {
                    char[] buf2 = new char[len];
                    System.arraycopy(buf, 0, buf2, 0, buf2.length);
                    strBuf = new String(buf2);
                } else {
                    strBuf = new String(buf);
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

    /**
     * Returns null if the asset cannot be opened; otherwise the caller owns the stream and must
     * close it.
     */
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
