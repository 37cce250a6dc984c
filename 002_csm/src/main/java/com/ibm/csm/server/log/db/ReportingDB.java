/*
 * Stores and reads two kinds of replication history in an embedded Derby database: session RPO
 * samples and per-LSS out-of-sync track counts. Each kind uses a parent table, with one row per
 * session and sequence pair, and a detail table keyed by the parent's generated ID. Inserts find
 * or create the parent row and add a detail row in one transaction. Reads pick one of four
 * time-window queries and hand the rows to a processor singleton, which maps columns to CSV
 * headers and sets export limits. Deletes remove detail rows by parent ID before the parent rows,
 * each in its own connection.
 */
package com.ibm.csm.server.log.db;

import com.ibm.csm.common.results.CSVExportCmdResult;
import com.ibm.csm.common.results.CSVExportConstraints;
import com.ibm.csm.common.results.ExportHistoryCmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.objects.LssOosHistory;
import com.ibm.csm.server.db.objects.SessionRPO;
import com.ibm.csm.server.log.RMLog;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * Process-wide singleton around the inherited datasource; every public method opens and closes its
 * own connection, so no JDBC state is kept between calls.
 */
public class ReportingDB extends AbstractReportingDB
{
    /**
     * Configuration key for the LSS out-of-sync export limit; the RPO processor reads its own key
     * inline instead.
     */
    private final static String LSSOOSHISTORY_EXPORT_MAX_DAYS_PROPERTY = "db.lssooshistory.export.max.days";

    /**
     * Lazily created instance, guarded by INIT_LOCK so that concurrent first calls still build
     * only one.
     */
    private static ReportingDB db = null;
    private static Object INIT_LOCK = new Object();
    /**
     * Only the first call's datasource is used; later calls return the existing instance and
     * ignore their argument until clearDB resets it.
     */
    public static ReportingDB getReportingDB(EmbeddedDataSource datasource)
    {
        synchronized ( INIT_LOCK )
        {
            if ( db == null )
            {
                db = new ReportingDB(datasource);
            }
        }
        return db;
    }

    /**
     * Private, so instances come only from getReportingDB.
     */
    private ReportingDB(EmbeddedDataSource datasource)
    {
        this.datasource = datasource;
    }

    /**
     * Drops the singleton so that the next getReportingDB call builds a new instance with whatever
     * datasource it is given.
     */
    protected static void clearDB()
    {
        synchronized (INIT_LOCK)
        {
            db = null;
        }
    }

//----SESSION RPO

    private static final String deleteSessionRpoSql = "DELETE FROM TPCRREPORTING.SESSIONRPO WHERE SESSIONNAME = ?";
    /**
     * Detail deletes bind the parent's numeric ID, while parent deletes bind the session name.
     */
    private static final String deleteSessionRpoDetailSql = "DELETE FROM TPCRREPORTING.SESSIONRPODETAIL WHERE SESSIONRPOID = ?";
    private static final String deleteAllSessionRpoSql = "DELETE FROM TPCRREPORTING.SESSIONRPO";
    private static final String deleteAllSessionRpoDetailSql = "DELETE FROM TPCRREPORTING.SESSIONRPODETAIL";
    private static final String deleteLSSOOSHistorySql = "DELETE FROM TPCRREPORTING.LSSOOSHISTORY WHERE SESSIONNAME = ?";
    private static final String deleteLSSOOSHistoryDetailSql = "DELETE FROM TPCRREPORTING.LSSOOSHISTORYDETAIL WHERE LSSOOSHISTORYID = ?";
    private static final String deleteAllLSSOOSHistorySql = "DELETE FROM TPCRREPORTING.LSSOOSHISTORY";
    private static final String deleteAllLSSOOSHistoryDetailSql = "DELETE FROM TPCRREPORTING.LSSOOSHISTORYDETAIL";

    /**
     * Finds an existing parent row so that repeated samples for the same session and sequence
     * share one parent ID.
     */
    private static final String selectSessionNameSequenceNameRpoSql = "SELECT ID FROM TPCRREPORTING.SESSIONRPO WHERE SESSIONNAME = ? AND SEQUENCENAME = ?";
    private static final String selectSessionNameSequenceNameLssoosSql = "SELECT ID FROM TPCRREPORTING.LSSOOSHISTORY WHERE SESSIONNAME = ? AND SEQUENCENAME = ?";

    /**
     * Export limits in days, used when the configuration has no value: 31 for RPO history and 7
     * for LSS out-of-sync history.
     */
    private static final int DEFAULT_EXPORT_MAX_DAYS_SESSIONRPO_TABLE = 31;
    private static final int DEFAULT_EXPORT_MAX_DAYS_LSSOOSHISTORY_TABLE = 7;

    /**
     * Inserts one sample per call, each in its own transaction, so a failing element is logged and
     * rolled back while the rest are still stored.
     */
    public void insertSessionRPOs(Collection<SessionRPO> sessionRPOs)
    {
        for (SessionRPO sessionRPO : sessionRPOs)
        {
            insertSessionRPO(sessionRPO);
        }
    }

    private static final String insertSessionRPOSql = "INSERT INTO TPCRREPORTING.SESSIONRPO ( SESSIONNAME, SEQUENCENAME) values( ?, ?)";
    private static final String insertSessionRPODetailSql = "INSERT INTO TPCRREPORTING.SESSIONRPODETAIL ( SESSIONRPOID, QUERYTM, HWTIME, QINTERVAL, MASTERSESSIONNUMBER, MASTERBOX, MASTERLSS, MASTERSTATE, LASTCGTIME, AVGRPO, INSTRPO, GOODCGS, FAILEDCGS, FAILEDCGATTEMPTS, TOTALLSSS, TOTALOOS, TOTALJOINED, TOTALSUS, ERR, ERRSTATE ) values( ?, ?, ?, ?, ?, ?, ?, ? , ? , ? , ? , ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Adds one RPO sample: it finds or creates the parent row for the session and sequence, then
     * inserts the detail row under that ID, and commits both together. SQL errors are logged, not
     * thrown, so callers cannot tell that a sample was dropped.
     */
    public void insertSessionRPO(SessionRPO sessionRPO)
    {
        final String METHOD = "insertSessionRPO";
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = datasource.getConnection();
            // Manual commit makes a newly created parent row and its detail row succeed or fail
            // together.
            conn.setAutoCommit(false);

            // Zero means "no parent row found"; the code treats an existing ID of 0 the same way.
            long sessionrpoID = 0;
            // may already exist so check...
            stmt = conn.prepareStatement(selectSessionNameSequenceNameRpoSql);
            Object[] inserts = new Object[] {sessionRPO.getSessionName(), sessionRPO.getSequenceName()};
            DBCmdHandler.setupPreparedStatementInserts(stmt, inserts);
            ResultSet rs = stmt.executeQuery();
            // If several parent rows match, the loop keeps the last ID returned.
            while ( rs.next() )
            {
                sessionrpoID = rs.getLong(1);
            }
            // No parent row exists yet, so one is created and its generated ID is read back
            // through getGeneratedKeys.
            if ( sessionrpoID == 0 )
            {
                stmt.close();
                stmt = conn.prepareStatement(insertSessionRPOSql, PreparedStatement.RETURN_GENERATED_KEYS);
                stmt.setString(1, sessionRPO.getSessionName());
                stmt.setString(2, sessionRPO.getSequenceName());
                stmt.execute();
                rs = stmt.getGeneratedKeys();
                // The insert writes exactly one row, so the first generated key is the new parent
                // ID.
                rs.next();
                sessionrpoID = rs.getLong(1);
            }

            stmt.close();
            // Placeholders 1 to 20 follow the column list of the detail insert, with the parent ID
            // first; changing one side means changing the other.
            stmt = conn.prepareStatement(insertSessionRPODetailSql, PreparedStatement.RETURN_GENERATED_KEYS);
            stmt.setLong(1, sessionrpoID);
            stmt.setTimestamp(2, sessionRPO.getQueryTM());
            stmt.setTimestamp(3, sessionRPO.getHwTime());
            stmt.setInt(4, sessionRPO.getInterval());
            stmt.setInt(5, sessionRPO.getMasterSessionNumber());
            stmt.setString(6, sessionRPO.getMasterBox());
            stmt.setInt(7,  sessionRPO.getMasterLSS());
            stmt.setString(8, sessionRPO.getMasterState());
            stmt.setTimestamp(9, sessionRPO.getLastCGTime());
            stmt.setLong(10, sessionRPO.getAvgRPO());
            stmt.setLong(11, sessionRPO.getInstRPO());
            stmt.setInt(12, sessionRPO.getGoodCGs());
            stmt.setInt(13, sessionRPO.getFailedCGs());
            stmt.setInt(14, sessionRPO.getFailedCGAttempts());
            stmt.setInt(15, sessionRPO.getTotalLSSs());
            stmt.setLong(16, sessionRPO.getTotalOos());
            stmt.setInt(17, sessionRPO.getTotalJoined());
            stmt.setInt(18, sessionRPO.getTotalSus());
            stmt.setInt(19, sessionRPO.getErr());
            stmt.setString(20, sessionRPO.getErrState());
            stmt.execute();
            // Nothing is visible to other connections until this commit.
            conn.commit();
        }
        catch (SQLException sqle)
        {
            RMLog.log.exception(this, METHOD, sqle);
            traceSQLException(sqle, METHOD);
            // Undoes a parent row inserted earlier in this transaction if the detail insert then
            // failed.
            if (conn != null)
            {
                try
                {
                    conn.rollback();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, METHOD, e);
                }
            }
        }
        finally
        {
            // Only the last statement is closed here; earlier ones were closed before stmt was
            // reassigned.
            if ( stmt != null )
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, METHOD, e);
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, METHOD, e);
                }
            }
        }
    }


//----LSS OOS HISTORY

    public void insertLssOOsHistorys(Collection<LssOosHistory> lssOssHistorys)
    {
        // Same per-element behavior as insertSessionRPOs: one transaction per history entry.
        for (LssOosHistory lssOosHistory : lssOssHistorys)
        {
            insertLssOOsHistory(lssOosHistory);
        }
    }

    /**
     * Parent and detail inserts for LSS history; the detail placeholder order must match the
     * setter indexes in insertLssOOsHistory.
     */
    private static final String insertLssoosHistorySql = "INSERT INTO TPCRREPORTING.LSSOOSHISTORY ( SESSIONNAME, SEQUENCENAME) values( ?, ?)";
    private static final String insertLssoosHistoryDetailSql = "INSERT INTO TPCRREPORTING.LSSOOSHISTORYDETAIL ( LSSOOSHISTORYID, QUERYTM, HWTIME, QINTERVAL, SESSIONNUMBER, BOX, LSS, OOS) values(?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Returns the IDs of every parent row for a session in the given table, or an empty list if
     * the query fails, since the exception is logged and swallowed.
     */
    private Collection<Long> getIDs(String tableName, String sessionName)
    {
        final String METHOD = "getIDs";
        PreparedStatement stmt = null;
        Collection<Long> ids = new ArrayList<Long>();
        Connection conn = null;
        try
        {
            conn = datasource.getConnection();
            // The table name is concatenated into the SQL, so callers must pass a fixed table
            // name; the two callers pass TPCRREPORTING.SESSIONRPO and TPCRREPORTING.LSSOOSHISTORY.
            stmt = conn.prepareStatement("SELECT ID FROM " + tableName + " WHERE SESSIONNAME = ?");
            Object[] inserts = new Object[] {sessionName};
            DBCmdHandler.setupPreparedStatementInserts(stmt, inserts);
            ResultSet rs = stmt.executeQuery();
            while ( rs.next() )
            {
                ids.add(rs.getLong(1));
            }
        }
        catch (SQLException e)
        {
            // Returns whatever IDs were collected before the failure, which is usually none.
            RMLog.log.exception(this, METHOD, e);
        }
        finally
        {
            if ( null != stmt )
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, METHOD, e);
                }
            }
            if ( null != conn )
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, METHOD, e);
                }
            }
        }
        return ids;
    }

    /**
     * Same find-or-create-then-insert pattern as insertSessionRPO, for one LSS out-of-sync sample,
     * using the LSS parent and detail tables.
     */
    public void insertLssOOsHistory(LssOosHistory lssOosHistory)
    {
        final String METHOD = "insertLssOOsHistory";
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = datasource.getConnection();
            // Manual commit keeps a new parent row and its first detail row atomic.
            conn.setAutoCommit(false);
            long lssOosHistoryID = 0;
            stmt = conn.prepareStatement(selectSessionNameSequenceNameLssoosSql);
            Object[] inserts = new Object[] {lssOosHistory.getSessionName(), lssOosHistory.getSequenceName()};
            DBCmdHandler.setupPreparedStatementInserts(stmt, inserts);
            ResultSet rs = stmt.executeQuery();
            while ( rs.next() )
            {
                lssOosHistoryID = rs.getLong(1);
            }
            // Zero means no parent row for this session and sequence, so one is inserted and its
            // generated key becomes the ID.
            if (lssOosHistoryID == 0)
            {
                stmt.close();
                stmt = conn.prepareStatement(insertLssoosHistorySql, PreparedStatement.RETURN_GENERATED_KEYS);
                stmt.setString(1, lssOosHistory.getSessionName());
                stmt.setString(2, lssOosHistory.getSequenceName());
                stmt.execute();
                rs = stmt.getGeneratedKeys();
                rs.next();
                lssOosHistoryID = rs.getLong(1);
            }
            stmt.close();
            // Eight placeholders: the parent ID, then query time, hardware time, interval, session
            // number, box, LSS and the out-of-sync count.
            stmt = conn.prepareStatement(insertLssoosHistoryDetailSql, PreparedStatement.RETURN_GENERATED_KEYS);
            stmt.setLong(1, lssOosHistoryID);
            stmt.setTimestamp(2, lssOosHistory.getQueryTime());
            stmt.setTimestamp(3, lssOosHistory.getHwTime());
            stmt.setInt(4, lssOosHistory.getInterval());
            stmt.setInt(5, lssOosHistory.getSessionNumber());
            stmt.setString(6, lssOosHistory.getBoxName());
            stmt.setInt(7, lssOosHistory.getLss());
            stmt.setLong(8, lssOosHistory.getOos());
            stmt.execute();

            // Commits the parent row, if one was created, together with the detail row.
            conn.commit();
        }
        catch (SQLException sqle)
        {
            // Logs under "insertLssOosHistory" with a lower-case second O, which differs from the
            // trace tag in the next line, so searches for this method need both spellings.
            RMLog.log.exception(this, "insertLssOosHistory", sqle);
            traceSQLException(sqle, "insertLssOOsHistory");
            if (conn != null)
            {
                try
                {
                    conn.rollback();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, "insertLssOosHistory", e);
                }
            }
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, "insertLssOosHistory", e);
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, "insertLssOosHistory", e);
                }
            }
        }
    }


 //----SELECT RPO HISTORY
    private final static String selectSessionRPOClause = "SELECT SESSIONRPODETAIL.* FROM TPCRREPORTING.SESSIONRPO INNER JOIN TPCRREPORTING.SESSIONRPODETAIL ON TPCRREPORTING.SESSIONRPO.ID=TPCRREPORTING.SESSIONRPODETAIL.SESSIONRPOID";
    /**
     * All four RPO queries join parent to detail and return only the detail columns, ordered by
     * query time; the window is inclusive at the start and exclusive at the end.
     */
    private final static String selectSessionRPO = selectSessionRPOClause + " WHERE SESSIONNAME = ? and SEQUENCENAME = ? ORDER BY QUERYTM";
    private final static String selectSessionRPOAfter = selectSessionRPOClause + " WHERE SESSIONNAME = ? and SEQUENCENAME = ? and QUERYTM >= ? ORDER BY QUERYTM";
    private final static String selectSessionRPOBefore = selectSessionRPOClause + " WHERE SESSIONNAME = ? and SEQUENCENAME = ? and QUERYTM < ? ORDER BY QUERYTM";
    private final static String selectSessionRPOBetween = selectSessionRPOClause + " WHERE SESSIONNAME = ? and SEQUENCENAME = ? and QUERYTM >= ? and QUERYTM < ? ORDER BY QUERYTM";

    /**
     * Picks a query by which bounds are null. For example, a null start with an end time uses the
     * "before" query with parameters (session, sequence, endTime) and returns rows with QUERYTM <
     * endTime.
     */
    @Override
    public ExportHistoryCmdResult getSessionRPO(String sessionName, String sequenceName, Date startTime, Date endTime)
    {
        // With no bounds, all history for the session and sequence is returned.
        if ( startTime == null && endTime == null )
            return getSessionHistory(selectSessionRPO, new Object[] {sessionName, sequenceName}, RpoHistoryProcessor.getProcessor());

        // Only an end bound is set, so the window is open at the start.
        if ( startTime == null)
            return getSessionHistory(selectSessionRPOBefore, new Object[] {sessionName, sequenceName, endTime}, RpoHistoryProcessor.getProcessor());

        if ( endTime == null)
            return getSessionHistory(selectSessionRPOAfter, new Object[] {sessionName, sequenceName, startTime}, RpoHistoryProcessor.getProcessor());

        return getSessionHistory(selectSessionRPOBetween, new Object[] {sessionName, sequenceName, startTime, endTime}, RpoHistoryProcessor.getProcessor());
    }

    /**
     * Runs the same windowed query as getSessionRPO, then hands its result and the RPO processor
     * to the inherited CSV builder.
     */
    @Override
    public FileDataCmdResult getSessionRPOCSVData(String sessionName, String sequenceName, Date startTime, Date endTime)
    {
        // Null start or end times are passed on unchanged, so the open-window rules of
        // getSessionRPO apply.
        ExportHistoryCmdResult csvdata = getSessionRPO(sessionName, sequenceName, startTime, endTime);

        return getSessionHistoryCSVData(sessionName, sequenceName, csvdata, RpoHistoryProcessor.getProcessor());
    }

    /**
     * Unbounded export of every RPO row for the session and sequence; a String array works as the
     * Object parameter array.
     */
    @Override
    public CSVExportCmdResult getSessionRPOExport(String sessionName, String sequenceName)
    {
        // The RPO processor supplies the header, column mapping and file naming used by the
        // inherited CSV export.
        return getSessionHistoryCSV(selectSessionRPO, new String[] {sessionName, sequenceName}, RpoHistoryProcessor.getProcessor());
    }

    @Override
    public CSVExportCmdResult getSessionRPOExportAfter(String sessionName, String sequenceName, Date startTime)
    {
        return getSessionHistoryCSV(selectSessionRPOAfter, new Object[] {sessionName, sequenceName, startTime}, RpoHistoryProcessor.getProcessor());
    }

    @Override
    public CSVExportCmdResult getSessionRPOExportBefore(String sessionName, String sequenceName, Date endTime)
    {
        return getSessionHistoryCSV(selectSessionRPOBefore, new Object[] {sessionName, sequenceName, endTime}, RpoHistoryProcessor.getProcessor());
    }

    @Override
    public CSVExportCmdResult getSessionRPOExportBetween(String sessionName, String sequenceName, Date startTime, Date endTime)
    {
        return getSessionHistoryCSV(selectSessionRPOBetween, new Object[] {sessionName, sequenceName, startTime, endTime}, RpoHistoryProcessor.getProcessor());
    }


    /**
     * Builds, for each sequence of a session, the earliest and latest query times held for RPO and
     * for LSS out-of-sync history, so a caller can offer valid export ranges. On SQL failure the
     * result carries an error message key and the error text instead.
     */
    public CSVExportConstraints getCSVExportConstraints(String sessionName)
    {
        final String METHOD = "getCSVExportConstraints";

        // Default message key with the session name as its insert; it is replaced only when a
        // query fails.
        CSVExportConstraints constraints = new CSVExportConstraints();
        constraints.setMsgKey("IWNR1284I");
        constraints.setInserts(new String[]{sessionName});

        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            // Both data types are read on one connection; RPO constraints are added before LSS
            // ones.
            conn = datasource.getConnection();
            readInConstraints(conn, sessionName, constraints, CSVExportConstraints.DataType.rpo);
            readInConstraints(conn, sessionName, constraints, CSVExportConstraints.DataType.oos);
        }
        catch (SQLException sqle)
        {
            traceSQLException(sqle, METHOD);
            // Constraints added before the failure remain in the object; only the message key, the
            // inserts and the base date change.
            constraints.setMsgKey("IWNR1272E");
            constraints.setInserts(new String[]{sqle.getMessage()});
            constraints.setBaseDate(new Date());
        }
        finally
        {
            if ( stmt != null )
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, METHOD, e);
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, METHOD, e);
                }
            }
        }
        return constraints;
    }

    /**
     * Adds one constraint per parent row of the given type, pairing the row's sequence name with
     * the min and max query times of its detail rows.
     */
    private void readInConstraints(Connection conn, String sessionName, CSVExportConstraints constraints, CSVExportConstraints.DataType type) throws SQLException
    {
        List<Entry> entries = getIndexIDs(conn, type, sessionName);
        for (Entry entry : entries)
        {
            String seq = entry.sequence;
            long id = entry.id;
            // Index 0 is the earliest query time and index 1 the latest; both are null when the
            // parent row has no detail rows.
            Date[] rpoDates = getDates(conn, type, id);
            CSVExportConstraints.Constraint c = new CSVExportConstraints.Constraint(seq, type, rpoDates[0], rpoDates[1]);
            constraints.addConstraint(c);
        }
    }

    /**
     * Lists the ID and sequence name of every parent row for a session; any type other than rpo
     * reads the LSS out-of-sync table.
     */
    private List<Entry> getIndexIDs(Connection conn, CSVExportConstraints.DataType dt, String sessionName) throws SQLException
    {
        String sql;
        // The choice of type only selects the table; the column layout of ID and SEQUENCENAME is
        // the same in both.
        if ( dt == CSVExportConstraints.DataType.rpo )
        {
            sql = "SELECT ID, SEQUENCENAME FROM TPCRREPORTING.SESSIONRPO WHERE SESSIONNAME = ?";
        }
        else
        {
            sql = "SELECT ID, SEQUENCENAME FROM TPCRREPORTING.LSSOOSHISTORY WHERE SESSIONNAME = ?";
        }
        PreparedStatement stmt = conn.prepareStatement(sql);
        DBCmdHandler.setupPreparedStatementInserts(stmt, new Object[] {sessionName});
        // The capacity of 2 is an initial size only; the list grows for any number of sequences.
        ArrayList<Entry> ids = new ArrayList<Entry>(2);
        ResultSet rs = stmt.executeQuery();
        while ( rs.next() )
        {
            long id = rs.getLong(1);
            String seq = rs.getString(2);
            Entry e = new Entry(id, seq);
            ids.add(e);
        }
        stmt.close();
        return ids;
    }

    /**
     * Pairs a parent row ID with its sequence name while constraints are built.
     */
    private static class Entry
    {
        long id;
        String sequence;
        public Entry(long id, String sequence)
        {
            this.id = id;
            this.sequence = sequence;
        }
    }

    /**
     * Reads the earliest and latest QUERYTM of the detail rows under one parent ID, using the
     * detail table that matches the data type.
     */
    private Date[] getDates(Connection conn, CSVExportConstraints.DataType dt, long id) throws SQLException
    {
        String sql;
        if ( dt == CSVExportConstraints.DataType.rpo )
        {
            sql = "SELECT MIN(QUERYTM), MAX(QUERYTM) FROM TPCRREPORTING.SESSIONRPODETAIL WHERE SESSIONRPOID = ?";
        }
        else
        {
            sql = "SELECT MIN(QUERYTM), MAX(QUERYTM) FROM TPCRREPORTING.LSSOOSHISTORYDETAIL WHERE LSSOOSHISTORYID = ?";
        }
        PreparedStatement stmt = conn.prepareStatement(sql);
        DBCmdHandler.setupPreparedStatementInserts(stmt, new Object[] {id});
        // Both slots stay null unless the query returns a row.
        Date[] dates = new Date[2];
        ResultSet rs = stmt.executeQuery();


        // MIN and MAX with no GROUP BY return a single row, so this loop body runs once; with no
        // matching rows both values are SQL NULL and the dates are null.
        while ( rs.next() )
        {
            Date start = rs.getDate(1);
            Date end = rs.getDate(2);
            dates[0] = start;
            dates[1] = end;
        }
        stmt.close();

       return dates;
    }

//----SELECT LSSOOSHISTORY
    private final static String selectLssoosClause = "SELECT LSSOOSHISTORYDETAIL.* FROM TPCRREPORTING.LSSOOSHISTORY INNER JOIN TPCRREPORTING.LSSOOSHISTORYDETAIL ON TPCRREPORTING.LSSOOSHISTORY.ID=TPCRREPORTING.LSSOOSHISTORYDETAIL.LSSOOSHISTORYID";
    /**
     * The LSS queries use the same window rules as the RPO ones: start inclusive, end exclusive,
     * ordered by query time.
     */
    private final static String selectLssoosHistory = selectLssoosClause + " WHERE SESSIONNAME = ? and SEQUENCENAME = ? ORDER BY QUERYTM";
    private final static String selectLssoosHistoryAfter = selectLssoosClause + " WHERE SESSIONNAME = ? and SEQUENCENAME = ? and QUERYTM >= ? ORDER BY QUERYTM";
    private final static String selectLssoosHistoryBefore = selectLssoosClause + " WHERE SESSIONNAME = ? and SEQUENCENAME = ? and QUERYTM < ? ORDER BY QUERYTM";
    private final static String selectLssoosHistoryBetween = selectLssoosClause + " WHERE SESSIONNAME = ? and SEQUENCENAME = ? and QUERYTM >= ? and QUERYTM < ? ORDER BY QUERYTM";

    /**
     * Retrieves LSS out of sync history from the database.
     * If startTime or endTime is null, the date window is left open on that side.
     *
     * @param sessionName - the name of session to retrieve
     * @param sequenceName - the name of the sequence to retrieve
     * @param startTime - the start time of date window
     * @param endTime - the end time of date window
     * @return the result set
     */
    public ExportHistoryCmdResult getLssOosHistory(String sessionName, String sequenceName, Date startTime, Date endTime)
    {
        // Checks bounds in the same order as getSessionRPO, so the both-null case is handled
        // before either single-null case.
        if ( startTime == null && endTime == null )
            return getSessionHistory(selectLssoosHistory, new Object[] {sessionName, sequenceName}, LssOosHistoryProcessor.getProcessor());

        if ( startTime == null)
            return getSessionHistory(selectLssoosHistoryBefore, new Object[] {sessionName, sequenceName, endTime}, LssOosHistoryProcessor.getProcessor());

        if ( endTime == null)
            return getSessionHistory(selectLssoosHistoryAfter, new Object[] {sessionName, sequenceName, startTime}, LssOosHistoryProcessor.getProcessor());

        return getSessionHistory(selectLssoosHistoryBetween, new Object[] {sessionName, sequenceName, startTime, endTime}, LssOosHistoryProcessor.getProcessor());
    }

    /**
     * Runs the windowed LSS query and passes its result to the inherited CSV builder with the LSS
     * processor.
     */
    public FileDataCmdResult getLssOosHistoryCSVData(String sessionName, String sequenceName, Date startTime, Date endTime)
    {
        ExportHistoryCmdResult csvdata = getLssOosHistory(sessionName, sequenceName, startTime, endTime);

        return getSessionHistoryCSVData(sessionName, sequenceName, csvdata, LssOosHistoryProcessor.getProcessor());
    }
    /**
     * Unbounded export of all LSS out-of-sync rows for the session and sequence.
     */
    public CSVExportCmdResult getLssOosHistoryCSV(String sessionName, String sequenceName)
    {
        return getSessionHistoryCSV(selectLssoosHistory, new Object[] {sessionName, sequenceName}, LssOosHistoryProcessor.getProcessor());
    }

    public CSVExportCmdResult getLssOosHistoryAfterCSV(String sessionName, String sequenceName, Date startTime)
    {
        return getSessionHistoryCSV(selectLssoosHistoryAfter, new Object[] {sessionName, sequenceName, startTime}, LssOosHistoryProcessor.getProcessor());
    }
    public CSVExportCmdResult getLssOosHistoryBeforeCSV(String sessionName, String sequenceName, Date endTime)
    {
        return getSessionHistoryCSV(selectLssoosHistoryBefore, new Object[] {sessionName, sequenceName, endTime}, LssOosHistoryProcessor.getProcessor());
    }
    public CSVExportCmdResult getLssOosHistoryBetweenCSV(String sessionName, String sequenceName, Date startTime, Date endTime)
    {
        return getSessionHistoryCSV(selectLssoosHistoryBetween, new Object[] {sessionName, sequenceName, startTime, endTime}, LssOosHistoryProcessor.getProcessor());
    }

//----DELETE SESSIONRPO
    public void deleteSessionRPO(String sessionName)
    {
        // Deletes RPO history for a session: the parent IDs are read first, each ID's detail rows
        // are removed, then the parent rows for the session name; with no parent rows nothing is
        // deleted.
        final String METHOD = "deleteSessionRPO";
        RMLog.log.entry(this, METHOD, sessionName);
        Collection<Long> ids = getIDs("TPCRREPORTING.SESSIONRPO", sessionName);
        // The parent delete matches by session name, so the first pass removes every parent row
        // and later passes delete nothing; detail rows are always removed before the parent rows
        // they reference.
        for (Long id : ids)
        {

            // delete the detail data
            genericDelete(deleteSessionRpoDetailSql, id.longValue());

            // delete the set
            genericDelete(deleteSessionRpoSql, sessionName);
        }
        RMLog.log.exit(this, METHOD);
    }

//------DELETE LSSOOSHISTORY
    public void deleteLssOOsHistory(String sessionName)
    {
        final String METHOD = "deleteLssOOsHistory";
        RMLog.log.entry(this, METHOD, sessionName);

        // Same order as deleteSessionRPO: detail rows for each parent ID, then the parent rows by
        // session name.
        Collection<Long> ids = getIDs("TPCRREPORTING.LSSOOSHISTORY", sessionName);
        for (Long id : ids)
        {
            genericDelete(deleteLSSOOSHistoryDetailSql, id.longValue());
            genericDelete(deleteLSSOOSHistorySql, sessionName);
        }
        RMLog.log.exit(this, METHOD);
    }

    /**
     * Runs a one-parameter statement bound to a string on a new connection. The return value is
     * whatever PreparedStatement.execute gives, which is true only when the first result is a
     * ResultSet, so a DELETE returns false even when rows are removed.
     */
    private boolean genericDelete(String sql, String insert)
    {
        final String METHOD = "genericDelete";
        Connection conn = null;
        PreparedStatement stmt = null;
        boolean successful = false;
        try
        {
            conn = datasource.getConnection();

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, insert);

            // Failures are traced and reported as false; nothing is thrown.
            successful = stmt.execute();
        }
        catch (SQLException sqle)
        {
            traceSQLException(sqle, METHOD);
        }
        finally
        {
            if ( stmt != null )
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, METHOD, e);
                }
            }
            if ( conn != null )
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, METHOD, e);
                }
            }
        }
        return successful;
    }

    /**
     * Long-parameter twin of the string version, used for detail deletes by parent ID; it has the
     * same return-value behavior.
     */
    private boolean genericDelete(String sql, long id)
    {
        final String METHOD = "genericDelete";
        Connection conn = null;
        PreparedStatement stmt = null;
        boolean successful = false;
        try
        {
            conn = datasource.getConnection();

            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, id);

            successful = stmt.execute();
        }
        catch (SQLException sqle)
        {
            traceSQLException(sqle, METHOD);
        }
        finally
        {
            if ( stmt != null )
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, METHOD, e);
                }
            }
            if ( conn != null )
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, METHOD, e);
                }
            }
        }
        return successful;
    }

    /**
     * Empties all four reporting tables on one connection; rows written by other connections
     * during the call are not covered by any shared transaction.
     */
    public void clear()
    {
        final String METHOD = "clear";

        Connection conn = null;
        PreparedStatement stmt = null;

        RMLog.log.trace(this, METHOD, "Clearing Reporting Information");
        try
        {
            // A failure on any DELETE skips the remaining ones, so tables later in the sequence
            // keep their rows.
            conn = datasource.getConnection();

            // Parent tables are cleared before their detail tables, the reverse of the per-session
            // delete order.
            stmt = conn.prepareStatement("DELETE FROM TPCRREPORTING.SESSIONRPO");
            stmt.execute();
            stmt.close();

            stmt = conn.prepareStatement("DELETE FROM TPCRREPORTING.SESSIONRPODETAIL");
            stmt.execute();
            stmt.close();

            stmt = conn.prepareStatement("DELETE FROM TPCRREPORTING.LSSOOSHISTORY");
            stmt.execute();
            stmt.close();

            stmt = conn.prepareStatement("DELETE FROM TPCRREPORTING.LSSOOSHISTORYDETAIL");
            stmt.execute();
            stmt.close();
        }
        catch (SQLException sqle)
        {
            traceSQLException(sqle, METHOD);
        }
        finally
        {
            // Closing a statement that is already closed has no effect in JDBC, so this second
            // close after the last DELETE is harmless.
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, METHOD, e);
                }
            }

            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception(this, METHOD, e);
                }
            }
        }
    }


    /**
     * 1-based column indexes into the detail rows returned by the "SELECT ...DETAIL.*" queries.
     * Each index is one more than the matching placeholder in the detail insert; for example,
     * QUERYTM is placeholder 2 in the insert and column 3 here.
     */
    private static abstract class ESSReportingResultSetProcessor extends ReportingResultSetProcessor
    {
        /**
         * Indexes 3 to 5 are common to both detail tables; indexes 1 and 2 are never read.
         */
        protected final static int QUERYTM = 3;
        protected final static int HWTIME = 4;
        protected final static int QINTERVAL = 5;

        protected final static int MASTERSESSIONNUMBER = 6;
        protected final static int MASTERBOX = 7;
        protected final static int MASTERLSS = 8;
        protected final static int MASTERSTATE = 9;
        protected final static int LASTCGTIME = 10;
        protected final static int AVGRPO = 11;
        protected final static int INSTRPO = 12;
        protected final static int GOODCGS = 13;
        protected final static int FAILEDCGS = 14;
        protected final static int FAILEDCGATTEMPTS = 15;
        protected final static int TOTALLSSS = 16;
        protected final static int TOTALOOS = 17;
        protected final static int TOTALJOINED = 18;
        protected final static int TOTALSUS = 19;
        protected final static int ERR = 20;
        protected final static int ERRSTATE = 21;

        /**
         * These reuse indexes 6 to 9 for the LSS detail table, so they must only be used with LSS
         * rows and never with RPO rows.
         */
        protected final static int SESSIONNUMBER = 6;
        protected final static int BOX = 7;
        protected final static int LSS = 8;
        protected final static int OOS = 9;
    }


    /**
     * Shapes RPO detail rows for export: it supplies the header, the per-row map, the configured
     * day limit and the file naming with the "rpo" tag.
     */
    private static class RpoHistoryProcessor extends ESSReportingResultSetProcessor
    {

        private RpoHistoryProcessor()
        {
        }

        /**
         * Lazily created shared instance, guarded by LOCK; it holds no per-call state.
         */
        private static RpoHistoryProcessor processor = null;
        private static final Object LOCK = new Object();

        /**
         * Nineteen headers whose order is both the CSV column order and the order in which
         * buildHistoryMap reads columns.
         */
        private static List<String> RPO_HEADER_LIST;
        static
        {
            List<String> list = new ArrayList<String>();
            list.add("Query Time");
            list.add("Hardware Time");
            list.add("Interval");
            list.add("Master Session Number");
            list.add("Master Box Name");
            list.add("Master LSS");
            list.add("Master State");
            list.add("Last Consistency Group Formation Time");
            list.add("Average RPO");
            list.add("RPO at Time of Last Query");
            list.add("Successful Consistency Groups in Interval");
            list.add("Number Failed Consistency Groups in Interval");
            list.add("Number Failed Consistency Groups Since Last Successful");
            list.add("Total LSSs");
            list.add("Total Out of Sync Tracks");
            list.add("Total Joined");
            list.add("Total Suspended");
            list.add("Most Recent Consistency Group Error");
            list.add("Most Recent Consistency Group Error State");
            RPO_HEADER_LIST = Collections.unmodifiableList(list);
        }

        /**
         * Returns the same instance on every call, creating it on the first call.
         */
        public static RpoHistoryProcessor getProcessor()
        {
            synchronized (LOCK)
            {
                if ( processor == null )
                {
                    processor = new RpoHistoryProcessor();
                }
            }
            return processor;
        }

        @Override
        public List<String> getHeader()
        {
            return RPO_HEADER_LIST;
        }

        /**
         * Reads "db.sessionrpo.export.max.days" from the configuration, defaulting to 31 when it
         * is not set.
         */
        @Override
        public int getExportMaxDays()
        {
            int exportMaxDays =  CSMConfiguration.get("db.sessionrpo.export.max.days",
                    DEFAULT_EXPORT_MAX_DAYS_SESSIONRPO_TABLE);
            return exportMaxDays;
        }

        /**
         * Builds one map per row, keyed by header, by walking RPO_HEADER_LIST in order with i++;
         * each put must stay in the same position as its header, or the values land under the
         * wrong columns.
         */
        @Override
        public Map<String, Object> buildHistoryMap(ResultSet rs) throws SQLException
        {
            Map<String, Object> map = new HashMap<String, Object>();
            int i = 0;
            map.put(RPO_HEADER_LIST.get(i++), rs.getTimestamp(QUERYTM));
            map.put(RPO_HEADER_LIST.get(i++), rs.getTimestamp(HWTIME));
            map.put(RPO_HEADER_LIST.get(i++), rs.getInt(QINTERVAL));
            // Session number and LSS are shown in hex; for example, 26 becomes "0x1a", and a
            // negative int gives its 32-bit form, so -1 becomes "0xffffffff".
            map.put(RPO_HEADER_LIST.get(i++), "0x" + Integer.toHexString(rs.getInt(MASTERSESSIONNUMBER)));
            map.put(RPO_HEADER_LIST.get(i++), rs.getString(MASTERBOX));
            map.put(RPO_HEADER_LIST.get(i++), "0x" + Integer.toHexString(rs.getInt(MASTERLSS)));
            map.put(RPO_HEADER_LIST.get(i++), rs.getString(MASTERSTATE));
            map.put(RPO_HEADER_LIST.get(i++), rs.getTimestamp(LASTCGTIME));
            map.put(RPO_HEADER_LIST.get(i++), rs.getLong(AVGRPO));
            map.put(RPO_HEADER_LIST.get(i++), rs.getLong(INSTRPO));
            map.put(RPO_HEADER_LIST.get(i++), rs.getInt(GOODCGS));
            map.put(RPO_HEADER_LIST.get(i++), rs.getInt(FAILEDCGS));
            map.put(RPO_HEADER_LIST.get(i++), rs.getInt(FAILEDCGATTEMPTS));
            map.put(RPO_HEADER_LIST.get(i++), rs.getInt(TOTALLSSS));
            map.put(RPO_HEADER_LIST.get(i++), rs.getLong(TOTALOOS));
            map.put(RPO_HEADER_LIST.get(i++), rs.getInt(TOTALJOINED));
            map.put(RPO_HEADER_LIST.get(i++), rs.getInt(TOTALSUS));
            map.put(RPO_HEADER_LIST.get(i++), rs.getInt(ERR));
            map.put(RPO_HEADER_LIST.get(i++), rs.getString(ERRSTATE));
            return map;
        }

        /**
         * Delegates to the inherited builder with the "rpo" tag, the same tag that getType and
         * getOutputFileName use.
         */
        @Override
        public File buildOutputFileName(String sessionName, String sequenceName) throws IOException
        {
            return buildOutputFileName(sessionName, sequenceName, "rpo");
        }

        @Override
        public String getType()
        {
            return "rpo";
        }

        @Override
        public int getQueryTimeColumn()
        {
            return QUERYTM;
        }

        @Override
        public String getOutputFileName(String sessionName, String sequenceName)
        {
            return getOutputFileName(sessionName, sequenceName, "rpo");
        }

        /**
         * Fixed per-line estimate of 150 whatever the session; the LSS processor uses 80 because
         * its rows have fewer columns.
         */
        @Override
        public int estimatedLineSize(String sessionName)
        {
            return 150;
        }
    }

    /**
     * LSS out-of-sync counterpart of RpoHistoryProcessor, using seven columns, the "lssoos" tag
     * and its own configured day limit.
     */
    private static class LssOosHistoryProcessor extends ESSReportingResultSetProcessor
    {
        private LssOosHistoryProcessor()
        {
        }

        private static LssOosHistoryProcessor processor = null;
        private static final Object LOCK = new Object();

        /**
         * Seven headers whose order matches both the CSV column order and the column reads in
         * buildHistoryMap.
         */
        private static List<String> LSSOOS_HEADER_LIST;
        static
        {
            List<String> list = new ArrayList<String>();
            list.add("Query Time");
            list.add("Hardware Time");
            list.add("Interval");
            list.add("Session Number");
            list.add("Box Name");
            list.add("LSS");
            list.add("Out of Sync Tracks");
            LSSOOS_HEADER_LIST = Collections.unmodifiableList(list);
        }

        public static LssOosHistoryProcessor getProcessor()
        {
            synchronized (LOCK)
            {
                if ( processor == null )
                {
                    processor = new LssOosHistoryProcessor();
                }
            }
            return processor;
        }

        @Override
        public List<String> getHeader()
        {
            return LSSOOS_HEADER_LIST;
        }

        /**
         * Reads LSSOOSHISTORY_EXPORT_MAX_DAYS_PROPERTY, defaulting to 7 days.
         */
        @Override
        public int getExportMaxDays()
        {
            int exportMaxDays =  CSMConfiguration.get(LSSOOSHISTORY_EXPORT_MAX_DAYS_PROPERTY,
                    DEFAULT_EXPORT_MAX_DAYS_LSSOOSHISTORY_TABLE);
            return exportMaxDays;
        }

        /**
         * Walks LSSOOS_HEADER_LIST in order with i++ and reads columns 3 to 9 of an LSS detail
         * row; header order and read order must stay aligned.
         */
        @Override
        public Map<String, Object> buildHistoryMap(ResultSet rs) throws SQLException
        {
            Map<String, Object> map = new HashMap<String, Object>();
            int i = 0;
            map.put(LSSOOS_HEADER_LIST.get(i++), rs.getTimestamp(QUERYTM));
            map.put(LSSOOS_HEADER_LIST.get(i++), rs.getTimestamp(HWTIME));
            map.put(LSSOOS_HEADER_LIST.get(i++), rs.getInt(QINTERVAL));
            // Session number and LSS are rendered in hex, as in the RPO map; for example, 5
            // becomes "0x5".
            map.put(LSSOOS_HEADER_LIST.get(i++), "0x" + Integer.toHexString(rs.getInt(SESSIONNUMBER)));
            map.put(LSSOOS_HEADER_LIST.get(i++), rs.getString(BOX));
            map.put(LSSOOS_HEADER_LIST.get(i++), "0x" + Integer.toHexString(rs.getInt(LSS)));
            map.put(LSSOOS_HEADER_LIST.get(i++), rs.getLong(OOS));
            return map;
        }

        @Override
        public File buildOutputFileName(String sessionName, String sequenceName) throws IOException
        {
            return buildOutputFileName(sessionName, sequenceName, "lssoos");
        }

        @Override
        public String getType()
        {
            return "lssoos";
        }

        @Override
        public int getQueryTimeColumn()
        {
            return QUERYTM;
        }

        @Override
        public String getOutputFileName(String sessionName, String sequenceName)
        {
            return getOutputFileName(sessionName, sequenceName, "lssoos");
        }

        /**
         * Fixed per-line estimate of 80, independent of the session.
         */
        @Override
        public int estimatedLineSize(String sessionName)
        {
            return 80;
        }
    }

}
