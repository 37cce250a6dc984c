package com.ibm.csm.server.diagnostics;

/**
 * A configuration diagnostics file could not be written.
 */
public class ConfigurationDiagnosticsException extends Exception {

    private static final long serialVersionUID = -3092847561209348L;

    public ConfigurationDiagnosticsException() {
        super();
    }

    public ConfigurationDiagnosticsException(String message, Throwable cause) {
        super(message, cause);
    }
}
