package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;

/**
 * Writes the session change log to its files.
 */
public class SessionChangeHandler extends BaseFileHandler {

    /**
     * This constructor sets up the log file names and sizes.
     */
    public SessionChangeHandler() {
        fileName = CSMConfiguration.get("sessionchange.file", "sessionChange.log");
        fileDir = CSMConfiguration.get("sessionchange.fileDir", CSMConfiguration.get("log.fileDir", "logs/CSM"));
        maxFiles = CSMConfiguration.get("sessionchange.file.maxFiles", 5);
        maxFileSize = CSMConfiguration.get("sessionchange.file.maxFileSize", 10240);
        setup();
    }
}
