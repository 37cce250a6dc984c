package com.ibm.csm.server.db.exception;

/**
 * The database schema could not be read, compared or changed.
 */
public class DBSchemaException extends CSMDBException {

    private static final long serialVersionUID = 1L;

    public DBSchemaException(String message) {
        super(message);
    }

    public DBSchemaException(String message, Throwable cause) {
        super(message, cause);
    }

    public DBSchemaException(Throwable cause) {
        super(cause);
    }
}
