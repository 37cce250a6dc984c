/*
 * Hands out all rows of a table in chunks of up to MAX_MASSIVE_QUERY_ROWS through a single open
 * result set. The first call to hasMoreResults, made directly or through the other methods, runs
 * the query. After that, pending says whether the cursor stands on a row not yet returned, and
 * getNextResults copies rows and advances until the chunk is full. close releases the cursor and
 * then the handler.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.server.db.exception.CSMDBException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a table through one cursor ordered by its index column, a piece at a time.
 */
public class HaSyncMassiveQuery extends DBCmdHandler implements IHaSyncMassiveQuery {

    protected final String tableName;

    protected final String indexColumn;

    private ResultSet rs = null;

    /** True when the cursor stands on a row not handed out yet */
    private boolean pending = false;

    public HaSyncMassiveQuery(String tableName, String indexColumn) throws CSMDBException {
        this.tableName = tableName;
        this.indexColumn = indexColumn;
    }

    public String[] getColumnNames() throws CSMDBException {
        try {
            if (!hasMoreResults()) {
                // A table with no rows yields null here even though it has columns.
                return null;
            }
            ResultSetMetaData meta = rs.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnName(i + 1);
            }
            return names;
        } catch (SQLException e) {
            throw handleSQLException(e);
        }
    }

    public boolean hasMoreResults() throws CSMDBException {
        try {
            if (rs == null) {
                // The query runs only once; ORDER BY on the index column fixes the order in which
                // rows come out.
                rs = query("SELECT * FROM " + tableName + " ORDER BY " + indexColumn);
                pending = rs.next();
            }
            return pending;
        } catch (SQLException e) {
            throw handleSQLException(e);
        }
    }

    public List<Object[]> getNextResults() throws CSMDBException {
        List<Object[]> rows = new ArrayList<Object[]>();
        try {
            // With a limit of 1000 and 2500 rows, the calls return 1000, 1000 and 500 rows, then
            // an empty list.
            while (hasMoreResults() && rows.size() < MAX_MASSIVE_QUERY_ROWS) {
                rows.add(readRow(rs));
                pending = rs.next();
            }
        } catch (SQLException e) {
            throw handleSQLException(e);
        }
        return rows;
    }

    /**
     * The row's values; a BLOB gives the object stored in it, which the standby's insert stores
     * again.
     */
    protected static Object[] readRow(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        Object[] row = new Object[meta.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            // JDBC numbers columns from 1, so index i of the array holds column i + 1.
            row[i] = meta.getColumnType(i + 1) == Types.BLOB ? DBUtility.blobToObject(rs.getBlob(i + 1)) : rs.getObject(i + 1);
        }
        return row;
    }

    @Override
    public void close() throws CSMDBException {
        // The result set is closed before the inherited close runs.
        DBUtility.closeResultSet(rs, "close");
        rs = null;
        super.close();
    }
}
