/*
 * Carries an authentication failure to the client as an NIServerException whose code is the
 * failure code and whose message is that code's text. The constructor runs the code through
 * getTextForFailure first, so getCode and getMessage agree.
 */
package com.ibm.storage.ess.ni.exception;

/**
 * The user could not be authenticated. The code tells why (see {@link #getTextForFailure(int)}).
 */
public class NIAuthenticationFailureException extends NIServerException {
    private static final long serialVersionUID = 1L;

    public static final int INVALID_PASSWORD = 1;
    public static final int UNKNOWN_USER = 2;
    public static final int ACCOUNT_LOCKED = 3;
    public static final int NO_SECURITY_DATA = 4;
    public static final int NO_AUTHENTICATION_INFO = 5;
    public static final int AUTHENTICATED = 7;
    public static final int NOT_LOCALLY_AUTHENTICATED = 12;

    public NIAuthenticationFailureException(int code) {
        // The message is derived from the code, so callers pass only the code.
        super(code, getTextForFailure(code));
    }

    /** Text of an authentication code. */
    public static String getTextForFailure(int code) {
        switch (code) {
        case INVALID_PASSWORD:
            return "invalid password";
        case UNKNOWN_USER:
            return "unknown user";
        case ACCOUNT_LOCKED:
            return "account locked";
        case NO_SECURITY_DATA:
            return "security data not available";
        case NO_AUTHENTICATION_INFO:
            return "no authentication information";
        case AUTHENTICATED:
            return "authenticated";
        case NOT_LOCALLY_AUTHENTICATED:
            return "not a local user and password";
        // Codes with no case, e.g. 6, give "authentication failure 6".
        default:
            return "authentication failure " + code;
        }
    }
}
