// Stand-in for the LogEvent class of the outside logging toolkit com.ibm.log: one logged event,
// held as a java.util.logging.LogRecord so that java.util.logging handlers can write it.
package com.ibm.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogEvent extends java.util.logging.LogRecord {

    private static final long serialVersionUID = 1L;

    private String component;

    private boolean message;

    public LogEvent(String text, Object[] params) {
        this(Level.INFO, text, params);
    }

    LogEvent(java.util.logging.Level level, String text, Object[] params) {
        super(level, text);
        setParameters(params);
    }

    /** The event a java.util.logging record stands for. */
    static LogEvent of(java.util.logging.LogRecord record) {
        if (record instanceof LogEvent) {
            return (LogEvent) record;
        }
        LogEvent e = new LogEvent(record.getLevel(), record.getMessage(), record.getParameters());
        e.setThrown(record.getThrown());
        e.setSourceClassName(record.getSourceClassName());
        e.setSourceMethodName(record.getSourceMethodName());
        e.setLoggerName(record.getLoggerName());
        e.setResourceBundleName(record.getResourceBundleName());
        e.setResourceBundle(record.getResourceBundle());
        return e;
    }

    /** The message text, or its key when it is a catalog message. */
    public String getText() {
        return getMessage();
    }

    /** The printed stack trace of the event's exception, or null when it has none. */
    public String getStackTrace() {
        Throwable t = getThrown();
        if (t == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public String getComponent() {
        return component;
    }

    void setComponent(String component) {
        this.component = component;
    }

    /** True when the text is the key of a catalog message and the parameters are its inserts. */
    boolean isMessage() {
        return message;
    }

    void setMessage(boolean message) {
        this.message = message;
    }
}
