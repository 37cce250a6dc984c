package com.ibm.csm.server.log;

import com.ibm.log.Level;

/**
 * The log of key events: the commands and state changes that an operator looks for first.
 */
public class KeyEventLogger extends Logger {

    /**
     * static object for this logger
     */
    public static KeyEventLogger log = new KeyEventLogger("KeyEventLog");

    private KeyEventLogger(String name) {
        super(name);
    }

    /**
     * Returns the property qualifer for file logging factories.
     */
    public String getPropertyQualifier() {
        return "keyevent.file";
    }

    public void keyEntry(Object obj, String method, String parm) {
        logger.entry(Level.INFO, obj, method, parm);
    }

    public void keyExit(Object obj, String method) {
        logger.exit(Level.INFO, obj, method);
    }

    public void keyExit(Object obj, String method, Object returnValue) {
        logger.exit(Level.INFO, obj, method, returnValue);
    }

    public void keyEvent(Object obj, String method, String text) {
        logger.text(Level.INFO, obj, method, new StringBuffer("KEY EVENT: ").append(text).toString());
    }

    /**
     * Each info line goes on its own line, indented by four tabs, as in the trace log.
     */
    public void keyEvent(Object obj, String method, String text, String[] infoLines) {
        StringBuffer sb = new StringBuffer("KEY EVENT: ").append(text);
        for (int i = 0; i < infoLines.length; i++) {
            sb.append("\n");
            sb.append("\t\t\t\t").append(infoLines[i]);
        }
        logger.text(Level.INFO, obj, method, sb.toString());
    }
}
