package com.ibm.csm.server.log;

/**
 * The log of the sessions' state changes, one comma-separated row per change.
 */
public class SessionChangeLogger extends Logger {

    /**
     * static object for this logger
     */
    public static SessionChangeLogger log = new SessionChangeLogger("SessionChangeLog");

    private SessionChangeLogger(String name) {
        super(name);
    }

    /**
     * Returns the property qualifer for file logging factories.
     */
    public String getPropertyQualifier() {
        return "sessionchange.file";
    }
}
