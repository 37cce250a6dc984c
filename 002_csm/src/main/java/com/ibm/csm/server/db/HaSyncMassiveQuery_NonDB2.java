/*
 * Hands out a table's rows in pages of up to MAX_MASSIVE_QUERY_ROWS. Each page is read by its own
 * OFFSET and FETCH query, whose result set is closed at once. page holds the next page once it is
 * read and is null until then. offset counts the rows read so far, so each hasMoreResults after a
 * getNextResults reads the following page.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.server.db.exception.CSMDBException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a table a page at a time, each page its own query ordered by the index column, so that
 * no cursor stays open between pieces (for databases other than DB2 on distributed systems).
 */
public class HaSyncMassiveQuery_NonDB2 extends DBCmdHandler implements IHaSyncMassiveQuery {

    private final String tableName;

    private final String indexColumn;

    private String[] columnNames = null;

    private List<Object[]> page = null;

    private int offset = 0;

    public HaSyncMassiveQuery_NonDB2(String tableName, String indexColumn) throws CSMDBException {
        this.tableName = tableName;
        this.indexColumn = indexColumn;
    }

    public String[] getColumnNames() throws CSMDBException {
        // Column names come from the first page's metadata, but null is returned for a table with
        // no rows.
        return hasMoreResults() ? columnNames : null;
    }

    public boolean hasMoreResults() throws CSMDBException {
        if (page == null) {
            page = readPage();
        }
        return !page.isEmpty();
    }

    public List<Object[]> getNextResults() throws CSMDBException {
        // Makes sure a page is loaded. Once the table is exhausted, the empty page is returned,
        // and the next call queries again at the same offset.
        hasMoreResults();
        List<Object[]> rows = page;
        page = null;
        return rows;
    }

    private List<Object[]> readPage() throws CSMDBException {
        List<Object[]> rows = new ArrayList<Object[]>();
        ResultSet rs = query("SELECT * FROM " + tableName + " ORDER BY " + indexColumn + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY",
                new Object[] { offset, MAX_MASSIVE_QUERY_ROWS });
        try {
            ResultSetMetaData meta = rs.getMetaData();
            if (columnNames == null) {
                columnNames = new String[meta.getColumnCount()];
                for (int i = 0; i < columnNames.length; i++) {
                    columnNames[i] = meta.getColumnName(i + 1);
                }
            }
            while (rs.next()) {
                rows.add(HaSyncMassiveQuery.readRow(rs));
            }
        } catch (SQLException e) {
            throw handleSQLException(e);
        } finally {
            DBUtility.closeResultSet(rs, "readPage");
        }
        // With 2500 rows and a limit of 1000, offset goes 0, 1000, 2000, then 2500, where the page
        // comes back empty.
        offset += rows.size();
        return rows;
    }
}
