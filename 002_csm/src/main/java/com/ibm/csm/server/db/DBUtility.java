package com.ibm.csm.server.db;

import com.ibm.csm.server.log.RMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helpers of the database layer: objects stored as serialized bytes in BLOB columns, and closing
 * result sets.
 */
public final class DBUtility {

    private static final String CLASSNAME = DBUtility.class.getName();

    private DBUtility() {
    }

    /**
     * The serialized form of the object, as stored in a BLOB column.
     */
    public static byte[] objectToByteArray(Object obj) throws SQLException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new SQLException("Cannot serialize " + obj.getClass().getName(), e);
        }
        return bytes.toByteArray();
    }

    /**
     * The object that objectToByteArray stored in the BLOB; null for a null BLOB.
     */
    public static Object blobToObject(Blob blob) throws SQLException {
        if (blob == null) {
            return null;
        }
        try (InputStream in = blob.getBinaryStream(); ObjectInputStream objects = new ObjectInputStream(in)) {
            return objects.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SQLException("Cannot read the object stored in the BLOB", e);
        }
    }

    /**
     * Closes the result set, if any; a failure is logged under the caller's method name.
     */
    public static void closeResultSet(ResultSet rs, String methodName) {
        if (rs == null) {
            return;
        }
        try {
            rs.close();
        } catch (SQLException e) {
            RMLog.log.exception(CLASSNAME, methodName, e);
        }
    }
}
