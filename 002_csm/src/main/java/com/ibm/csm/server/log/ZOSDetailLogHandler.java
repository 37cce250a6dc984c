package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;

/**
 * This class contains the log handler for ZOS.
 * 
 * 
 * 
 */
public class ZOSDetailLogHandler extends BaseFileHandler {

    /**
     * This constructor sets up the log file names and sizes.
     */
    public ZOSDetailLogHandler() {
        // Each value can be overridden in CSMConfiguration and falls back to the default shown.
        fileName = CSMConfiguration.get("zOSDetaillog.file",
                                      "zOSDetailTrace.log");
        fileDir = CSMConfiguration.get("zOSDetaillog.fileDir",
        							 "logs/CSM");
        maxFiles =  CSMConfiguration.get("zOSDetaillog.file.maxFiles",
                                              25);
        maxFileSize = CSMConfiguration.get("zOSDetaillog.file.maxFileSize",
                                           10240);
        // setup() must run last, because it uses the name, directory and size limits set above.
        setup();
    }

}
