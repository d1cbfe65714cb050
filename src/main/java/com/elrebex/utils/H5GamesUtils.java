package com.elrebex.utils;

public class H5GamesUtils {

    /** Folder under getFilesDir() that holds the downloaded game resources. */
    public static final String STORAGE_PATH = "h5games";

    /** The game resource server's base address comes from the system property "h5games.server". */
    public static String getResourcePath(String path) {
        return System.getProperty("h5games.server", "http://localhost:8000/") + path;
    }

}
