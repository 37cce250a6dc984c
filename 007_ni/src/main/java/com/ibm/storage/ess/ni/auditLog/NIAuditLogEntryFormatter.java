package com.ibm.storage.ess.ni.auditLog;

/**
 * Formats audit log entries for the syslog.
 */
public class NIAuditLogEntryFormatter {
    private NIAuditLogEntryFormatter() {
    }

    /** The entry's line, with its kind marker ("S,") left out unless full is asked for. */
    public static String formatEntry(NIAuditLogEntryImpl entry, boolean full) {
        String line = entry.toString();
        return full ? line : line.substring(line.indexOf(',') + 1);
    }
}
