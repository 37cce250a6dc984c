package com.ibm.storage.ess.ni.exception;

/**
 * The NI server cannot be reached, or the connection to it is lost.
 */
public class NIUnavailableServerException extends NIServerException {
    private static final long serialVersionUID = 1L;

    public NIUnavailableServerException() {
    }

    public NIUnavailableServerException(String message) {
        super(message);
    }

    public NIUnavailableServerException(int code) {
        super(code);
    }
}
