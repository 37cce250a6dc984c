/*
 * Stand-in for the SSH library's com.ibm.net.ssh.SimpleFormatter: a one-line-per-record
 * java.util.logging formatter for the library's log ("com.ibm.net.ssh").
 */
package com.ibm.net.ssh;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SimpleFormatter extends Formatter {

    public String format(LogRecord record) {
        StringBuilder text = new StringBuilder(String.format("%1$tF %1$tT.%1$tL %2$s %3$s: %4$s%n",
                record.getMillis(), record.getLevel(), record.getLoggerName(), formatMessage(record)));
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            text.append(trace);
        }
        return text.toString();
    }
}
