// Stand-in for the SmartLogger class of the outside logging toolkit com.ibm.storage.ess.logging: a
// Logger of one class that finds by itself the method each record comes from.
package com.ibm.storage.ess.logging;

import java.util.logging.Level;

public class SmartLogger extends Logger {

    private final String className;

    /** With debug, the debug records of this class are written whatever level is configured. */
    public SmartLogger(Class<?> c, boolean debug) {
        super(c);
        className = c.getName();
        if (debug) {
            out.setLevel(Level.ALL);
        }
    }

    /** The Logger that writes this one's records, for code that takes a plain Logger. */
    public Logger getLogger() {
        return this;
    }

    protected void log(Level level, String text, Object[] params, Throwable t, String cls, String method) {
        if (cls == null && method == null) {
            for (StackTraceElement e : new Throwable().getStackTrace()) {
                if (e.getClassName().equals(className)) {
                    cls = className;
                    method = e.getMethodName();
                    break;
                }
            }
        }
        super.log(level, text, params, t, cls, method);
    }
}
