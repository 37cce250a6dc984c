// Stand-in for the Logger class of the outside logging toolkit com.ibm.storage.ess.logging: error,
// warning, exception and debug records of one class, handed on to java.util.logging.
package com.ibm.storage.ess.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Logger {

    /** The java.util.logging logger the records go to. */
    protected final java.util.logging.Logger out;

    public Logger(String name) {
        out = java.util.logging.Logger.getLogger(name);
    }

    public Logger(Class<?> c) {
        this(c.getName());
    }

    public void error(String text) {
        log(Level.SEVERE, text, null, null, null, null);
    }

    /** The parameters fill the {0}, {1}... of the text. */
    public void error(String text, String className, String method, Object[] params) {
        log(Level.SEVERE, text, params, null, className, method);
    }

    public void warning(String text) {
        log(Level.WARNING, text, null, null, null, null);
    }

    public void throwable(Throwable t) {
        log(Level.SEVERE, String.valueOf(t), null, t, null, null);
    }

    public void debug_general(String text) {
        log(Level.FINE, text, null, null, null, null);
    }

    /** The inserts fill the {0}, {1}... of the text; without those they are written after it. */
    public void debug_general(String text, Object[] inserts) {
        if (inserts != null && text != null && !text.contains("{0")) {
            text = text + " " + java.util.Arrays.toString(inserts);
            inserts = null;
        }
        log(Level.FINE, text, inserts, null, null, null);
    }

    public void debug_detailed(String text) {
        log(Level.FINER, text, null, null, null, null);
    }

    protected void log(Level level, String text, Object[] params, Throwable t, String className, String method) {
        if (!out.isLoggable(level)) {
            return;
        }
        LogRecord r = new LogRecord(level, text);
        r.setParameters(params);
        r.setThrown(t);
        r.setLoggerName(out.getName());
        r.setSourceClassName(className != null ? className : out.getName());
        r.setSourceMethodName(method);
        out.log(r);
    }
}
