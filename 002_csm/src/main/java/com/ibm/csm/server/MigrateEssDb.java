package com.ibm.csm.server;

import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.IMassiveQueryHelper;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.Log;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Re-encrypts the stored passwords of the ESS/DS storage systems (ESSHWL.SERVERLOCATIONMAPPING)
 * from the old key to the new one.
 */
public final class MigrateEssDb {

    private MigrateEssDb() {
    }

    /**
     * @return false when a password could not be migrated
     */
    public static boolean initiate(DBCmdHandler db, Schryption oldKey, Schryption newKey) {
        return reencrypt(db, "ESSHWL.SERVERLOCATIONMAPPING", "SERVERLOCATION",
                new String[] { "PASSWORD", "PASSWORDCLUSTER0", "PASSWORDCLUSTER1" }, oldKey, newKey);
    }

    /**
     * Decrypts each non-empty value of the columns with the old key and writes it back encrypted
     * with the new key, row by row; a row that fails is logged and left as it was.
     *
     * @return false when any row failed
     */
    static boolean reencrypt(DBCmdHandler db, String table, String keyColumn, final String[] columns,
            Schryption oldKey, Schryption newKey) {
        final String METHOD = "reencrypt";
        Log.entry(MigrateEssDb.class, METHOD, table);
        StringBuilder select = new StringBuilder("SELECT ").append(keyColumn);
        StringBuilder update = new StringBuilder("UPDATE ").append(table).append(" SET ");
        for (int i = 0; i < columns.length; i++) {
            select.append(", ").append(columns[i]);
            update.append(i == 0 ? "" : ", ").append(columns[i]).append(" = ?");
        }
        select.append(" FROM ").append(table);
        update.append(" WHERE ").append(keyColumn).append(" = ?");

        List<Object[]> rows;
        try {
            rows = db.massiveQuery(select.toString(), new IMassiveQueryHelper<Object[]>() {
                @Override
                public Object[] buildObject(ResultSet rs) throws SQLException {
                    Object[] row = new Object[columns.length + 1];
                    for (int i = 0; i <= columns.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    return row;
                }
            });
        } catch (CSMDBException e) {
            Log.exception(MigrateEssDb.class, METHOD, e);
            return false;
        }

        boolean ok = true;
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length + 1];
            try {
                for (int i = 0; i < columns.length; i++) {
                    String value = (String) row[i + 1];
                    values[i] = (value == null || value.isEmpty()) ? value : newKey.encrypt(oldKey.decrypt(value));
                }
                values[columns.length] = row[0];
                db.update(update.toString(), values);
            } catch (SchryptionException | CSMDBException e) {
                Log.exception(MigrateEssDb.class, METHOD, "Cannot migrate the password of " + table + " " + row[0], e);
                ok = false;
            }
        }
        Log.exit(MigrateEssDb.class, METHOD, ok);
        return ok;
    }
}
