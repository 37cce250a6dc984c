/*
 * Reads a session's report history from the embedded Derby database and turns it into result
 * lines, CSV text or a CSV export file. Subclasses implement the abstract RPO methods by passing
 * SQL, parameters and a ReportingResultSetProcessor, which maps each row and supplies the header,
 * file names and export window. getSessionHistory runs the query, and both CSV paths format its
 * lines through appendCSV. SQL and file errors are logged through RMLog and reported under
 * SQL_ERROR, with the error text as the insert.
 */
package com.ibm.csm.server.log.db;

import com.ibm.csm.common.results.CSVExportCmdResult;
import com.ibm.csm.common.results.CSVExportConstraints;
import com.ibm.csm.common.results.ExportHistoryCmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.log.RMLog;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * The report history of sessions in the log database: reading it as lines, as CSV data, or
 * into CSV export files.
 */
public abstract class AbstractReportingDB {

    /** Reading the history failed; the insert is the database's message */
    protected static final String SQL_ERROR = "IWNR1272E";

    /**
     * This class never assigns it; a subclass must set it before any history query, or
     * getConnection throws a NullPointerException.
     */
    protected EmbeddedDataSource datasource;

    public abstract ExportHistoryCmdResult getSessionRPO(String sessionName, String sequenceName, Date startTime, Date endTime);

    public abstract FileDataCmdResult getSessionRPOCSVData(String sessionName, String sequenceName, Date startTime, Date endTime);

    public abstract CSVExportCmdResult getSessionRPOExport(String sessionName, String sequenceName);

    public abstract CSVExportCmdResult getSessionRPOExportAfter(String sessionName, String sequenceName, Date startTime);

    public abstract CSVExportCmdResult getSessionRPOExportBefore(String sessionName, String sequenceName, Date endTime);

    public abstract CSVExportCmdResult getSessionRPOExportBetween(String sessionName, String sequenceName, Date startTime, Date endTime);

    public abstract CSVExportConstraints getCSVExportConstraints(String sessionName);

    /**
     * The rows of the query (whose inserts are the parameters), each a line by header text.
     */
    protected ExportHistoryCmdResult getSessionHistory(String sql, Object[] params, ReportingResultSetProcessor processor) {
        final String METHOD = "getSessionHistory";
        ExportHistoryCmdResult result = new ExportHistoryCmdResult();
        List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
        try (Connection conn = datasource.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            DBCmdHandler.setupPreparedStatementInserts(stmt, toSqlValues(params));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    lines.add(processor.buildHistoryMap(rs));
                }
            }
        } catch (SQLException sqle) {
            traceSQLException(sqle, METHOD);
            // On failure the result carries the error key, while the lines read before the
            // exception are still returned, possibly none.
            result.setMsgKey(SQL_ERROR);
            result.setInserts(new String[] { sqle.getMessage() });
        }
        result.setLines(lines);
        return result;
    }

    /**
     * The lines as the text of a CSV file, with the file name an export would have.
     */
    protected FileDataCmdResult getSessionHistoryCSVData(String sessionName, String sequenceName, ExportHistoryCmdResult history,
            ReportingResultSetProcessor processor) {
        // The message key and inserts are copied from the history, so a query error passes through
        // with a CSV holding the header and any lines read.
        FileDataCmdResult result = new FileDataCmdResult(history.getMsgKey());
        result.setInserts(history.getInserts());
        // The capacity is an estimate: the processor's line size times the lines plus one for the
        // header, so 200 bytes and 9 lines reserve 2000 characters.
        StringBuilder csv = new StringBuilder(processor.estimatedLineSize(sessionName) * (history.getLines().size() + 1));
        appendCSV(csv, processor, history.getLines());
        result.setFilename(processor.getOutputFileName(sessionName, sequenceName));
        result.setEncoding(StandardCharsets.UTF_8.name());
        result.setData(csv.toString().getBytes(StandardCharsets.UTF_8));
        return result;
    }

    /**
     * Writes the rows of the query into a new export file; the parameters begin with the session
     * and sequence names. Without start or end time the export reaches back the processor's
     * export days. The result's insert is the file's path.
     */
    protected CSVExportCmdResult getSessionHistoryCSV(String sql, Object[] params, ReportingResultSetProcessor processor) {
        final String METHOD = "getSessionHistoryCSV";
        CSVExportCmdResult result = new CSVExportCmdResult();
        // params[0] and params[1] must be the session and sequence names, so params needs at least
        // two entries; String.valueOf turns a null into "null".
        String sessionName = String.valueOf(params[0]);
        String sequenceName = String.valueOf(params[1]);
        ExportHistoryCmdResult history = getSessionHistory(sql, params, processor);
        // A failed query returns at once with its key and inserts, and no file is written.
        if (history.isError()) {
            result.setMsgKey(history.getMsgKey());
            result.setInserts(history.getInserts());
            return result;
        }
        List<Map<String, Object>> lines = history.getLines();
        // Exactly two parameters means no start or end time was given, so only the lines of the
        // last export days are kept.
        if (params.length == 2) {
            lines = recent(lines, processor);
        }
        try {
            // The processor chooses the file; Files.newBufferedWriter creates it or truncates an
            // existing one.
            File file = processor.buildOutputFileName(sessionName, sequenceName);
            StringBuilder csv = new StringBuilder(processor.estimatedLineSize(sessionName) * (lines.size() + 1));
            appendCSV(csv, processor, lines);
            try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                out.write(csv.toString());
            }
            result.setInserts(new String[] { file.getPath() });
        } catch (IOException e) {
            RMLog.log.exception(this, METHOD, e);
            // A write failure is reported under the same key as a database failure, with the
            // IOException's message as the insert.
            result.setMsgKey(SQL_ERROR);
            result.setInserts(new String[] { e.getMessage() });
        }
        return result;
    }

    /** The lines of the last export days, counted back from now. */
    private static List<Map<String, Object>> recent(List<Map<String, Object>> lines, ReportingResultSetProcessor processor) {
        // The 24L keeps the arithmetic in long: 30 export days give a cutoff of now minus
        // 2,592,000,000 ms, beyond the int range.
        long oldest = System.currentTimeMillis() - processor.getExportMaxDays() * 24L * 60 * 60 * 1000;
        // The first header column is taken to hold each line's time.
        String timeColumn = processor.getHeader().get(0);
        List<Map<String, Object>> recent = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> line : lines) {
            Object time = line.get(timeColumn);
            // Lines whose time is missing or not a Date are kept; dated lines are kept when they
            // are at or after the cutoff.
            if (!(time instanceof Date) || ((Date) time).getTime() >= oldest) {
                recent.add(line);
            }
        }
        return recent;
    }

    private static void appendCSV(StringBuilder csv, ReportingResultSetProcessor processor, List<Map<String, Object>> lines) {
        List<String> header = processor.getHeader();
        csv.append(String.join(",", header)).append("\n");
        for (Map<String, Object> line : lines) {
            for (int i = 0; i < header.size(); i++) {
                Object value = line.get(header.get(i));
                String text = value == null ? "" : value.toString();
                // A field with a comma or a double quote is wrapped in quotes and its inner quotes
                // are doubled, so 1,5 becomes "1,5" and say "hi" becomes "say ""hi""".
                if (text.contains(",") || text.contains("\"")) {
                    text = "\"" + text.replace("\"", "\"\"") + "\"";
                }
                // A comma goes before every field but the first, so no line ends with a trailing
                // comma.
                csv.append(i == 0 ? "" : ",").append(text);
            }
            csv.append("\n");
        }
    }

    /** Dates become Timestamps, which the database compares with its time columns. */
    private static Object[] toSqlValues(Object[] params) {
        Object[] values = params.clone();
        for (int i = 0; i < values.length; i++) {
            // A Timestamp is itself a Date, so it is passed on as it is; the clone above leaves
            // the caller's array unchanged.
            if (values[i] instanceof Date && !(values[i] instanceof Timestamp)) {
                values[i] = new Timestamp(((Date) values[i]).getTime());
            }
        }
        return values;
    }

    protected void traceSQLException(SQLException sqle, String method) {
        // Walks the chain of next exceptions, logging the state, code and stack of each, because
        // the first exception may have further ones linked behind it.
        for (SQLException e = sqle; e != null; e = e.getNextException()) {
            RMLog.log.debug(this, method, "SQLState = " + e.getSQLState() + ", error code = " + e.getErrorCode());
            RMLog.log.exception(this, method, e);
        }
    }
}
