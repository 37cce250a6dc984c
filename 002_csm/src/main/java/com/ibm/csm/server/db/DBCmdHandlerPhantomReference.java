package com.ibm.csm.server.db;

import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.UnsupportedDatabaseException;
import com.ibm.csm.server.ha.db.SqlStatement;

import java.lang.ref.PhantomReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Holds the database state of a DBCmdHandler (its connection, the statements of its open
 * transaction and where it came from) apart from the handler, so that the cleanup thread can
 * close the connection of a handler that was dropped without being closed.
 */
public class DBCmdHandlerPhantomReference extends PhantomReference<DBCmdHandler> {

    private final DBCmdHandlerCleanupThread cleanupThread;

    private volatile Connection connection = null;

    private String threadID = null;

    private long dbCmdID = 0;

    private long startTime = 0;

    private String sqlString = null;

    /** The statements of the open transaction, to be sent to the HA standby on commit */
    private final Vector<SqlStatement> tranSqlStatementList = new Vector<SqlStatement>();

    public DBCmdHandlerPhantomReference(DBCmdHandler handler, DBCmdHandlerCleanupThread cleanupThread) {
        super(handler, cleanupThread.getQueue());
        this.cleanupThread = cleanupThread;
        cleanupThread.register(this);
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public String getThreadID() {
        return threadID;
    }

    public void setThreadID(String threadID) {
        this.threadID = threadID;
    }

    public long getDbCmdID() {
        return dbCmdID;
    }

    public void setDbCmdID(long dbCmdID) {
        this.dbCmdID = dbCmdID;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getSqlString() {
        return sqlString;
    }

    public void setSqlString(String sqlString) {
        this.sqlString = sqlString;
    }

    public void addSql(SqlStatement statement) {
        tranSqlStatementList.add(statement);
    }

    public Vector<SqlStatement> getTranSqlStatementList() {
        return tranSqlStatementList;
    }

    /**
     * Closes the connection, rolling back what its open transaction left; the reference is
     * no longer watched.
     */
    public void close() throws CSMDBException {
        cleanupThread.unregister(this);
        Connection conn = connection;
        connection = null;
        tranSqlStatementList.clear();
        if (conn == null) {
            return;
        }
        try {
            try {
                if (!conn.isClosed() && !conn.getAutoCommit()) {
                    conn.rollback();
                }
            } finally {
                conn.close();
            }
        } catch (SQLException e) {
            throw new UnsupportedDatabaseException("The connection could not be closed.", e);
        }
    }

    @Override
    public String toString() {
        return "DBCmdHandler " + dbCmdID + " of thread " + threadID + ", opened " + (System.currentTimeMillis() - startTime)
                + " ms ago, last SQL: " + sqlString;
    }
}
