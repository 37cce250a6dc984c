package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;

/**
 * Writes the key event log to its files.
 */
public class KeyEventHandler extends BaseFileHandler {

    /**
     * This constructor sets up the log file names and sizes.
     */
    public KeyEventHandler() {
        fileName = CSMConfiguration.get("keyevent.file", "csmKeyEvents.log");
        fileDir = CSMConfiguration.get("keyevent.fileDir", CSMConfiguration.get("log.fileDir", "logs/CSM"));
        maxFiles = CSMConfiguration.get("keyevent.file.maxFiles", 10);
        maxFileSize = CSMConfiguration.get("keyevent.file.maxFileSize", 10240);
        setup();
    }
}
