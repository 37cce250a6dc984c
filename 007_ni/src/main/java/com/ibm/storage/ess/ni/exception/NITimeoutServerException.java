package com.ibm.storage.ess.ni.exception;

/**
 * The NI server did not answer the request in time.
 */
public class NITimeoutServerException extends NIServerException {
    private static final long serialVersionUID = 1L;

    public NITimeoutServerException(int code) {
        super(code);
    }
}
