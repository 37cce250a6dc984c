package com.ibm.storage.ess.ni.exception;

/**
 * The user is not allowed to make the request.
 */
public class NIUnauthorizedServerException extends NIServerException {
    private static final long serialVersionUID = 1L;

    public NIUnauthorizedServerException(int code, String message) {
        super(code, message);
    }

    public NIUnauthorizedServerException(int code, int completionStatus, String message) {
        super(code, completionStatus, message);
    }
}
