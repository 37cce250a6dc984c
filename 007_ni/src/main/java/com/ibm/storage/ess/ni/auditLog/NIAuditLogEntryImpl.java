/*
 * Collects the fields of one audit log line through setters and renders them in toString as one
 * comma separated line led by the kind marker S, which NIAuditLogEntryFormatter strips by cutting
 * at the first comma.
 */
package com.ibm.storage.ess.ni.auditLog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One line of the audit log: when, where it was logged, the client and user, the message, the
 * command and its exit code, comma separated.
 */
public class NIAuditLogEntryImpl {
    /**
     * Stamped when the entry is created; setTime restamps it to the moment of that call.
     */
    private long time = System.currentTimeMillis();
    private String logLocation = "";
    /**
     * When null, the message ID column stays empty, while a null commandInfo drops its columns
     * entirely instead of printing them empty.
     */
    private NIAuditLogTableEntry staticFields;
    private String clientType = "";
    private String userName = "";
    private String exitCode = "";
    private NIAuditLogCommandInfo commandInfo;

    public void setTime() {
        time = System.currentTimeMillis();
    }

    public void setLogLocation(String logLocation) {
        this.logLocation = logLocation;
    }

    public void setStaticFields(NIAuditLogTableEntry staticFields) {
        this.staticFields = staticFields;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setExitCode(String exitCode) {
        this.exitCode = exitCode;
    }

    public void setCommandInfo(NIAuditLogCommandInfo commandInfo) {
        this.commandInfo = commandInfo;
    }

    public String toString() {
        // The S pattern letter prints milliseconds unpadded, so 5 ms shows as :5 and 50 ms as :50,
        // and z adds the short name of the default time zone.
        return "S," + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:S z").format(new Date(time)) + "," + logLocation + ","
                + clientType + "," + userName + "," + (staticFields == null ? "" : staticFields.getMessageID()) + ","
                + exitCode + (commandInfo == null ? "" : "," + commandInfo);
    }
}
