package com.ibm.csm.server;

import com.ibm.csm.server.connections.ConnectionPersistentStore;
import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.schryption.Schryption;

/**
 * Re-encrypts the stored host connections (EC.CONNECTIONS), which hold their passwords, from the
 * old key to the new one.
 */
public final class MigrateConnectionsDb {

    private MigrateConnectionsDb() {
    }

    /**
     * @return false when a connection could not be migrated
     */
    public static boolean initiate(DBCmdHandler db, Schryption oldKey, Schryption newKey) {
        return MigrateEssDb.reencrypt(db, ConnectionPersistentStore.TABLE, "ID",
                new String[] { "DESCRIPTOR" }, oldKey, newKey);
    }
}
