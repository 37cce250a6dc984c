package com.ibm.csm.server.log;

import com.ibm.csm.log.ILog;

/**
 * The log of the replication manager's own components: the trace, message and key event loggers behind Log.
 */
public class RMLog {

    public static ILog log = BaseLog.logMapping;

    private RMLog() {
    }
}
