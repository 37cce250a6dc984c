package com.ibm.csm.common.security;

/**
 * The current user may not do what was asked, or there is no current user. Unchecked like the
 * SecurityException it is: permission checks stand in any method.
 */
public class CSMSecurityException extends SecurityException {

    private static final long serialVersionUID = 1L;

    public CSMSecurityException(String message) {
        super(message);
    }
}
