package com.ibm.csm.server;

import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.schryption.Schryption;

/**
 * Re-encrypts the stored passwords of the SVC storage systems (SVCHWL.LSSERVERLOCATIONMAPPING)
 * from the old key to the new one.
 */
public final class MigrateSvcDb {

    private MigrateSvcDb() {
    }

    /**
     * @return false when a password could not be migrated
     */
    public static boolean initiate(DBCmdHandler db, Schryption oldKey, Schryption newKey) {
        return MigrateEssDb.reencrypt(db, "SVCHWL.LSSERVERLOCATIONMAPPING", "SERVERLOCATION",
                new String[] { "PASSWORD" }, oldKey, newKey);
    }
}
