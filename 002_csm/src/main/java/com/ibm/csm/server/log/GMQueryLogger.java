package com.ibm.csm.server.log;

import com.ibm.log.Level;

/**
 * The log of the Global Mirror master queries: one record per query result.
 */
public class GMQueryLogger extends Logger {

    /**
     * static object for this logger
     */
    public static GMQueryLogger log = new GMQueryLogger("GMQUERY");

    private GMQueryLogger(String name) {
        super(name);
    }

    /**
     * Returns the property qualifer for file logging factories.
     */
    public String getPropertyQualifier() {
        return "gmquery.file";
    }

    /**
     * Writes the query result as it renders itself.
     */
    public void logGMQuery(Object obj, String method, Object queryResult) {
        logger.text(Level.INFO, obj, method, String.valueOf(queryResult));
    }
}
