/*
 * Stores host connection descriptors as rows of a database table and reads them back. Each
 * descriptor is Java-serialized, Base64-encoded and then encrypted with Schryption under
 * RBPK.rbpkStr before it goes into the DESCRIPTOR column, and decode undoes those steps in the
 * reverse order. The ID and ENABLED columns are written beside the encrypted text, and on reading
 * their values replace what the decoded descriptor held. Every method opens its own ECDBCmdHandler
 * and closes it in a finally block; only build takes the class lock.
 */
package com.ibm.csm.server.connections;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.server.RBPK;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.IMassiveQueryHelper;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the host connections in the database (EC.CONNECTIONS), one row a connection: its ID,
 * its type, whether it is enabled, and the whole descriptor, which holds the host's password,
 * encrypted with the key for stored passwords ({@link RBPK}).
 */
public final class ConnectionPersistentStore {

    public static final String TABLE = "EC.CONNECTIONS";

    /**
     * Serializes build calls within this JVM, so two of them cannot read the same MAX(ID) and
     * insert the same ID.
     */
    private static final Object LOCK = new Object();

    private ConnectionPersistentStore() {
    }

    public static Collection<ConnectionDescriptor> getAllConnections() throws CSMDBException {
        ECDBCmdHandler db = new ECDBCmdHandler();
        try {
            // Rows come back in ascending ID order.
            List<ConnectionDescriptor> all = db.massiveQuery("SELECT ID, ENABLED, DESCRIPTOR FROM " + TABLE + " ORDER BY ID",
                    new IMassiveQueryHelper<ConnectionDescriptor>() {
                        @Override
                        public ConnectionDescriptor buildObject(ResultSet rs) throws SQLException {
                            try {
                                // The ID and enabled flag are set from their columns after
                                // decoding, so a change made by updateEnabled, which touches only
                                // the ENABLED column, shows here even though the stored descriptor
                                // keeps its old flag.
                                ConnectionDescriptor cd = decode(rs.getString(3));
                                cd.setID(rs.getInt(1));
                                cd.setEnabled(rs.getInt(2) == 1);
                                return cd;
                            } catch (CSMDBException e) {
                                // A descriptor that cannot be decrypted or deserialized is
                                // reported as an SQLException naming its ID, so the failure fits
                                // the IMassiveQueryHelper signature.
                                throw new SQLException("Cannot read connection " + rs.getInt(1), e);
                            }
                        }
                    });
            return all;
        } finally {
            db.close();
        }
    }

    /**
     * Stores a new connection under the next free ID.
     *
     * @return the descriptor with its ID set
     */
    public static ConnectionDescriptor build(ConnectionDescriptor descriptor) throws CSMDBException {
        synchronized (LOCK) {
            ECDBCmdHandler db = new ECDBCmdHandler();
            try {
                int id = 1;
                // MAX(ID) on an empty table yields one row holding NULL, which getInt reads as 0,
                // so the first connection gets ID 1. With IDs 1, 2 and 7 stored, the next one is
                // 8, and gaps left by remove are not reused.
                ResultSet rs = db.query("SELECT MAX(ID) FROM " + TABLE);
                try {
                    if (rs.next()) {
                        id = rs.getInt(1) + 1;
                    }
                    rs.close();
                } catch (SQLException e) {
                    throw new CSMDBException(e);
                }
                // The ID is set before encode, so the serialized copy carries it too.
                descriptor.setID(id);
                db.update("INSERT INTO " + TABLE + " (ID, TYPENAME, ENABLED, DESCRIPTOR) VALUES (?, ?, ?, ?)",
                        new Object[] { id, descriptor.getTypeName(), descriptor.isEnabled() ? 1 : 0, encode(descriptor) });
                return descriptor;
            } finally {
                db.close();
            }
        }
    }

    public static void update(ConnectionDescriptor descriptor) throws CSMDBException {
        ECDBCmdHandler db = new ECDBCmdHandler();
        try {
            // Rewrites every column except ID from the descriptor. A descriptor whose ID matches
            // no row updates nothing and is not inserted.
            db.update("UPDATE " + TABLE + " SET TYPENAME = ?, ENABLED = ?, DESCRIPTOR = ? WHERE ID = ?",
                    new Object[] { descriptor.getTypeName(), descriptor.isEnabled() ? 1 : 0, encode(descriptor), descriptor.getID() });
        } finally {
            db.close();
        }
    }

    public static void updateEnabled(ConnectionDescriptor descriptor, boolean enabled) throws CSMDBException {
        ECDBCmdHandler db = new ECDBCmdHandler();
        try {
            // Only the descriptor's ID is used. Its own enabled flag is neither read nor changed,
            // and neither is the encrypted descriptor column.
            db.update("UPDATE " + TABLE + " SET ENABLED = ? WHERE ID = ?", new Object[] { enabled ? 1 : 0, descriptor.getID() });
        } finally {
            db.close();
        }
    }

    public static void remove(int id) throws CSMDBException {
        ECDBCmdHandler db = new ECDBCmdHandler();
        try {
            db.update("DELETE FROM " + TABLE + " WHERE ID = ?", new Object[] { id });
        } finally {
            db.close();
        }
    }

    private static String encode(ConnectionDescriptor descriptor) throws CSMDBException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(descriptor);
            }
            // The steps run in this order: serialize, Base64-encode the bytes to text, then
            // encrypt that text. decode must undo them in reverse.
            return new Schryption(RBPK.rbpkStr).encrypt(Base64.getEncoder().encodeToString(bytes.toByteArray()));
        } catch (IOException | SchryptionException e) {
            throw new CSMDBException("Cannot store connection " + descriptor.getConnectionHostnameRepresentation(), e);
        }
    }

    private static ConnectionDescriptor decode(String text) throws CSMDBException {
        try {
            // Decrypts to the Base64 text, decodes that to bytes, then deserializes. A failure in
            // any step becomes a CSMDBException without the row's ID, which getAllConnections
            // adds.
            byte[] bytes = Base64.getDecoder().decode(new Schryption(RBPK.rbpkStr).decrypt(text));
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                return (ConnectionDescriptor) in.readObject();
            }
        } catch (IOException | ClassNotFoundException | SchryptionException e) {
            throw new CSMDBException("Cannot read a stored connection", e);
        }
    }
}
