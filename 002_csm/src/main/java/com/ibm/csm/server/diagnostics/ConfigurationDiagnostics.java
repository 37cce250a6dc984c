package com.ibm.csm.server.diagnostics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes configuration text to a log file that the diagnostics package picks up.
 */
public abstract class ConfigurationDiagnostics {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /** The file written */
    protected final String fileName;

    /**
     * Appends to the file.
     */
    public ConfigurationDiagnostics(String fileName) throws ConfigurationDiagnosticsException {
        this(fileName, true);
    }

    /**
     * @param append false to start the file empty
     */
    public ConfigurationDiagnostics(String fileName, boolean append) throws ConfigurationDiagnosticsException {
        this.fileName = fileName;
        File file = new File(fileName);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        if (!append) {
            write("", false);
        }
    }

    /**
     * Appends the text, as it is, to the file.
     */
    public void writeToFile(StringBuilder text) throws ConfigurationDiagnosticsException {
        write(text.toString(), true);
    }

    private void write(String text, boolean append) throws ConfigurationDiagnosticsException {
        FileWriter writer = null;
        try {
            writer = new FileWriter(fileName, append);
            writer.write(text);
        } catch (IOException ex) {
            throw new ConfigurationDiagnosticsException(fileName, ex);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    // the text is written or the write has failed already
                }
            }
        }
    }
}
