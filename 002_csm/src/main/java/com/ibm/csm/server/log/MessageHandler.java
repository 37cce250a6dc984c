package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;

/**
 * Writes the message log to its files.
 */
public class MessageHandler extends BaseFileHandler {

    /**
     * This constructor sets up the log file names and sizes.
     */
    public MessageHandler() {
        fileName = CSMConfiguration.get("message.file", "csmMessages.log");
        fileDir = CSMConfiguration.get("message.fileDir", CSMConfiguration.get("log.fileDir", "logs/CSM"));
        maxFiles = CSMConfiguration.get("message.file.maxFiles", 10);
        maxFileSize = CSMConfiguration.get("message.file.maxFileSize", 10240);
        setup();
    }
}
