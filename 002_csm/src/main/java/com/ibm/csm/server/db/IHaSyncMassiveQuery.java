package com.ibm.csm.server.db;

import com.ibm.csm.server.db.exception.CSMDBException;

import java.util.List;

/**
 * Reads a whole table in pieces, for the HA synchronization that copies it to the standby.
 */
public interface IHaSyncMassiveQuery {

    /**
     * @return the table's columns, or null when the table has no rows
     */
    String[] getColumnNames() throws CSMDBException;

    boolean hasMoreResults() throws CSMDBException;

    /**
     * @return the next rows (at most DBCmdHandler.MAX_MASSIVE_QUERY_ROWS), each an Object[] of
     *         its column values as SqlStatement inserts take them
     */
    List<Object[]> getNextResults() throws CSMDBException;

    void close() throws CSMDBException;
}
