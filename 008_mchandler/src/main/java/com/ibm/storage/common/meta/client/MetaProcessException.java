package com.ibm.storage.common.meta.client;

/**
 * The outcome of a command that the host prints: its message text, and whether it is an error.
 */
public class MetaProcessException extends Exception {

    private static final long serialVersionUID = 1L;

    private final boolean error;

    public MetaProcessException(String message, boolean error) {
        super(message);
        this.error = error;
    }

    public boolean isError() {
        return error;
    }
}
