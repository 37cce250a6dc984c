package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;

/**
 * Writes the trace log to its files.
 */
public class TraceHandler extends BaseFileHandler {

    /**
     * This constructor sets up the log file names and sizes.
     */
    public TraceHandler() {
        fileName = CSMConfiguration.get("trace.file", "csmTrace.log");
        fileDir = CSMConfiguration.get("trace.fileDir", CSMConfiguration.get("log.fileDir", "logs/CSM"));
        maxFiles = CSMConfiguration.get("trace.file.maxFiles", 10);
        maxFileSize = CSMConfiguration.get("trace.file.maxFileSize", 10240);
        setup();
    }
}
