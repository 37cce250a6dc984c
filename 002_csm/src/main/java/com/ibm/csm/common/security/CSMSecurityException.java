package com.ibm.csm.common.security;

import com.ibm.csm.common.CSMException;

/**
 * Thrown when a user lacks the permission for what was asked.
 */
public class CSMSecurityException extends CSMException {

    private static final long serialVersionUID = 1L;

    public CSMSecurityException(String message) {
        super(message);
    }
}
