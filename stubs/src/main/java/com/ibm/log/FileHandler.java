// Stand-in for the FileHandler class of the outside logging toolkit com.ibm.log: writes events to
// a set of rotating files in a directory, handed on to java.util.logging.FileHandler.
package com.ibm.log;

import java.io.File;
import java.io.IOException;
import java.util.logging.ErrorManager;

public class FileHandler extends Handler {

    private String fileName = "trace.log";

    private String fileDir = ".";

    private int maxFiles = 1;

    /** In kilobytes; 0 means no limit. */
    private int maxFileSize = 0;

    private boolean appending = true;

    private java.util.logging.FileHandler out;

    public synchronized void publish(java.util.logging.LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        if (out == null) {
            try {
                new File(fileDir).mkdirs();
                String pattern = new File(fileDir, fileName).getPath().replace("%", "%%");
                out = new java.util.logging.FileHandler(pattern, (int) Math.min(Integer.MAX_VALUE, maxFileSize * 1024L),
                                                        Math.max(1, maxFiles), appending);
            } catch (IOException e) {
                reportError("Cannot open log file " + fileName + " in " + fileDir, e, ErrorManager.OPEN_FAILURE);
                return;
            }
        }
        publishTo(out, record);
    }

    public synchronized void flush() {
        if (out != null) {
            out.flush();
        }
    }

    public synchronized void close() {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    public String getFileName() {
        return fileName;
    }

    /** The settings below apply from the next event on. */
    public void setFileName(String fileName) {
        close();
        this.fileName = fileName;
    }

    public String getFileDir() {
        return fileDir;
    }

    public void setFileDir(String fileDir) {
        close();
        this.fileDir = fileDir;
    }

    public void setMaxFiles(int maxFiles) {
        close();
        this.maxFiles = maxFiles;
    }

    public void setMaxFileSize(int maxFileSize) {
        close();
        this.maxFileSize = maxFileSize;
    }

    /** When false, the file is written anew instead of appended to. */
    public void setAppending(boolean appending) {
        close();
        this.appending = appending;
    }
}
