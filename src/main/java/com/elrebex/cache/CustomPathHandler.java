/*
 * Serves WebView resource requests by trying bundled assets first, then a storage directory under
 * the app's files dir. If neither has the file, it queues a background download into that
 * directory and returns null, so this request gets no response from the handler. A later request
 * for the same path then finds the downloaded file through the storage branch. Paths that resolve
 * outside the storage directory get null and are never downloaded.
 */
package com.elrebex.cache;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.webkit.WebViewAssetLoader;

import com.elrebex.utils.H5GamesUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CustomPathHandler implements WebViewAssetLoader.PathHandler {

    private static final String TAG = "***CustomPathHandler***";
    private Context context;
    private final File storageFile;
    private final WebViewAssetLoader.AssetsPathHandler assetsPathHandler;
    private final WebViewAssetLoader.InternalStoragePathHandler internalStoragePathHandler;

    public CustomPathHandler(Context context) {
        this.context = context;
        assetsPathHandler = new WebViewAssetLoader.AssetsPathHandler(context);
        storageFile = new File(context.getFilesDir(), H5GamesUtils.STORAGE_PATH);
        internalStoragePathHandler = new WebViewAssetLoader.InternalStoragePathHandler(context, storageFile);
    }

    @Nullable
    @Override
    public WebResourceResponse handle(@NonNull String path) {
        // Opening a missing asset throws, and the empty catch turns that into a fall-through to
        // the storage lookup; an asset reporting zero available bytes is also skipped.
        try (InputStream asset = context.getAssets().open(path)) {
            if (asset.available() > 0) {//是否有缓存
                WebResourceResponse response = assetsPathHandler.handle(path);
                if (response.getData() != null) {
                    Log.i(TAG, "Assets匹配到资源");
                    return response;
                }
            }
        } catch (Exception ex) {
        }

        // The existence check and internalStoragePathHandler both resolve the path against the
        // same storageFile base.
        if (new File(storageFile, path).exists()) {//是否有缓存
            WebResourceResponse response = internalStoragePathHandler.handle(path);
            if (response.getData() != null) {
                Log.i(TAG, "Storage匹配到资源");
                return response;
            }
        }

        final File targetFile = new File(storageFile, path);
        // Canonical resolution keeps a path like "../x" from making the download write outside
        // storageFile.
        if (!isWithinStorage(targetFile)) {
            Log.e(TAG, "资源路径超出缓存目录:" + path);
            return null;
        }

        // Not found locally: download it in the background for later requests
        CacheManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The first "cache/" is stripped to form the lookup key, so "cache/img/a.png"
                // becomes "img/a.png".
                String key = path.replaceFirst("cache/", "");
                String resourcePath = CacheManager.getInstance().getPath(key);
                String url = H5GamesUtils.getResourcePath(resourcePath);
                String filePath = targetFile.getAbsolutePath();
                // The download result is ignored, and the key is removed from CacheManager whether
                // or not the download succeeded.
                HttpUtils.download(url, filePath);
                CacheManager.getInstance().remove(key);
            }
        });
        return null;
    }

    private boolean isWithinStorage(File file) {
        try {
            // The trailing separator stops a sibling directory whose name merely starts with the
            // storage name from matching; the storage directory itself also fails the check.
            String base = storageFile.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
