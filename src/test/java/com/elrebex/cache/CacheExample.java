/*
 * Asks CustomPathHandler for each comma-separated path in the "paths" system property and prints
 * whether a response came back. Paths that got null are collected, and the code waits until their
 * files show up under the storage folder. Those paths are then requested a second time.
 */
package com.elrebex.cache;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.elrebex.utils.H5GamesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Does WebViewAssetLoader's part, asking CustomPathHandler for each path of -Dpaths. */
@RunWith(RobolectricTestRunner.class)
public class CacheExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CustomPathHandler handler = new CustomPathHandler(context);
        File storage = new File(context.getFilesDir(), H5GamesUtils.STORAGE_PATH);
        List<String> missed = new ArrayList<>();
        // For example, -Dpaths=cache/a.js,cache/b.js gives two paths; without the property, only
        // cache/index.html is asked for.
        for (String path : System.getProperty("paths", "cache/index.html").split(",")) {
            if (print(path, handler.handle(path)) == null) {
                missed.add(path);
            }
        }
        // Polls at most 50 times at 100 ms, so about 5 s. It stops early once every missed file
        // exists, and skips the wait entirely when nothing was missed.
        for (int i = 0; i < 50 && missed.stream().anyMatch(p -> !new File(storage, p).exists()); i++) {
            Thread.sleep(100);
        }
        for (String path : missed) {
            print(path + " (asked again)", handler.handle(path));
        }
    }

    private static WebResourceResponse print(String path, WebResourceResponse response) throws Exception {
        // Reads the whole stream only to count its bytes.
        System.out.println(path + ": " + (response == null ? "null" : "served, " + response.getData().readAllBytes().length + " bytes"));
        return response;
    }

}
