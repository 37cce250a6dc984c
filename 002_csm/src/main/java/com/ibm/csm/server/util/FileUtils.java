package com.ibm.csm.server.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The server's temporary folder and file removal.
 */
public final class FileUtils {

    /** The server's temporary folder, under the server's home (server.root or the working folder). */
    private static final File TEMP_DIR = new File(System.getProperty("server.root", System.getProperty("user.dir", ".")), "temp");

    private FileUtils() {
    }

    /**
     * Empties the temporary folder of what an earlier run of the server left in it.
     */
    public static void cleanTemp() {
        File[] files = TEMP_DIR.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFile(file);
            }
        }
    }

    /**
     * Makes a new, empty folder in the temporary folder.
     *
     * @return the folder, or null when it could not be made
     */
    public static File makeTempDir() {
        try {
            Files.createDirectories(TEMP_DIR.toPath());
            return Files.createTempDirectory(TEMP_DIR.toPath(), "csm").toFile();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Removes the file, or the folder with all it holds.
     *
     * @return true when nothing is left of it
     */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete() || !file.exists();
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }
}
