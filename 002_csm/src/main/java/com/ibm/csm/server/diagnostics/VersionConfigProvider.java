/*
 * Builds three lines naming the server component version, the Java vendor and version, and the
 * operating system name, version and architecture. It returns them and, on request, writes them to
 * version-config.log under the server root. The file is emptied when an instance is made.
 */
package com.ibm.csm.server.diagnostics;

import com.ibm.csm.common.version.CSMVersionFinder;
import com.ibm.csm.server.log.Log;

/**
 * Writes the versions of the server, the Java runtime and the operating system for the log
 * package.
 */
public class VersionConfigProvider extends ConfigurationDiagnostics {

    private static final String WAS_HOME = System.getProperty("server.root", System.getProperty("user.dir", "."));

    public static final String VERSION_CONFIG_FILE = WAS_HOME + "/logs/CSM/version-config.log";

    public VersionConfigProvider() throws ConfigurationDiagnosticsException {
        super(VERSION_CONFIG_FILE, false);
    }

    /**
     * @param writeToFile whether the text is written to the file as well
     */
    public StringBuilder collectVersionInfo(boolean writeToFile) throws ConfigurationDiagnosticsException {
        final String METHOD = "collectVersionInfo";
        Log.entry(this, METHOD);
        StringBuilder text = new StringBuilder();
        text.append("Server: ").append(CSMVersionFinder.getComponentVersion("csmserver")).append(LINE_SEPARATOR);
        // An unset system property is appended as the text null, giving for example Java: null
        // null.
        text.append("Java: ").append(System.getProperty("java.vendor")).append(' ')
                .append(System.getProperty("java.version")).append(LINE_SEPARATOR);
        text.append("Operating system: ").append(System.getProperty("os.name")).append(' ')
                .append(System.getProperty("os.version")).append(' ').append(System.getProperty("os.arch"))
                .append(LINE_SEPARATOR);
        // Writing appends to the file emptied at construction, so calling twice on one instance
        // writes the lines twice.
        if (writeToFile) {
            writeToFile(text);
        }
        Log.exit(this, METHOD);
        return text;
    }
}
