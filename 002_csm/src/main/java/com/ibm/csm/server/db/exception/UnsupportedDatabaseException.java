package com.ibm.csm.server.db.exception;

/**
 * An SQL error that the database layer does not map to a more specific exception.
 */
public class UnsupportedDatabaseException extends CSMDBException {

    private static final long serialVersionUID = 1L;

    public UnsupportedDatabaseException(String message) {
        super(message);
    }

    public UnsupportedDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedDatabaseException(Throwable cause) {
        super(cause);
    }
}
