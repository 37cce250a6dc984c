/*
 * Converts java.util.logging records into RMLog calls, choosing entry, exit, exception or trace by
 * the record's message prefix, thrown exception and parameters, tested in that order. The queue
 * capacity comes from configuration, defaulting to 1024. flush and close have no work to do.
 */
package com.ibm.csm.server.log;

import com.ibm.csm.log.ILog;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.log.MemoryHandler;

import java.util.logging.LogRecord;

/**
 * This class is a memory handler which forwards log records to RMLog.
 */
public class RMLogHandler extends MemoryHandler {

    private static final long serialVersionUID = 1;

    private static final ILog log = RMLog.log;

    public int memorySize = CSMConfiguration.get("com.ibm.csm.server.log.MemLogLimit",
                                               1024);

    public RMLogHandler() {

        super();
        // Instance field initializers run before the constructor body, so memorySize already holds
        // the configured value here.
        setQueueCapacity(memorySize);
    }

    public void publish(LogRecord record) {

        // A null record is rejected, but a record whose message is null is silently dropped.
        if (record == null) {
            throw new IllegalArgumentException("Cannot log null record");
        }
        String message = record.getMessage();
        if (message == null) {
            return;
        }

        // Determine how to format the trace message
        if (message.toLowerCase().startsWith("entry")) {
            // The prefix test ignores case, so "Entry" and "ENTRY" both match. Because this test
            // comes first, an "entry" message is never routed to exception even when it carries a
            // throwable.
            RMLog.log.entry(record.getSourceClassName(),
                        record.getSourceMethodName(),
                        record.getParameters());
        } else if (message.toLowerCase().startsWith("exit")) {
            // The first parameter is logged as the exit value. With no parameters, the message
            // text is used instead.
            Object[] obj = record.getParameters();
            if (obj != null && obj.length > 0) {
                RMLog.log.exit(record.getSourceClassName(),
                           record.getSourceMethodName(),
                           obj[0]);
            } else {
                RMLog.log.exit(record.getSourceClassName(),
                           record.getSourceMethodName(),
                           message);
            }
        } else if (record.getThrown() != null) {
            // The method name and message are joined with a space, for example "run failed".
            RMLog.log.exception(record.getSourceClassName(),
                            record.getSourceMethodName() +
                                            " " + message,
                            record.getThrown());
        } else if (record.getParameters() != null && 
                   record.getParameters().length > 0) {
            String[] array = new String[record.getParameters().length];
            for (int i = 0; i < array.length; i++) {
                // Concatenating with "" turns a null parameter into "null" instead of throwing.
                array[i] = record.getParameters()[i] + "";
            }
            RMLog.log.trace(record.getSourceClassName(),
                          record.getSourceMethodName(),
                          message,
                          array);
        } else {
            RMLog.log.trace(record.getSourceClassName(),
                          record.getSourceMethodName(),
                          message);
        }
    }

    public void flush() {
        // records are forwarded directly to RMLog, nothing is buffered here
    }

    public void close() throws SecurityException {
        // nothing to close
    }

}
