package com.ibm.ess.api.client;

/**
 * This Exception is thrown when we lack permission for a given Server Interface.
 * 
 */
public final class ServerAuthenticationException extends Exception {

    /**
     * Fixed so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 5692574478208372213L;

    /**
     * Stays -1 unless a constructor or setCode supplies a code.
     */
    int code = -1;

    public ServerAuthenticationException() {
    }

    /**
     * @param message
     */
    public ServerAuthenticationException(final String message) {
        super(message);
    }

    /**
     * @param message
     * @param statusReturnCode
     */
    public ServerAuthenticationException(final String message, final int statusReturnCode) {
        super(message);
        code = statusReturnCode;
    }

    /**
     * @param message
     * @param cause
     * @param detailedReturnCode
     */
    public ServerAuthenticationException(final String message, final Throwable cause, final int detailedReturnCode) {
        super(message, cause);
        code = detailedReturnCode;
    }

    /**
     * @param cause
     */
    public ServerAuthenticationException(final Throwable cause) {
        // Only the cause is kept; the code stays -1.
        super(cause);
    }

    /**
     * @return Int specific Status Code
     */
    public int getCode() {
        return (code);
    }

    /**
     * @param code
     */
    public void setCode(final int code) {
        this.code = code;
    }

}
