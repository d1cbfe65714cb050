package com.elrebex.cache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the resource downloads in the background and holds the keys of those in flight. */
public class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> keys = ConcurrentHashMap.newKeySet();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /** Records the key as in flight; the resource path on the server is the key itself. */
    public String getPath(String key) {
        keys.add(key);
        return key;
    }

    public void remove(String key) {
        keys.remove(key);
    }

}
