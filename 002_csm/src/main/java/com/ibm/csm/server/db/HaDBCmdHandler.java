/*
 * Keeps one row per server, keyed by host name plus IP address, in an HA status table, and reads
 * those rows back as HAServerInfo objects. The SQL text is built once into static constants when
 * the class loads. Each static operation creates its own DBCmdHandler, runs one statement, and
 * closes that handler in a finally block. Apart from deleteAllHaConfigEntriesExceptLocalServer,
 * they log any failure, rethrow CSMDBException as is and wrap any other Throwable in
 * UnsupportedDatabaseException. The instance methods instead run caller-supplied SQL on this
 * handler, and both query methods share buildHAServerInfo to turn a row into an object.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.HAConstants;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.UnsupportedDatabaseException;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * This class handles HA-related database operations.
 */
public final class HaDBCmdHandler extends DBCmdHandler
{
    /**
     * The schema qualifier is joined onto the table name below, so every generated statement uses
     * the fully qualified name.
     */
    public static final String HA_SCHEMA_NAME = "REPMGR"; //$NON-NLS-1$

    public static final String HA_TABLE_HA_STATUS = HA_SCHEMA_NAME + "." + "HA_STATUS"; //$NON-NLS-1$ //$NON-NLS-2$
    
    /**
     * These column names are used in two places: to build the statements and to read result
     * columns by name in buildHAServerInfo, so renaming one changes both.
     */
    public static final String HA_FIELD_HA_STATUS_HOSTNAME = "HOSTNAME"; //$NON-NLS-1$
    public static final String HA_FIELD_HA_STATUS_IPADDRESS = "IPADDRESS"; //$NON-NLS-1$
    public static final String HA_FIELD_HA_STATUS_ROLE = "ROLE"; //$NON-NLS-1$
    public static final String HA_FIELD_HA_STATUS_STATE = "STATE"; //$NON-NLS-1$
    public static final String HA_FIELD_HA_STATUS_TIME_STAMP = "TIME_STAMP"; //$NON-NLS-1$
    public static final String HA_FIELD_HA_STATUS_PORT = "PORT"; //$NON-NLS-1$
    public static final String HA_FIELD_GUI_HTTPS_PORT = "GUI_HTTPS_PORT"; //$NON-NLS-1$
    
    /**
     * The seven placeholders follow the column order listed here, and createHaConfig supplies its
     * values in that same order: host, IP, role, state, timestamp, port, GUI HTTPS port.
     */
    private static final String SQL_HA_STATUS_INSERT = new StringBuffer(
        "INSERT INTO ") //$NON-NLS-1$
        .append(HA_TABLE_HA_STATUS).append(" (") //$NON-NLS-1$
        .append(HA_FIELD_HA_STATUS_HOSTNAME).append(", ") //$NON-NLS-1$
        .append(HA_FIELD_HA_STATUS_IPADDRESS).append(", ") //$NON-NLS-1$
        .append(HA_FIELD_HA_STATUS_ROLE) .append(", ") //$NON-NLS-1$
        .append(HA_FIELD_HA_STATUS_STATE) .append(", ") //$NON-NLS-1$
        .append(HA_FIELD_HA_STATUS_TIME_STAMP) .append(", ") //$NON-NLS-1$
        .append(HA_FIELD_HA_STATUS_PORT) .append(", ") //$NON-NLS-1$
        .append(HA_FIELD_GUI_HTTPS_PORT) .append(") ") //$NON-NLS-1$
        .append("VALUES (?, ?, ?, ?, ?, ?, ?)").toString(); //$NON-NLS-1$

    /**
     * The five SET placeholders come first and the two WHERE placeholders last, so updateHaConfig
     * passes host name and IP address at the end of its array.
     */
    private static final String SQL_HA_STATUS_UPDATE = new StringBuffer(
        "update ") //$NON-NLS-1$
        .append(HA_TABLE_HA_STATUS).append(" set ") //$NON-NLS-1$
        .append(HA_FIELD_HA_STATUS_ROLE).append(" = ?, ") //$NON-NLS-1$       
        .append(HA_FIELD_HA_STATUS_STATE).append(" = ?, ") //$NON-NLS-1$       
        .append(HA_FIELD_HA_STATUS_TIME_STAMP).append(" = ?, ") //$NON-NLS-1$
        .append(HA_FIELD_HA_STATUS_PORT).append(" = ?, ") //$NON-NLS-1$    
        .append(HA_FIELD_GUI_HTTPS_PORT).append(" = ?") //$NON-NLS-1$    
        .append(" where ") //$NON-NLS-1$
        .append(HA_FIELD_HA_STATUS_HOSTNAME).append(" = ?") //$NON-NLS-1$
        .append(" and ") //$NON-NLS-1$
        .append(HA_FIELD_HA_STATUS_IPADDRESS).append(" = ?").toString(); //$NON-NLS-1$
    
    /**
     * Both key columns must match, so a row with the same host name but a different IP address is
     * left in place.
     */
    private static final String SQL_HA_STATUS_DELETE = new StringBuffer(
        "delete from ") //$NON-NLS-1$
        .append(HA_TABLE_HA_STATUS).append(" where ") //$NON-NLS-1$
        .append(HA_FIELD_HA_STATUS_HOSTNAME).append(" = ?") //$NON-NLS-1$
        .append(" and ") //$NON-NLS-1$
        .append(HA_FIELD_HA_STATUS_IPADDRESS).append(" = ?").toString(); //$NON-NLS-1$
    
    /**
     * The host name literal is written into the SQL text, so the statement takes no parameters and
     * is run with a null parameter array.
     */
    private static final String SQL_HA_STATUS_DELETE_ALL_EXCEPT_LOCAL_SERVER = new StringBuilder(
            "delete from ").append(HA_TABLE_HA_STATUS).append(" where ") //$NON-NLS-1$ //$NON-NLS-2$
            .append(HA_FIELD_HA_STATUS_HOSTNAME).append(" <> '") //$NON-NLS-1$
            .append("localhost").append("'").toString(); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * A match needs both host name and IP address, and callers read only the first row of the
     * result.
     */
    private static final String SQL_HA_STATUS_QUERY = new StringBuffer(
        "select * from ") //$NON-NLS-1$
        .append(HA_TABLE_HA_STATUS).append(" where ") //$NON-NLS-1$
        .append(HA_FIELD_HA_STATUS_HOSTNAME).append(" = ?") //$NON-NLS-1$
        .append(" and ") //$NON-NLS-1$
        .append(HA_FIELD_HA_STATUS_IPADDRESS).append(" = ?").toString(); //$NON-NLS-1$

    /**
     * Has no WHERE clause, so it returns every server row in whatever order the database produces.
     */
    private static final String SQL_HA_STATUS_QUERY_ALL = new StringBuffer(
        "select * from ") //$NON-NLS-1$
        .append(HA_TABLE_HA_STATUS).toString(); //$NON-NLS-1$

    /**
     * Runs the given update statement with the given parameters.
     * 
     * @param sql
     * @param arr
     * @return
     * @throws CSMDBException
     */
    public final int haUpdate(String sql, Object[] arr) throws CSMDBException
    {
        // Runs on this instance's own handler state, unlike the static methods, each of which
        // opens a new DBCmdHandler; the false flag is passed through unchanged to the inherited
        // update.
        return super.update(sql, arr, false);
    }
    
    /**
     * Runs the given SQL statement without parameters.
     * 
     * @param sql
     * @throws CSMDBException
     */
    public final void runSqlUpdate(String sql) throws CSMDBException
    {
        // Delegates with a null array, so the statement runs exactly as written with no
        // substitution.
        runSqlUpdate(sql, null);
    }
    
    /**
     * Substitutes each '?' in the statement with the next parameter, in order,
     * and runs the resulting SQL.
     * 
     * @param sql
     * @param arr
     * @throws CSMDBException
     */
    public final void runSqlUpdate(String sql, Object[] arr) throws CSMDBException
    {
        // Logging happens before substitution, so the log shows the template and each parameter
        // separately; a null element throws NullPointerException here, before anything runs.
        outputSql(sql, arr);         
        if (arr != null) {
            int arrLen = arr.length;
            for (int i = 0; i < arrLen; i++) {
                // Each pass replaces only the leftmost remaining '?', so parameters fill
                // placeholders from left to right; quoteReplacement stops '$' or '\' in a value
                // being read as a group reference. Example: "a = ? and b = ?" with {5, "x"}
                // becomes "a = 5 and b = x". Extra parameters change nothing, and unfilled
                // placeholders remain in the text.
                sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(arr[i].toString())); //$NON-NLS-1$
            }
        }
        // Logs the final text after substitution, which is the exact statement passed to execute.
        RMLog.log.debug(this, "runSqlUpdate()", sql); //$NON-NLS-1$
        execute(sql, null);
    }
    
    /**
     * Logs the statement and its parameters at debug level.
     * 
     * @param sql
     * @param arr
     */
    public void outputSql(String sql, Object[] arr)
    {
        // Each parameter gets its own debug entry after the statement, in array order.
        RMLog.log.debug(this, "outputSql", sql); //$NON-NLS-1$
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                RMLog.log.debug(this, "outputSql", arr[i].toString()); //$NON-NLS-1$
            }
        }
    }

    /**
     * 
     * Creates the HA-related entry for the given server.
     * 
     * @param serverInfo
     * @throws CSMDBException
     */
    public static final void createHaConfig(HAServerInfo serverInfo) throws CSMDBException
    {
        // A separate handler per call means this insert does not share state with any other HA
        // operation.
        DBCmdHandler db = new DBCmdHandler();
        try {
            // The timestamp records when this server was written, taken from the local clock
            // rather than from the database.
            db.update(SQL_HA_STATUS_INSERT, new Object[] {
                serverInfo.getServerHostName(),
                serverInfo.getServerIpAddress(),
                serverInfo.getServerRoleInteger(),
                serverInfo.getHaState(),
                new Timestamp(System.currentTimeMillis()),
                serverInfo.getServerPort(),
                serverInfo.getGuiHTTPSPort()
            }, false);
        } catch (CSMDBException ex) {
            RMLog.log.exception("HaDBCmdHandler", "createHaConfig(HAServerInfo):CSMDBException", ex); //$NON-NLS-1$ //$NON-NLS-2$
            // fillInStackTrace resets the trace to this point and returns the same object, so
            // callers get the original exception type and message.
            throw (CSMDBException) ex.fillInStackTrace();
        } catch (Throwable ex) {
            RMLog.log.exception("HaDBCmdHandler", "createHaConfig(HAServerInfo):Unsupported Exception", ex); //$NON-NLS-1$ //$NON-NLS-2$
            // Any other failure, including runtime errors from the HAServerInfo getters, reaches
            // callers as UnsupportedDatabaseException with the cause kept.
            throw new UnsupportedDatabaseException(ex.getMessage(), ex);
        } finally {
            try {
                // A failure while closing is logged and swallowed, so it never replaces the
                // exception already being thrown.
                db.close();
            } catch (Throwable ex) {
                RMLog.log.exception("HaDBCmdHandler", "createHaConfig(HAServerInfo):close()", ex); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * 
     * Updates the HA role, state, timestamp and ports for the given HostName and IP Address,
     * then requests an auto backup and a topology refresh.
     * 
     * @param serverInfo
     * @throws CSMDBException
     */
    public static final void updateHaConfig(HAServerInfo serverInfo) throws CSMDBException
    {
        DBCmdHandler db = new DBCmdHandler();
        try {
            // Identifies the row by host name and IP address, the last two values; if no row
            // matches, nothing here detects it and the follow-up requests below are still made.
            db.update(SQL_HA_STATUS_UPDATE, new Object[] {
                serverInfo.getServerRoleInteger(),
                serverInfo.getHaState(),
                new Timestamp(System.currentTimeMillis()),                
                serverInfo.getServerPort(),
                serverInfo.getGuiHTTPSPort(),
                serverInfo.getServerHostName(),
                serverInfo.getServerIpAddress()                
            }, false);
            // Runs only after the update call returns; its own try block means a backup or refresh
            // failure is logged and does not fail the update.
            try {
                BackupManager.getBackupManager().autoBackupIsNeeded(AutoBackupMonitor.BackupOrRefreshEvent.ACTIVE_STANDBY_CHANGE);
                Repository.topologyRepo.topologyRefreshIsNeeded(AutoBackupMonitor.BackupOrRefreshEvent.ACTIVE_STANDBY_CHANGE);
            } catch (Exception e) {
                RMLog.log.exception("HaDBCmdHandler", "updateHaConfig", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (CSMDBException ex) {
            RMLog.log.exception("HaDBCmdHandler", "updateHaConfig(HAServerInfo):CSMDBException", ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw (CSMDBException) ex.fillInStackTrace();
        } catch (Throwable ex) {
            RMLog.log.exception("HaDBCmdHandler", "updateHaConfig(HAServerInfo):Unsupported Exception", ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw new UnsupportedDatabaseException(ex.getMessage(), ex);
        } finally {
            try {
                db.close();
            } catch (Throwable ex) {
                RMLog.log.exception("HaDBCmdHandler", "updateHaConfig(HAServerInfo):close()", ex); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * 
     * Deletes the entry given HostName & IP Address.
     * 
     * @param serverInfo
     * @throws CSMDBException
     */
    public static final void deleteHaConfig(HAServerInfo serverInfo) throws CSMDBException
    {
        // The isolation level is set before the delete runs; if setting it fails, the error is
        // logged and the delete still goes ahead on the default level.
        DBCmdHandler db = new DBCmdHandler();
        try {
            db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        } catch (CSMDBException e1) {
            RMLog.log.exception("SessionDBCmdHandler", "findAllRowsAsObjectArrays - error changing isolation level", e1); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try {
            // Removes at most the rows matching both keys; deleting a server that has no row is
            // not reported.
            db.update(SQL_HA_STATUS_DELETE, new Object[] {
                 serverInfo.getServerHostName(),
                 serverInfo.getServerIpAddress()
            }, false);
        } catch (CSMDBException ex) {
            RMLog.log.exception("HaDBCmdHandler", "deleteHaConfig(HAServerInfo):CSMDBException", ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw (CSMDBException) ex.fillInStackTrace();
        } catch (Throwable ex) {
            RMLog.log.exception("HaDBCmdHandler", "deleteHaConfig(HAServerInfo):Unsupported Exception", ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw new UnsupportedDatabaseException(ex.getMessage(), ex);
        } finally {
            try {
                db.close();
            } catch (Throwable ex) {
                RMLog.log.exception("HaDBCmdHandler", "deleteHaConfig(HAServerInfo):close()", ex); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * 
     * deletes all the row except local server from HA_STATUS table
     * 
     * @throws CSMDBException
     */
    public static final void deleteAllHaConfigEntriesExceptLocalServer() throws CSMDBException {
        // This string is used only as the method label in the close-failure log entry.
        final String METHOD_NAME = "deleteAllHaConfigurations";
        DBCmdHandler db = new DBCmdHandler();
        try {
            // There is no catch block, so a failing delete reaches the caller as its original
            // exception type, unlogged and unwrapped, after the finally block closes the handler.
            db.update(SQL_HA_STATUS_DELETE_ALL_EXCEPT_LOCAL_SERVER, null, false);
        } finally {
            try {
                db.close();
            } catch (Throwable ex) {
                RMLog.log.exception(HaDBCmdHandler.class.getSimpleName(), METHOD_NAME, ex);
            }
        }
    }
        
    /**
     * 
     * Query HA-Related Entry for the given Host Name and Ip Address.
     * 
     * @param hostname
     * @param ipAddress
     * @return HAServerInfo - If the record is not found, null is returned.
     * @throws CSMDBException
     */
    public static final HAServerInfo queryHaConfig(String hostname, String ipAddress) throws CSMDBException
    {
        DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        try {
            // Parameters bind in WHERE-clause order: host name first, then IP address.
            rs = db.query(SQL_HA_STATUS_QUERY, new Object[] {
                 hostname,
                 ipAddress
            });
            // Only the first matching row is turned into an object; any further rows with the same
            // key are ignored.
            if (rs.next()) {
                return buildHAServerInfo(rs);
            } else {
                return null;
            }
        } catch (CSMDBException ex) {
            RMLog.log.exception("HaDBCmdHandler", "queryHaConfig(String,String):CSMDBException", ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw (CSMDBException) ex.fillInStackTrace();
        } catch (Throwable ex) {
            RMLog.log.exception("HaDBCmdHandler", "queryHaConfig(String,String):Unsupported Exception", ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw new UnsupportedDatabaseException(ex.getMessage(), ex);
        } finally {
            // The result set is closed before its handler, and each close has its own guard so one
            // failure cannot skip the other.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Throwable ex) {
                    RMLog.log.exception("HaDBCmdHandler", "queryHaConfig(String,String):ResultSet.close()", ex); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            try {
                db.close();
            } catch (Throwable ex) {
                RMLog.log.exception("HaDBCmdHandler", "queryHaConfig(String,String):DBCmdHandler.close()", ex); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }
        
    /**
     * Returns the list of all HA Configurations on HA_STATUS table.
     * 
     * @return
     * @throws CSMDBException
     */
    public static final List<HAServerInfo> queryAllHaConfig() throws CSMDBException
    {
        DBCmdHandler db = new DBCmdHandler();
        try {
            // Rows are read at the uncommitted level when the change succeeds; a failure to change
            // it is logged and the query runs anyway.
            db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        } catch (CSMDBException e1) {
            RMLog.log.exception("SessionDBCmdHandler", "findAllRowsAsObjectArrays - error changing isolation level", e1); //$NON-NLS-1$ //$NON-NLS-2$
        }
        ResultSet rs = null;
        try {
            // An empty array is passed because the statement has no placeholders.
            rs = db.query(SQL_HA_STATUS_QUERY_ALL, new Object[0]);
            
            // An empty table gives an empty list, not null, unlike queryHaConfig, which returns
            // null when nothing is found.
            List<HAServerInfo> configList = new ArrayList<HAServerInfo>();
            while (rs.next()) {
                configList.add(buildHAServerInfo(rs));
            }
            return configList;
        } catch (CSMDBException ex) {
            RMLog.log.exception("HaDBCmdHandler", "queryAllHaConfig():CSMDBException", ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw (CSMDBException) ex.fillInStackTrace();
        } catch (Throwable ex) {
            RMLog.log.exception("HaDBCmdHandler", "queryAllHaConfig():Unsupported Exception", ex); //$NON-NLS-1$ //$NON-NLS-2$
            throw new UnsupportedDatabaseException(ex.getMessage(), ex);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Throwable ex) {
                    RMLog.log.exception("HaDBCmdHandler", "queryAllHaConfig():ResultSet.close()", ex); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            try {
                db.close();
            } catch (Throwable ex) {
                RMLog.log.exception("HaDBCmdHandler", "queryAllHaConfig():DBCmdHandler.close()", ex); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }
    
    /**
     * Returns HAServerInfo Object built from the given ResultSet.
     *
     * @param rs ResultSet Object
     *
     * @return HAServerInfo
     * @throws SQLException
     */
    private final static HAServerInfo buildHAServerInfo(ResultSet rs) throws SQLException
    {
        // The stored role integer is used as an index into SERVER_ROLE_STRING_ARRAY; a value
        // outside that array throws ArrayIndexOutOfBoundsException, which both callers wrap as
        // UnsupportedDatabaseException. Under JDBC, getInt returns 0 for SQL NULL, so a null port
        // becomes 0.
        HAServerInfo serverInfo = 
            new HAServerInfo(
                rs.getString(HA_FIELD_HA_STATUS_HOSTNAME),
                rs.getString(HA_FIELD_HA_STATUS_IPADDRESS),
                HAConstants.SERVER_ROLE_STRING_ARRAY[rs.getInt(HA_FIELD_HA_STATUS_ROLE)],
                Integer.valueOf(rs.getInt(HA_FIELD_HA_STATUS_PORT)),
                Integer.valueOf(rs.getInt(HA_FIELD_GUI_HTTPS_PORT))
            );        
        // State is not a constructor argument, so it is set once the object is built.
        serverInfo.setHaState(rs.getInt(HA_FIELD_HA_STATUS_STATE));
        return serverInfo;
    }
}
