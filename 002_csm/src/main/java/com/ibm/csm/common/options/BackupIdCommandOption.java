package com.ibm.csm.common.options;

import java.util.Map;

/**
 * The ID of the Safeguarded Copy backup a command is run for.
 */
public class BackupIdCommandOption extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "BackupID";

    private final String backupID;

    public BackupIdCommandOption(String backupID) {
        super(NAME);
        this.backupID = backupID;
    }

    public String getBackupID() {
        return backupID;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("backupID", backupID);
    }
}
