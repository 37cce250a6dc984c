/*
 * Signals that no database connection could be obtained; as a CSMDBException subclass, it can be
 * caught on its own or together with the other database errors.
 */
package com.ibm.csm.server.db.exception;

/**
 * No connection to the database could be had.
 */
public class NoDBConnectionException extends CSMDBException {

    private static final long serialVersionUID = 1L;

    public NoDBConnectionException(String message) {
        super(message);
    }

    public NoDBConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoDBConnectionException(Throwable cause) {
        super(cause);
    }
}
