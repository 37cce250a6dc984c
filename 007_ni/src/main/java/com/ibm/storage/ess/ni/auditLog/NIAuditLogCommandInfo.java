package com.ibm.storage.ess.ni.auditLog;

/**
 * The command an audit log entry tells of: the storage image, the resource queried, the text,
 * the command's parameters and its name.
 */
public class NIAuditLogCommandInfo {
    private final String essName;
    private final String queryName;
    private final String text;
    private final String parameters;
    private final String commandName;

    public NIAuditLogCommandInfo(String essName, String queryName, String text, String parameters, String commandName) {
        this.essName = essName;
        this.queryName = queryName;
        this.text = text;
        this.parameters = parameters;
        this.commandName = commandName;
    }

    public String toString() {
        return essName + "," + queryName + "," + commandName + "," + parameters + ",\"" + text + "\"";
    }
}
