package com.ibm.csm.wlp.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * File helpers for the server's configuration files.
 */
public final class FileTools {

    private FileTools() {
    }

    /**
     * Limits access to a file that holds secrets (registries, key store references) to its owner:
     * read and write for the owner, nothing for the others.
     */
    public static void secureFileAccess(File file) throws IOException {
        secureFileAccess(file.toPath());
    }

    public static void secureFileAccess(Path path) throws IOException {
        if (Files.getFileAttributeView(path, PosixFileAttributeView.class) != null) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
        } else {
            File file = path.toFile();
            if (!(file.setReadable(false, false) && file.setReadable(true, true)
                    && file.setWritable(false, false) && file.setWritable(true, true))) {
                throw new IOException("Cannot restrict the access to " + path);
            }
        }
    }
}
