package com.ibm.storage.ess.ni.auditLog;

/**
 * The fixed fields of an audit log message: its ID.
 */
public class NIAuditLogTableEntry {
    private final String messageID;

    public NIAuditLogTableEntry(String messageID) {
        this.messageID = messageID;
    }

    public String getMessageID() {
        return messageID;
    }
}
