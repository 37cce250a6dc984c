/*
 * Interns audit log message entries by ID in one eagerly created table.
 */
package com.ibm.storage.ess.ni.auditLog;

import java.util.Hashtable;

/**
 * The audit log messages by ID.
 */
public class NIAuditLogTable {
    private static final NIAuditLogTable INSTANCE = new NIAuditLogTable();

    private final Hashtable<String, NIAuditLogTableEntry> entries = new Hashtable<String, NIAuditLogTableEntry>();

    private NIAuditLogTable() {
    }

    public static NIAuditLogTable getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the entry on first request, so this never returns null and one ID always maps to the
     * same object; a null ID makes Hashtable throw NullPointerException.
     */
    public synchronized NIAuditLogTableEntry getEntry(String messageID) {
        NIAuditLogTableEntry entry = entries.get(messageID);
        if (entry == null) {
            entry = new NIAuditLogTableEntry(messageID);
            entries.put(messageID, entry);
        }
        return entry;
    }
}
