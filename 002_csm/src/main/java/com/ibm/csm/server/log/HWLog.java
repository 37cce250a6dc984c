package com.ibm.csm.server.log;

import com.ibm.csm.log.ILog;

/**
 * The log of the hardware layer: the trace, message and key event loggers behind Log.
 */
public class HWLog {

    public static ILog log = BaseLog.logMapping;

    private HWLog() {
    }
}
