package com.ibm.csm.server.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Turns the current row of a query into an object, for DBCmdHandler.massiveQuery.
 */
public interface IMassiveQueryHelper<T> {

    /**
     * @return the object of the row, or null to leave the row out
     */
    T buildObject(ResultSet rs) throws SQLException;
}
