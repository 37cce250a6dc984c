package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;

/**
 * Writes the database configuration log to its files.
 */
public class DBCfgHandler extends BaseFileHandler {

    /**
     * This constructor sets up the log file names and sizes.
     */
    public DBCfgHandler() {
        fileName = CSMConfiguration.get("dbcfg.file", "dbCfgTrace.log");
        fileDir = CSMConfiguration.get("dbcfg.fileDir", CSMConfiguration.get("log.fileDir", "logs/CSM"));
        maxFiles = CSMConfiguration.get("dbcfg.file.maxFiles", 5);
        maxFileSize = CSMConfiguration.get("dbcfg.file.maxFileSize", 10240);
        setup();
    }
}
