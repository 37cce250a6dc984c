/*
 * Stores Global Mirror RPO samples and reads them back for display, for CSV data and for export
 * files. A caller gets the single instance from getReportingDB. insertSessionRPO then finds or
 * creates a SESSIONRPO header row for the session and sequence, and adds a SESSIONRPODETAIL row
 * linked to it by SESSIONRPOID. The read methods choose one of four queries by which time bounds
 * are given, and pass it to inherited helpers with its parameters in placeholder order and with
 * RpoProcessor, which turns each detail row into a map keyed by CSV header text.
 * getCSVExportConstraints reports each sequence's earliest and latest query time.
 */
package com.ibm.csm.server.log.db;

import com.ibm.csm.common.results.CSVExportCmdResult;
import com.ibm.csm.common.results.CSVExportConstraints;
import com.ibm.csm.common.results.ExportHistoryCmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.objects.SVCGMSessionRPO;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * The RPO history of SVC Global Mirror with change volumes sessions, in the SVCGMREPORTING
 * schema of the log database: a header row per session sequence, a detail row per query.
 */
public class SVCGMReportingDB extends AbstractReportingDB {

    /**
     * Must equal the name in SVCGMReportingSchema, since every statement here qualifies its tables
     * with it.
     */
    private static final String SCHEMA = "SVCGMREPORTING";

    /**
     * The only instance, made on the first getReportingDB call while holding LOCK.
     */
    private static SVCGMReportingDB db = null;

    /**
     * Guards the creation of db, so concurrent first calls build only one instance.
     */
    private static final Object LOCK = new Object();

    /**
     * Looks up the header row of a session sequence; insertSessionRPO reads only the first ID it
     * returns.
     */
    private static final String selectSessionRPOID = "SELECT ID FROM " + SCHEMA + ".SESSIONRPO WHERE SESSIONNAME = ? AND SEQUENCENAME = ?";
    private static final String insertSessionRPO = "INSERT INTO " + SCHEMA + ".SESSIONRPO ( SESSIONNAME, SEQUENCENAME ) VALUES ( ?, ? )";
    /**
     * insertSessionRPO sets its six placeholders in this order; ID is left out because the table
     * generates it.
     */
    private static final String insertSessionRPODetail = "INSERT INTO " + SCHEMA
            + ".SESSIONRPODETAIL ( SESSIONRPOID, QUERYTM, CGNAME, QINTERVAL, EXPOSURETIME, EXPOSURETIMEMS ) VALUES ( ?, ?, ?, ?, ?, ? )";

    /**
     * Shared base of the four read queries. It returns SESSIONRPODETAIL.* so that RpoProcessor can
     * read columns by position, and its two placeholders are the session name and the sequence
     * name.
     */
    private static final String selectSessionRPOClause = "SELECT SESSIONRPODETAIL.* FROM " + SCHEMA + ".SESSIONRPO INNER JOIN " + SCHEMA
            + ".SESSIONRPODETAIL ON " + SCHEMA + ".SESSIONRPO.ID=" + SCHEMA + ".SESSIONRPODETAIL.SESSIONRPOID WHERE SESSIONNAME = ? and SEQUENCENAME = ?";
    private static final String selectSessionRPO = selectSessionRPOClause + " ORDER BY QUERYTM";
    private static final String selectSessionRPOAfter = selectSessionRPOClause + " and QUERYTM >= ? ORDER BY QUERYTM";
    private static final String selectSessionRPOBefore = selectSessionRPOClause + " and QUERYTM < ? ORDER BY QUERYTM";
    /**
     * The start bound is inclusive and the end bound exclusive: with start 10:00 and end 11:00, a
     * sample at 10:00 is kept and one at 11:00 is dropped.
     */
    private static final String selectSessionRPOBetween = selectSessionRPOClause + " and QUERYTM >= ? and QUERYTM < ? ORDER BY QUERYTM";

    /**
     * Later calls return the first instance, whatever datasource they pass.
     */
    public static SVCGMReportingDB getReportingDB(EmbeddedDataSource datasource) {
        synchronized (LOCK) {
            if (db == null) {
                db = new SVCGMReportingDB(datasource);
            }
        }
        return db;
    }

    /**
     * Private, so getReportingDB is the only way to get an instance; it sets the inherited
     * datasource field.
     */
    private SVCGMReportingDB(EmbeddedDataSource datasource) {
        this.datasource = datasource;
    }

    /**
     * Records one RPO sample, under the header row of its session sequence (made on first use).
     */
    public void insertSessionRPO(SVCGMSessionRPO rpo) {
        // Names this method in the trace of an SQLException.
        final String METHOD = "insertSessionRPO";
        // One connection serves all three statements and is closed when the method ends, also when
        // an SQLException is thrown.
        try (Connection conn = datasource.getConnection()) {
            // 0 means no header row yet; identity columns start at 1 by default, so an ID that is
            // found is never 0.
            long id = 0;
            try (PreparedStatement stmt = conn.prepareStatement(selectSessionRPOID)) {
                stmt.setString(1, rpo.getSessionName());
                stmt.setString(2, rpo.getSequenceName());
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        id = rs.getLong(1);
                    }
                }
            }
            // On the first sample of this session and sequence, a header row is inserted and its
            // generated ID is read back through getGeneratedKeys.
            if (id == 0) {
                try (PreparedStatement stmt = conn.prepareStatement(insertSessionRPO, PreparedStatement.RETURN_GENERATED_KEYS)) {
                    stmt.setString(1, rpo.getSessionName());
                    stmt.setString(2, rpo.getSequenceName());
                    stmt.execute();
                    try (ResultSet rs = stmt.getGeneratedKeys()) {
                        rs.next();
                        id = rs.getLong(1);
                    }
                }
            }
            // Links the detail row to the header through id; the parameters follow the column
            // order of insertSessionRPODetail.
            try (PreparedStatement stmt = conn.prepareStatement(insertSessionRPODetail)) {
                stmt.setLong(1, id);
                stmt.setTimestamp(2, rpo.getQueryTime());
                stmt.setString(3, rpo.getCgName());
                stmt.setInt(4, rpo.getQueryInterval());
                stmt.setString(5, rpo.getExposureTime());
                stmt.setLong(6, rpo.getExposureTimeMillis());
                stmt.execute();
            }
        } catch (SQLException sqle) {
            // A failing statement is only traced: the sample is not stored and the caller sees no
            // exception.
            traceSQLException(sqle, METHOD);
        }
    }

    @Override
    public ExportHistoryCmdResult getSessionRPO(String sessionName, String sequenceName, Date startTime, Date endTime) {
        // Picks the query by which bounds are null and lists its parameters in placeholder order.
        // For example, a null startTime with endTime set uses selectSessionRPOBefore with
        // (sessionName, sequenceName, endTime).
        if (startTime == null && endTime == null)
            return getSessionHistory(selectSessionRPO, new Object[] { sessionName, sequenceName }, RpoProcessor.processor);
        if (startTime == null)
            return getSessionHistory(selectSessionRPOBefore, new Object[] { sessionName, sequenceName, endTime }, RpoProcessor.processor);
        if (endTime == null)
            return getSessionHistory(selectSessionRPOAfter, new Object[] { sessionName, sequenceName, startTime }, RpoProcessor.processor);
        return getSessionHistory(selectSessionRPOBetween, new Object[] { sessionName, sequenceName, startTime, endTime }, RpoProcessor.processor);
    }

    @Override
    public FileDataCmdResult getSessionRPOCSVData(String sessionName, String sequenceName, Date startTime, Date endTime) {
        // Reads the rows through getSessionRPO with the same bounds, then hands the result to the
        // inherited CSV helper.
        return getSessionHistoryCSVData(sessionName, sequenceName, getSessionRPO(sessionName, sequenceName, startTime, endTime),
                RpoProcessor.processor);
    }

    @Override
    public CSVExportCmdResult getSessionRPOExport(String sessionName, String sequenceName) {
        // The four export methods use the same four queries as getSessionRPO, one method for each
        // combination of bounds.
        return getSessionHistoryCSV(selectSessionRPO, new Object[] { sessionName, sequenceName }, RpoProcessor.processor);
    }

    @Override
    public CSVExportCmdResult getSessionRPOExportAfter(String sessionName, String sequenceName, Date startTime) {
        return getSessionHistoryCSV(selectSessionRPOAfter, new Object[] { sessionName, sequenceName, startTime }, RpoProcessor.processor);
    }

    @Override
    public CSVExportCmdResult getSessionRPOExportBefore(String sessionName, String sequenceName, Date endTime) {
        return getSessionHistoryCSV(selectSessionRPOBefore, new Object[] { sessionName, sequenceName, endTime }, RpoProcessor.processor);
    }

    @Override
    public CSVExportCmdResult getSessionRPOExportBetween(String sessionName, String sequenceName, Date startTime, Date endTime) {
        return getSessionHistoryCSV(selectSessionRPOBetween, new Object[] { sessionName, sequenceName, startTime, endTime },
                RpoProcessor.processor);
    }

    /**
     * For each sequence of the session, the earliest and latest RPO sample.
     */
    @Override
    public CSVExportConstraints getCSVExportConstraints(String sessionName) {
        final String METHOD = "getCSVExportConstraints";
        CSVExportConstraints constraints = new CSVExportConstraints();
        // The message key and the session insert are set first and are replaced only when the
        // query fails.
        constraints.setMsgKey("IWNR1284I");
        constraints.setInserts(new String[] { sessionName });
        // Groups the samples by sequence name, so a session with sequences H1 and H2 yields two
        // constraints, each with its MIN and MAX QUERYTM; a session without samples yields none.
        try (Connection conn = datasource.getConnection();
                PreparedStatement stmt = conn.prepareStatement("SELECT H.SEQUENCENAME, MIN(D.QUERYTM), MAX(D.QUERYTM) FROM " + SCHEMA
                        + ".SESSIONRPO H INNER JOIN " + SCHEMA + ".SESSIONRPODETAIL D ON H.ID = D.SESSIONRPOID WHERE H.SESSIONNAME = ?"
                        + " GROUP BY H.SEQUENCENAME")) {
            stmt.setString(1, sessionName);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    constraints.addConstraint(new CSVExportConstraints.Constraint(rs.getString(1), CSVExportConstraints.DataType.rpo,
                            rs.getTimestamp(2), rs.getTimestamp(3)));
                }
            }
        } catch (SQLException sqle) {
            // On failure the message key becomes SQL_ERROR, the driver's message becomes the
            // insert, and the base date is set to now.
            traceSQLException(sqle, METHOD);
            constraints.setMsgKey(SQL_ERROR);
            constraints.setInserts(new String[] { sqle.getMessage() });
            constraints.setBaseDate(new Date());
        }
        return constraints;
    }

    /**
     * Formats the RPO detail rows; the positions are those of SESSIONRPODETAIL's columns.
     */
    private static class RpoProcessor extends ReportingResultSetProcessor {

        /**
         * Holds no per-call state, so one shared instance serves every call.
         */
        private static final RpoProcessor processor = new RpoProcessor();

        /**
         * Column positions in a SELECT SESSIONRPODETAIL.* row: ID is 1 and SESSIONRPOID is 2, so
         * QUERYTM is 3 through EXPOSURETIMEMS at 7, matching the table in SVCGMReportingSchema.
         */
        private static final int QUERYTM = 3;
        private static final int CGNAME = 4;
        private static final int QINTERVAL = 5;
        private static final int EXPOSURETIME = 6;
        private static final int EXPOSURETIMEMS = 7;

        /**
         * This order is the CSV column order, and buildHistoryMap walks it in step with the column
         * positions.
         */
        private static final List<String> HEADER = Collections.unmodifiableList(Arrays.asList("Query Time", "Consistency Group",
                "Interval", "Exposure Time", "Exposure Time in Milliseconds"));

        @Override
        public List<String> getHeader() {
            return HEADER;
        }

        @Override
        public int getExportMaxDays() {
            // Read from the db.svcgmsessionrpo.export.max.days setting, with 31 passed as the
            // default.
            return CSMConfiguration.get("db.svcgmsessionrpo.export.max.days", 31);
        }

        @Override
        public Map<String, Object> buildHistoryMap(ResultSet rs) throws SQLException {
            Map<String, Object> map = new HashMap<String, Object>();
            // i advances once per put, so HEADER index 0 pairs with QUERYTM and index 4 with
            // EXPOSURETIMEMS; a new column needs a header text and a put at the same place. A NULL
            // QINTERVAL or EXPOSURETIMEMS reads as 0, because getInt and getLong return 0 for SQL
            // NULL.
            int i = 0;
            map.put(HEADER.get(i++), rs.getTimestamp(QUERYTM));
            map.put(HEADER.get(i++), rs.getString(CGNAME));
            map.put(HEADER.get(i++), rs.getInt(QINTERVAL));
            map.put(HEADER.get(i++), rs.getString(EXPOSURETIME));
            map.put(HEADER.get(i++), rs.getLong(EXPOSURETIMEMS));
            return map;
        }

        @Override
        public File buildOutputFileName(String sessionName, String sequenceName) throws IOException {
            // The file goes in the export folder with "rpo" as prefix: session "GM 1" and sequence
            // "H1" give rpo_GM_1_H1_yyyyMMdd-HHmmss.csv, with the space replaced.
            return buildOutputFileName(sessionName, sequenceName, getType());
        }

        @Override
        public String getType() {
            return "rpo";
        }

        @Override
        public int getQueryTimeColumn() {
            return QUERYTM;
        }

        @Override
        public String getOutputFileName(String sessionName, String sequenceName) {
            return getOutputFileName(sessionName, sequenceName, getType());
        }

        @Override
        public int estimatedLineSize(String sessionName) {
            // A fixed guess of 80 characters per line, whatever the session name.
            return 80;
        }
    }
}
