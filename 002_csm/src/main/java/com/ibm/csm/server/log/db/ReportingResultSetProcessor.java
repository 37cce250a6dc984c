package com.ibm.csm.server.log.db;

import com.ibm.csm.server.CSMConfiguration;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Knows one kind of report row (RPO, out-of-sync history): its CSV header, how a row of its
 * detail table becomes a line, and the names of its export files.
 */
public abstract class ReportingResultSetProcessor {

    /** The folder of the exported CSV files */
    private static final String EXPORT_DIR_PROPERTY = "db.export.location";

    private static final String DEFAULT_EXPORT_DIR = "logs/CSM/export";

    /** The column texts, in order; they are also the keys of the maps that buildHistoryMap makes. */
    public abstract List<String> getHeader();

    /** How many days back an export without a start reaches. */
    public abstract int getExportMaxDays();

    /** The line of the current row, by header text. */
    public abstract Map<String, Object> buildHistoryMap(ResultSet rs) throws SQLException;

    public abstract File buildOutputFileName(String sessionName, String sequenceName) throws IOException;

    public abstract String getType();

    /** The position of the query time in a detail row. */
    public abstract int getQueryTimeColumn();

    public abstract String getOutputFileName(String sessionName, String sequenceName);

    /** About how many characters one CSV line takes. */
    public abstract int estimatedLineSize(String sessionName);

    /**
     * The export file in the export folder (made when missing).
     */
    protected File buildOutputFileName(String sessionName, String sequenceName, String type) throws IOException {
        File dir = new File(CSMConfiguration.get(EXPORT_DIR_PROPERTY, DEFAULT_EXPORT_DIR));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create the export folder " + dir);
        }
        return new File(dir, getOutputFileName(sessionName, sequenceName, type));
    }

    /**
     * TYPE_SESSION_SEQUENCE_TIMESTAMP.csv, with the characters that file names cannot hold
     * replaced.
     */
    protected String getOutputFileName(String sessionName, String sequenceName, String type) {
        String name = type + "_" + sessionName + "_" + sequenceName + "_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        return name.replaceAll("[^A-Za-z0-9._-]", "_") + ".csv";
    }
}
