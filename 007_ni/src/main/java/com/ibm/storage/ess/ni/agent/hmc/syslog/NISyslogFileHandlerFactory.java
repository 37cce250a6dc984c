package com.ibm.storage.ess.ni.agent.hmc.syslog;

import java.io.File;

/**
 * Gives the syslog file handler of a level: 0 audit, 1 information, 2 warning, 3 error. The files
 * lie in the directory named by com.ibm.storage.ess.ni.syslog.dir, /var/essni/logs by default.
 */
public class NISyslogFileHandlerFactory {
    private static final String[] FILE_NAMES = { "syslog_audit.log", "syslog_info.log", "syslog_warn.log",
            "syslog_error.log" };

    private static final NISyslogFileHandlerFactory INSTANCE = new NISyslogFileHandlerFactory();

    private final NISyslogFileHandler[] handlers = new NISyslogFileHandler[FILE_NAMES.length];

    private NISyslogFileHandlerFactory() {
        String dir = System.getProperty("com.ibm.storage.ess.ni.syslog.dir", "/var/essni/logs");
        for (int i = 0; i < FILE_NAMES.length; i++) {
            handlers[i] = new NISyslogFileHandler(dir + File.separator + FILE_NAMES[i]);
        }
    }

    public static NISyslogFileHandlerFactory getInstance() {
        return INSTANCE;
    }

    public NISyslogFileHandler getNISyslogFileHandler(int level) {
        return handlers[level];
    }
}
