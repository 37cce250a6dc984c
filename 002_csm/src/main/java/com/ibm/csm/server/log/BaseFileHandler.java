package com.ibm.csm.server.log;

import com.ibm.log.FileHandler;
import com.ibm.log.LogEventListener;

/**
 * The base of the handlers that write a logger's events to a set of rotating files. A subclass
 * sets the file name, folder and limits, then calls setup.
 */
public abstract class BaseFileHandler {

    /** Name of the log file */
    protected String fileName;

    /** Folder of the log file */
    protected String fileDir;

    /** How many files the log rotates over */
    protected int maxFiles;

    /** Size of one file in kilobytes */
    protected int maxFileSize;

    private final FileHandler handler = new FileHandler();

    /**
     * Applies the file settings to the handler.
     */
    protected void setup() {
        handler.setName(getClass().getSimpleName());
        handler.setFileDir(fileDir);
        handler.setFileName(fileName);
        handler.setMaxFiles(maxFiles);
        handler.setMaxFileSize(maxFileSize);
    }

    /**
     * The listener to add to a logger so that its events go to these files.
     */
    public LogEventListener getJLogEventListener() {
        return handler;
    }
}
