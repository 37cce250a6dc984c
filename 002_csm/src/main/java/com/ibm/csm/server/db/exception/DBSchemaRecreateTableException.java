package com.ibm.csm.server.db.exception;

/**
 * A column differs so that the table must be created anew with its data copied over.
 */
public class DBSchemaRecreateTableException extends DBSchemaException {

    private static final long serialVersionUID = 1L;

    public DBSchemaRecreateTableException(String message) {
        super(message);
    }

    public DBSchemaRecreateTableException(String message, Throwable cause) {
        super(message, cause);
    }

    public DBSchemaRecreateTableException(Throwable cause) {
        super(cause);
    }
}
