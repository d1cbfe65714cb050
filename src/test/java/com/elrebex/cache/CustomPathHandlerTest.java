/*
 * Robolectric tests for CustomPathHandler. Each test points the "h5games.server" property at a
 * temporary folder, so resource addresses become file URIs. The cases cover serving a bundled
 * asset, a stored file, a miss that is downloaded in the background and served on the next
 * request, a path that climbs out of storage, and a download of a missing resource. Background
 * work is awaited by polling the file system rather than by hooking into the executor.
 */
package com.elrebex.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import com.elrebex.utils.H5GamesUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CustomPathHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File server;
    private File storage;
    private CustomPathHandler handler;

    @Before
    public void setUp() {
        // The resource server is a folder on this machine, two levels down so ".." can reach out.
        server = new File(folder.getRoot(), "a/b");
        server.mkdirs();
        // The folder exists, so File.toURI ends it with a slash, and getResourcePath("x.js") gives
        // a file URI inside a/b.
        System.setProperty("h5games.server", server.toURI().toString());
        Context context = RuntimeEnvironment.getApplication();
        storage = new File(context.getFilesDir(), H5GamesUtils.STORAGE_PATH);
        handler = new CustomPathHandler(context);
    }

    @Test
    public void servesBundledAssetAndClosesItsCheckStream() throws Exception {
        // AssetManager counts its open asset streams; reading the response closes the only one left.
        Field refs = AssetManager.class.getDeclaredField("mNumRefs");
        refs.setAccessible(true);
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        int before = refs.getInt(assets);
        // The expected text is the bundled asset's content; read closes the response stream
        // through try-with-resources.
        assertEquals("<html><body>H5 game</body></html>\n", read(handler.handle("cache/index.html")));
        assertEquals(before, refs.getInt(assets));
    }

    @Test
    public void servesCachedFile() throws Exception {
        write(new File(storage, "cache/a.js"), "cached");
        assertEquals("cached", read(handler.handle("cache/a.js")));
    }

    @Test
    public void downloadsMissThenServesItFromStorage() throws Exception {
        write(new File(server, "a.tmpl.js"), "remote");
        // The file sits at server/a.tmpl.js but is stored under cache/a.tmpl.js, so the test
        // expects the "cache/" prefix to be dropped on the server side.
        assertNull(handler.handle("cache/a.tmpl.js"));
        waitFor(new File(storage, "cache/a.tmpl.js"));
        assertEquals("remote", read(handler.handle("cache/a.tmpl.js")));
    }

    @Test
    public void rejectsPathOutsideStorage() throws Exception {
        write(new File(folder.getRoot(), "x.js"), "outside");
        File outside = new File(storage.getParentFile(), "x.js");
        new File(storage, "cache").mkdirs();
        // Against storage, this path resolves to filesDir/x.js. On the server side, once "cache/"
        // is dropped, "../../x.js" from a/b reaches the x.js written above, so the download could
        // succeed unless the path is refused.
        assertNull(handler.handle("cache/../../x.js"));
        // The file should never appear, so this waits the full 3 s to give any background download
        // time to finish.
        waitFor(outside);
        assertFalse(outside.exists());
    }

    @Test
    public void downloadOfMissingResourceFails() {
        String target = storage + "/cache/none.js";
        // A failed download must return false and leave neither the target nor its ".tmp" file
        // behind.
        assertFalse(HttpUtils.download(H5GamesUtils.getResourcePath("none.js"), target));
        assertFalse(new File(target).exists());
        assertFalse(new File(target + ".tmp").exists());
    }

    private static void waitFor(File file) throws InterruptedException {
        // Polls up to 30 times at 100 ms, so about 3 s, and returns without failing if the file
        // never appears.
        for (int i = 0; i < 30 && !file.exists(); i++) {
            Thread.sleep(100);
        }
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static String read(WebResourceResponse response) throws IOException {
        try (InputStream data = response.getData()) {
            return new String(data.readAllBytes());
        }
    }

}
