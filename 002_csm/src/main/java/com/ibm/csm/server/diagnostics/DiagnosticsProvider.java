package com.ibm.csm.server.diagnostics;

/**
 * Gives a file for the diagnostics package.
 */
public interface DiagnosticsProvider {

    /**
     * @return the file to add, or null for none
     */
    DiagnosticEntry getDiagnosticEntry();
}
