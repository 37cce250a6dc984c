package com.ibm.csm.server.diagnostics;

/**
 * A file of the diagnostics package: its name and its text.
 */
public class DiagnosticEntry {

    private final String fileName;
    private String diagnosticText;

    public DiagnosticEntry(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDiagnosticText() {
        return diagnosticText;
    }

    public void setDiagnosticText(String diagnosticText) {
        this.diagnosticText = diagnosticText;
    }
}
