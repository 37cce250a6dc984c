/*
 * Collects one line per host connection, giving its descriptor and status, under a heading, and
 * returns the text, writing it to hosts-config.log under the server root when asked. Constructing
 * an instance creates the log directory and empties the file, so each instance starts a fresh
 * file.
 */
package com.ibm.csm.server.diagnostics;

import com.ibm.csm.server.CSM;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.Connections;
import com.ibm.csm.server.log.Log;

/**
 * Writes the host connections and their status for the log package.
 */
public class HostConfigDiagnostics extends ConfigurationDiagnostics {

    /**
     * Uses server.root if set, else the user.dir working directory, else the current directory.
     */
    private static final String WAS_HOME = System.getProperty("server.root", System.getProperty("user.dir", "."));

    public static final String HOSTS_CONFIG_FILE = WAS_HOME + "/logs/CSM/hosts-config.log";

    public HostConfigDiagnostics() throws ConfigurationDiagnosticsException {
        super(HOSTS_CONFIG_FILE, false);
    }

    /**
     * @param writeToFile whether the text is written to the file as well
     */
    public StringBuilder collectHostsInfo(boolean writeToFile) throws ConfigurationDiagnosticsException {
        final String METHOD = "collectHostsInfo";
        Log.entry(this, METHOD);
        StringBuilder text = new StringBuilder("Host connections").append(LINE_SEPARATOR);
        for (Connection connection : CSM.getConnectionService().getAllConnections()) {
            text.append(Connections.toString(connection.getDescriptor())).append(" status=")
                    .append(connection.getStatus()).append(LINE_SEPARATOR);
        }
        // The text is returned whether or not it is written.
        if (writeToFile) {
            writeToFile(text);
        }
        Log.exit(this, METHOD);
        return text;
    }
}
