/*
 * Signals that the object to be created already exists; it adds no state to CSMDBException, and
 * its three constructors only pass the message and cause upward.
 */
package com.ibm.csm.server.db.exception;

/**
 * The object to be created exists already (SQL state 42710).
 */
public class DuplicateObjectException extends CSMDBException {

    private static final long serialVersionUID = 1L;

    public DuplicateObjectException(String message) {
        super(message);
    }

    public DuplicateObjectException(String message, Throwable cause) {
        super(message, cause);
    }

    public DuplicateObjectException(Throwable cause) {
        super(cause);
    }
}
