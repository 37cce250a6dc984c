package com.ibm.csm.server.log;

import com.ibm.csm.log.ILog;

/**
 * The log of the element catalog: the trace, message and key event loggers behind Log.
 */
public class ECLog {

    public static ILog log = BaseLog.logMapping;

    private ECLog() {
    }
}
