package com.ibm.csm.server.log;

/**
 * The trace log: entry, exit, debug and error records of the server's code.
 */
public class TraceLogger extends Logger {

    /**
     * static object for this logger
     */
    public static TraceLogger log = new TraceLogger("TraceLog");

    private TraceLogger(String name) {
        super(name);
    }

    /**
     * Returns the property qualifer for file logging factories.
     */
    public String getPropertyQualifier() {
        return "trace.file";
    }
}
