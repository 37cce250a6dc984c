package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;

/**
 * Writes the SVC Global Mirror with change volumes query log to its files.
 */
public class SVCGMwCVQueryHandler extends BaseFileHandler {

    /**
     * This constructor sets up the log file names and sizes.
     */
    public SVCGMwCVQueryHandler() {
        fileName = CSMConfiguration.get("svcgmwcvquery.file", "svcgmwcvQuery.log");
        fileDir = CSMConfiguration.get("svcgmwcvquery.fileDir", CSMConfiguration.get("log.fileDir", "logs/CSM"));
        maxFiles = CSMConfiguration.get("svcgmwcvquery.file.maxFiles", 5);
        maxFileSize = CSMConfiguration.get("svcgmwcvquery.file.maxFileSize", 10240);
        setup();
    }
}
