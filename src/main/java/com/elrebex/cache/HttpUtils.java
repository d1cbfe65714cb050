/*
 * Downloads a URL to a file by streaming the body into "<downPath>.tmp" and renaming it to
 * downPath only after the copy finishes, so the final path never holds a partial file. Returns
 * true only when that rename succeeds; a directory creation failure, a failed rename or any
 * exception gives false.
 */
package com.elrebex.cache;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpUtils {

    private static final String TAG = "***HttpUtils***";

    public static boolean download(String path, String downPath) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            URL url = new URL(path);
            URLConnection conn = url.openConnection();
            inputStream = conn.getInputStream();
            String tempPath = downPath + ".tmp";
            // The parent directory is taken up to the last separator, so "/a/b/c.png.tmp" gives
            // "/a/b"; a path with no separator makes substring throw, which the catch turns into
            // false.
            String dirPath = tempPath.substring(0, tempPath.lastIndexOf(File.separator));
            File fileDirs = new File(dirPath);
            if (!fileDirs.exists() && !fileDirs.mkdirs()) {
                Log.e(TAG, "创建文件夹失败:" + fileDirs.getAbsolutePath());
                return false;
            }

            File tempFile = new File(tempPath);

            Log.e(TAG, "tempFile:" + tempFile.getAbsolutePath());
            outputStream = new FileOutputStream(tempFile);
            int len;
            byte[] bt = new byte[1024];
            // read returns -1 at end of stream, which ends the loop.
            while ((len = inputStream.read(bt)) > 0) {
                outputStream.write(bt, 0, len);
            }
            outputStream.flush();

            if (tempFile.renameTo(new File(downPath))) {
                return true;
            }

            Log.e(TAG, "重命名失败:" + tempFile.getAbsolutePath());
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed on every exit path, including the early returns and
            // exceptions.
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
