package com.ibm.svc.cli.api;

/**
 * The authentication type being used
 */
public enum AuthType {
    /**
     * CLI reads credentials only through Authentication.getAuthMethod(), never through this enum.
     */
    KEY,
    PASSWORD,
    UNKNOWN
}
