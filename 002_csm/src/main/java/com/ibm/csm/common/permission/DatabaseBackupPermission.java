package com.ibm.csm.common.permission;

/**
 * Permission to back up and restore the database.
 */
public class DatabaseBackupPermission extends RMPermission {

    private static final long serialVersionUID = 1L;

    public static final DatabaseBackupPermission permission = new DatabaseBackupPermission();

    public DatabaseBackupPermission() {
        super("databaseBackup");
    }
}
