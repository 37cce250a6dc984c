package com.ibm.csm.server.log;

/**
 * The log of the database configuration: schema creation and upgrade, data source setup.
 */
public class DBCfgLog extends Logger {

    /**
     * static object for this logger
     */
    public static DBCfgLog log = new DBCfgLog("DBCfgLog");

    private DBCfgLog(String name) {
        super(name);
    }

    /**
     * Returns the property qualifer for file logging factories.
     */
    public String getPropertyQualifier() {
        return "dbcfg.file";
    }
}
