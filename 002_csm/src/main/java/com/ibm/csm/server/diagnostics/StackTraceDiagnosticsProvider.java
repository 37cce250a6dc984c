/*
 * Dumps the stack of every live thread to stacktraces.log under the server root, which is emptied
 * when an instance is made. collectStackTraces writes on each call and returns nothing.
 */
package com.ibm.csm.server.diagnostics;

import com.ibm.csm.server.log.Log;

import java.util.Map;

/**
 * Writes the stack of every thread of the server for the log package.
 */
public class StackTraceDiagnosticsProvider extends ConfigurationDiagnostics {

    private static final String WAS_HOME = System.getProperty("server.root", System.getProperty("user.dir", "."));

    public static final String STACK_TRACE_FILE = WAS_HOME + "/logs/CSM/stacktraces.log";

    public StackTraceDiagnosticsProvider() throws ConfigurationDiagnosticsException {
        super(STACK_TRACE_FILE, false);
    }

    public void collectStackTraces() throws ConfigurationDiagnosticsException {
        final String METHOD = "collectStackTraces";
        Log.entry(this, METHOD);
        StringBuilder text = new StringBuilder();
        // getAllStackTraces returns a snapshot whose map order is unspecified; a thread may have
        // an empty stack, which leaves just its heading line.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Each block holds the quoted thread name and its state, then one indented at line per
            // frame, then a blank line.
            text.append('"').append(thread.getKey().getName()).append("\" ").append(thread.getKey().getState())
                    .append(LINE_SEPARATOR);
            for (StackTraceElement frame : thread.getValue()) {
                text.append("    at ").append(frame).append(LINE_SEPARATOR);
            }
            text.append(LINE_SEPARATOR);
        }
        writeToFile(text);
        Log.exit(this, METHOD);
    }
}
