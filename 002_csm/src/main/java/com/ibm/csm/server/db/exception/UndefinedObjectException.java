package com.ibm.csm.server.db.exception;

/**
 * The SQL names a table or other object that does not exist (SQL state 42704 or 42S02).
 */
public class UndefinedObjectException extends CSMDBException {

    private static final long serialVersionUID = 1L;

    public UndefinedObjectException(String message) {
        super(message);
    }

    public UndefinedObjectException(String message, Throwable cause) {
        super(message, cause);
    }

    public UndefinedObjectException(Throwable cause) {
        super(cause);
    }
}
