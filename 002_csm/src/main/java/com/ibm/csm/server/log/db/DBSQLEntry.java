package com.ibm.csm.server.log.db;

/**
 * A schema step made of one SQL statement.
 */
public class DBSQLEntry extends DBEntry {

    private final String sql;

    public DBSQLEntry(String sql) {
        this.sql = sql;
    }

    public String getSQL() {
        return sql;
    }
}
