package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;

/**
 * Writes the Global Mirror query log to its files.
 */
public class GMQueryHandler extends BaseFileHandler {

    /**
     * This constructor sets up the log file names and sizes.
     */
    public GMQueryHandler() {
        fileName = CSMConfiguration.get("gmquery.file", "gmQuery.log");
        fileDir = CSMConfiguration.get("gmquery.fileDir", CSMConfiguration.get("log.fileDir", "logs/CSM"));
        maxFiles = CSMConfiguration.get("gmquery.file.maxFiles", 5);
        maxFileSize = CSMConfiguration.get("gmquery.file.maxFileSize", 10240);
        setup();
    }
}
