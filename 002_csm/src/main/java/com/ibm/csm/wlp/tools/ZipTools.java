package com.ibm.csm.wlp.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Unzips an archive held in memory into a folder, remembering what it wrote so that the unzip
 * can be undone, and zips files into an archive.
 */
public class ZipTools {

    private final byte[] data;

    /** The files that the last unzip created, so that cleanUnzip can remove them. */
    private final List<File> unzipped = new ArrayList<File>();

    public ZipTools(byte[] data) {
        this.data = data;
    }

    /**
     * Writes every entry of the archive under the folder. An entry that would land outside the
     * folder, or data that is no archive, throws ZipException.
     */
    public void unzipDirectory(String destDir) throws IOException {
        File dir = new File(destDir).getCanonicalFile();
        boolean any = false;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                any = true;
                File target = new File(dir, entry.getName()).getCanonicalFile();
                if (!target.toPath().startsWith(dir.toPath())) {
                    throw new ZipException("Entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                if (!target.exists()) {
                    unzipped.add(target);
                }
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (!any) {
            throw new ZipException("The data holds no zip entries.");
        }
    }

    /** Removes the files that unzipDirectory created. */
    public void cleanUnzip() throws IOException {
        for (File file : unzipped) {
            Files.deleteIfExists(file.toPath());
        }
        unzipped.clear();
    }

    /**
     * Zips the files into the archive targetFile; each entry is named by the file's path relative
     * to basePath, or by its name when it lies outside basePath.
     */
    public static void zipFiles(File[] files, String targetFile, String basePath) throws IOException {
        String base = new File(basePath).getCanonicalPath() + File.separator;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(targetFile))) {
            for (File file : files) {
                String path = file.getCanonicalPath();
                String name = path.startsWith(base) ? path.substring(base.length()) : file.getName();
                out.putNextEntry(new ZipEntry(name.replace(File.separatorChar, '/')));
                try (InputStream in = new FileInputStream(file)) {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        }
    }
}
